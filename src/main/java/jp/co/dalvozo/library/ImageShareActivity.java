/*
 * Shows a crop preview of the current content page and shares the cropped image as a PNG through
 * the system chooser. onCreate sets the layout and posts toolbar setup. Toolbar setup posts
 * reloadPreview, and setupPreview then posts onPreviewLoaded, so each step runs as its own
 * main-handler message. CropPreview owns one ImageCropView inside contentContainer and rebuilds it
 * whenever the configuration changes. The share item reads the crop from that view, writes it into
 * the app cache and hands out a FileProvider URI with read permission. Window focus changes report
 * crop start and end to ActionDispatcher.
 */
package jp.co.dalvozo.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.util.DisplayUtils;
import app.util.DrawableUtils;
import app.util.FileUtils;

import cache.PageStore;

import app.analytics.ActionDispatcher;

import jp.co.dalvozo.viewer.ImageCropView;
import jp.co.dalvozo.viewer.ExtendedPageListener;

import java.io.File;
import java.io.FileOutputStream;

public class ImageShareActivity extends BaseActivity
	{
	/**
	 * Stays null until setupPreview runs, so onWindowFocusChanged uses it as the sign that a
	 * preview has been set up.
	 */
	private ViewGroup contentContainer;
	private CropPreview cropPreview = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
		{
		super.onConfigurationChanged(newConfig);

		// The rebuild is deferred through mainHandler; setupPreview reads landscape again from the
		// current resources configuration, so rotation swaps in a new ImageCropView.
		mainHandler.post(this::onConfigChanged);
		}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
		{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			{
			// Focus gained before the first setupPreview reports nothing.
			if (contentContainer != null)
				ActionDispatcher.onCropStart(getApplicationContext());
			}
		else
			{
			// Losing focus reports the end with true, while finishWithResult reports it with
			// false.
			ActionDispatcher.sendCropEnd(getApplicationContext(), true);
			}
		}

	@Override
	public void onBackPressed()
		{
		finishWithResult(null);
		}

	@Override
	protected void finishWithResult(Bundle extras)
		{
		super.finishWithResult(extras);

		ActionDispatcher.sendCropEnd(getApplicationContext(), false);

		ImageShareActivity.this.finish();
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.imageShare);

		// Toolbar, preview and the loaded hook are chained through separate posts, so
		// onPreviewReady runs only after the preview view has been added.
		mainHandler.post(this::initToolbarDeferred);
		}

	@Override
	protected void onDestroy()
		{
		// Removing the preview also calls onPause on the ImageCropView before the activity goes
		// away.
		if (cropPreview != null)
			cropPreview.removePreview();

		super.onDestroy();
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater mf = getMenuInflater();

		mf.inflate(MenuIds.imageShare, menu);

		MenuItem item = menu.findItem(ViewResourceIds.share);

		DrawableUtils.tintDrawableWithColor(getApplicationContext(), item.getIcon(), ColorIds.iconTint);

		return super.onCreateOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		int id = item.getItemId();

		if (id == android.R.id.home)
			{
			onBackPressed();

			return true;
			}
		else if (id == ViewResourceIds.share && cropPreview != null)
			{
			Bitmap bitmap = cropPreview.getCroppedBitmap();

			if (bitmap != null)
				{
				FileOutputStream stream = null;

				try
					{
					// getUriForFile throws IllegalArgumentException if the provider's configured
					// paths do not cover this file, and that lands in the catch below.
					File cachePath = new File(getCacheDir(), "images");

					if (cachePath.exists() == false)
						cachePath.mkdirs();

					String theme = PageStore.getPageImage(getApplicationContext(), sharedStore.getContentId());
					// The name depends only on page image and content id, so sharing the same page
					// again overwrites the file; for example, page "a" and id "7" give
					// share_image_a_7.png.
					File file = new File(cachePath, "share_image_" + theme + "_" + sharedStore.getContentId() + ".png");

					stream = new FileOutputStream(file.getAbsolutePath());

					// PNG is lossless, so the quality value 95 has no effect; a false return means
					// nothing usable was written.
					if (bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream))
						{
						String language = getString(ResourceIdTable.shareText);
						// The share text is the localized share string, a space, then the content
						// title; the same string titles the chooser.
						String field = language + " " + sharedStore.getTitle();

						Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
						Intent intent = new Intent(Intent.ACTION_SEND)
								.setType("image/png")
								.putExtra(Intent.EXTRA_STREAM, uri)
								.putExtra(Intent.EXTRA_TEXT, field)
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(intent, language));
						}
					else
						{
						showToast(ResourceIdTable.imageSaveFailed);
						}
					}
				catch (Exception ignored)
					{
					showToast(ResourceIdTable.imageShareFailed);
					}
				finally
					{
					// Runs on every path, including when the stream was never opened and is still
					// null.
					FileUtils.closeQuietly(stream);
					}
				}
			else
				{
				showToast(ResourceIdTable.imageCropFailed);
				}
			}

		// super is still called after a share attempt, and the result of super is returned.
		return super.onOptionsItemSelected(item);
		}

	private void onToolbarNavigate(View view)
		{
		onBackPressed();
		}

	private void reloadPreview()
		{
		setupPreview();
		}

	private void onPreviewLoaded()
		{
		onPreviewReady();
		}

	/**
	 * Empty hook called after each preview load; a subclass can override it.
	 */
	protected void onPreviewReady()
		{

		}

	private void onConfigChanged()
		{
		setupPreview();
		}

	private void initToolbarDeferred()
		{
		setupToolbar();
		}

	protected void setupToolbar()
		{
		Toolbar toolBar = (Toolbar)findViewById(ViewResourceIds.toolbar);

		if (toolBar != null)
			{
			toolBar.setTitle(ResourceIdTable.shareImageTitle);
			toolBar.setSubtitle(ResourceIdTable.shareImageSubtitle);

			Drawable navIcon = DrawableUtils.createTintedDrawable(getApplicationContext(), DrawableIds.navigationIcon, ColorIds.iconTint);

			toolBar.setNavigationIcon(navIcon);
			toolBar.setNavigationOnClickListener(this::onToolbarNavigate);

			setSupportActionBar(toolBar);
			}

		mainHandler.post(this::reloadPreview);
		}

	protected void setupPreview()
		{
		contentContainer = (ViewGroup)findViewById(ViewResourceIds.container);

		int color = sharedStore.getBackgroundColor(getApplicationContext());

		contentContainer.setBackgroundColor(color);

		// The CropPreview object is reused across reloads; createPreview removes and releases the
		// previous ImageCropView before adding a new one.
		if (cropPreview == null)
			cropPreview = new CropPreview();

		cropPreview.createPreview(getResources().getConfiguration());

		mainHandler.post(this::onPreviewLoaded);
		}

	/**
	 * Listener for the crop view that holds at most one ImageCropView at a time, plus the page
	 * index, orientation and crop rectangle used to build it.
	 */
	class CropPreview implements ExtendedPageListener
		{
		private ImageCropView preview = null;
		private int pageIndex = -1;
		private boolean landscape = false;
		private Rect cropRect;

		protected void createPreview(Configuration config)
			{
			// Clearing first keeps repeated rebuilds from stacking views in the container.
			removePreview();

			landscape = DisplayUtils.isLandscape(config);

			String theme = PageStore.getPageImage(getApplicationContext(), sharedStore.getContentId());

			// The page index depends on orientation, so the same content can map to a different
			// page in landscape.
			pageIndex = sharedStore.getEngineSettingsOwner().getIndexOf(theme, landscape);

			preview = new ImageCropView(getApplicationContext(), pageIndex, landscape);

			contentContainer.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Bounds are read in applyCrop after sharedStore.previewDelay, not here, where the
			// view just added has not been laid out yet.
			preview.postDelayed(this::applyCrop, sharedStore.previewDelay);
			}

		private void applyCrop()
			{
			// The preview may have been removed during the delay by a rebuild or onDestroy; in
			// that case the crop is skipped.
			if (preview == null)
				return;

			// The rectangle uses the container's position within its parent, not local coordinates
			// starting at zero.
			cropRect = new Rect(contentContainer.getLeft(), contentContainer.getTop(), contentContainer.getRight(), contentContainer.getBottom());

			preview.init(cropRect, this);
			preview.onStart();
			}

		protected void removePreview()
			{
			if (preview != null)
				{
				contentContainer.removeView(preview);
				preview.onPause();
				preview = null;
				}
			}

		protected Bitmap getCroppedBitmap()
			{
			return preview.getCroppedImage();
			}

		/**
		 * 切り出し結果を通知します.
		 *
		 * @param result 結果
		 */
		@Override
		public void onPageChanged(int result)
			{
			// Every result code reported by the crop view goes to showErrorDialog.
			showErrorDialog(result);
			}
		}
	}
