/*
 * Shows an issue's cover image on a screen of its own. A caller starts it through
 * startWithTransition, which packs the caller's Bundle into the Intent under "bundle". onCreate
 * reads that Bundle back, puts its "parentName" and "issueTitle" strings in the action bar, and
 * hands the same Bundle to CoverImageFragment. When a cover view is passed, the shared-element
 * transition is keyed by the transition_name_cover_image string, so the view in the new screen
 * must carry the same transition name.
 */
package jp.co.dalvozo.newsstand.feature.cover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.base.MainBaseActivity;
import app.cover.CoverImageFragment;

import jp.ractive.lesnouvellesesthetiques.R;

/**
 * 表紙画像画面
 */
public class CoverImageActivity extends MainBaseActivity {

	private static Intent createIntent(Context context, Bundle bundle) {
		Intent intent = new Intent(context, CoverImageActivity.class);
		intent.putExtra("bundle", bundle);
		return intent;
	}

	public static void startWithTransition(Activity activity, int requestCode, Bundle bundle, View coverImageView) {

		Intent intent = createIntent(activity, bundle);

		// A null coverImageView skips the shared-element animation, and the activity starts with
		// no options Bundle.
		ActivityOptionsCompat options = (coverImageView != null)? ActivityOptionsCompat.makeSceneTransitionAnimation(activity, coverImageView, activity.getString(R.string.transition_name_cover_image)) : null;

		ActivityCompat.startActivityForResult(activity, intent, requestCode, options != null? options.toBundle() : null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_actionbar);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final Bundle bundle = getIntent().getBundleExtra("bundle");

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);

			// The Bundle is read here without a null check, so callers must always supply the
			// "bundle" extra.
			actionBar.setTitle(bundle.getString("parentName"));
			actionBar.setSubtitle(bundle.getString("issueTitle"));
		}

		// Only on first creation: after recreation the fragment manager restores the fragment
		// tagged "CoverImageFragment" itself, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			Fragment fragment = CoverImageFragment.newInstance(bundle);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(com.google.android.material.R.id.container, fragment, "CoverImageFragment");
			transaction.commit();
		}
	}
}
