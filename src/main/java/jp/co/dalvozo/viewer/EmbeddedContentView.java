/*
 * Shows packed web content for one key inside a loading layout. load stores the source directory
 * and key and builds a cache directory. It then passes this view to ReaderSettings.addAnnotation;
 * the onEvent callback starts loading on a zero code and reports any other code. startLoad either
 * reuses an entry that is already unpacked or runs loadContent on a new thread, which hands the
 * opened stream to an UnzipTask. When that task is prepared, showContent runs on the UI thread and
 * points a web view, created on first use, at the unpacked entry file. loadedCache is static, so
 * one unpack serves every view with the same key.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.bitmap.BitmapLoader2;
import app.tasks.NetUtils;
import app.tasks.UnzipTask;
import app.ui.PageCallback;
import app.ui.PlaybackListener;
import app.util.FileUtils;

import jp.co.dalvozo.library.ReaderSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class EmbeddedContentView extends widget.LoadingLayout implements Releasable, PageCallback
{
    static private ReaderSettings app = null;
    /**
     * Keys whose UnzipTask reported onPrepared. Because it is static, an entry made by one view
     * lets a later view with the same key skip loadContent and call showContent directly.
     */
    static private HashMap<String, Boolean> loadedCache = new HashMap<>();

    private GestureWebView plainWebView = null;
    private InteractiveWebView scriptWebView = null;
    /**
     * Set when loadContent creates the task and cleared in onPositionChanged. While it is
     * non-null, startLoad does nothing, and release cancels it.
     */
    private UnzipTask loadTask = null;
    private String baseDir = null;
    private String cacheKey = null;
    private String cacheDir = null;
    private PageGestureListener listener = null;

    /**
     * A Thread can be started only once, so each load that needs this path starts a new one.
     */
    private Thread loadThread = new Thread(this::loadContent);

    public EmbeddedContentView(Context context)
    {
        super(context);

        app = ReaderSettings.getInstance();

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Runs on loadThread. The source is baseDir joined with cacheKey, opened for the current
     * display mode. A null stream or a RuntimeException only hides the progress; nothing is cached
     * or pending afterwards, so a later startLoad tries again.
     */
    private void loadContent()
    {
        try
        {
            final InputStream contentStream = BitmapLoader2.openStream(FileUtils.joinPath(baseDir, cacheKey), app.getDisplayMode());

            if (contentStream != null)
            {
                final PlaybackListener nextListener = new PlaybackListener()
                {
                    @Override
                    public void onPositionChanged(int position)
                    {
                        loadTask = null;
                    }

                    @Override
                    public void onPrepared()
                    {
                        loadedCache.put(cacheKey, true);
                        // post moves showContent to the UI thread, whichever thread calls
                        // onPrepared, because showContent creates and loads web views.
                        EmbeddedContentView.this.post(this::show);
                    }

                    private void show()
                    {
                        showContent();
                    }
                };

                loadTask = new UnzipTask(contentStream, cacheDir, nextListener);
                NetUtils.executeParallel(loadTask, Build.VERSION_CODES.KITKAT);
            }
            else
            {
                hideProgress();
            }
        }
        catch (RuntimeException e)
        {
            hideProgress();
        }
    }

    /**
     * Finds the entry file from root.txt in cacheDir, strips a byte-order mark and decodes the
     * rest as UTF-8. For example, root.txt holding index.html makes the URL the file URL of
     * cacheDir/index.html. When root.txt is absent or reading it throws, target stays empty.
     */
    private void showContent()
    {
        hideProgress();

        String target = "";
        final File rootPathFile = new File(cacheDir, "root.txt");

        if (rootPathFile.exists())
        {
            FileInputStream fin = null;

            try
            {
                fin = new FileInputStream(rootPathFile);
                final int size = fin.available();
                byte[] data = new byte[size];
                fin.read(data, 0, size);

                data = FileUtils.removeBom(data, data.length);

                target = new String(data, "UTF-8");
            }
            catch (Exception ignored)
            {
            }
            finally
            {
                FileUtils.closeQuietly(fin);
            }
        }

        final String url = FileUtils.toFileUrl(FileUtils.joinPath(cacheDir, target));
        final String mimetype = FileUtils.joinPath(cacheDir, "mimetype");
        WebView webView;

        // The value read from the mimetype file picks the view. 12 gets the GestureWebView with a
        // tap listener; any other value gets the InteractiveWebView with a touch listener. Each is
        // created once and reused.
        if (BitmapLoader2.readEncryptionType(mimetype) == 12)
        {
            if (plainWebView == null)
            {
                plainWebView = new GestureWebView(getContext());
                plainWebView.setBackgroundColor(Color.TRANSPARENT);
                // The listener is handed over only when the view is created, so
                // setEmbeddedWebListener must come before the first showContent to reach it.
                plainWebView.setTapListener(listener);
                addView(plainWebView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            webView = plainWebView;
        }
        else
        {
            if (scriptWebView == null)
            {
                scriptWebView = new InteractiveWebView(getContext());
                scriptWebView.setBackgroundColor(Color.TRANSPARENT);
                scriptWebView.setTouchListener(listener);
                addView(scriptWebView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            webView = scriptWebView;
        }

        webView.loadUrl(url);
    }

    /**
     * Called from onEvent. A live loadThread makes it return at once. Each load builds a fresh
     * Thread because a started Thread cannot run again.
     */
    private void startLoad()
    {
        if (loadThread.isAlive())
        {
            // Currently loading
            return;
        }

        if (loadTask != null)
        {
            // Currently unzipping
        }
        else if (loadedCache.containsKey(cacheKey))
        {
            // Already unzipped
            showContent();
        }
        else
        {
            loadThread = new Thread(this::loadContent);
            loadThread.start();
        }
    }

    @Override
    public void release()
    {
        app.removeAnnotation(this);

        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean canClose()
    {
        return false;
    }

    @Override
    public boolean onStop()
    {
        return false;
    }

    /**
     * Callback for the registration made in load. An endPage of 0 starts loading; any other value
     * goes to the gesture listener's onError, or is dropped when no listener is set.
     */
    @Override
    public void onEvent(final String key, int pageIndex, final int endPage)
    {
        if (endPage == 0)
        {
            startLoad();
        }
        else if (listener != null)
        {
            listener.onError(endPage);
        }
    }

    /**
     * Shows the progress, stores dir and key and builds cacheDir as filesDir/contentId/key, for
     * example files/C1/K for content C1 and key K. It then registers this view with 30000 as the
     * second argument, so loading begins from onEvent.
     */
    public void load(String dir, String key)
    {
        showProgress(this);

        baseDir = dir;
        cacheKey = key;

        cacheDir = FileUtils.joinPath(FileUtils.joinPath(getContext().getFilesDir().getPath(), ReaderSettings.getInstance().getContentId()), cacheKey);

        app.addAnnotation(cacheKey, 30000, this);
    }

    public void setEmbeddedWebListener(PageGestureListener listener)
    {
        this.listener = listener;
    }
}
