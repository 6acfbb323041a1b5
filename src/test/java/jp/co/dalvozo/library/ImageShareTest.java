/*
 * Follows a page image from the viewer to the share sheet. Drawer item 301 starts
 * ImageShareActivity for a result, and that activity's share menu item starts a chooser. The send
 * intent wrapped in the chooser must be typed image/png and carry a URI from the app's file
 * provider. That URI must point to a file that decodes to a bitmap of nonzero size. The stub
 * server is stopped in finally even when an assertion fails.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import app.server.ServerApiTest;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.co.dalvozo.viewer.PageJumpsTest;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageShareTest {

    @Test
    public void theCroppedPageIsHandedToTheShareIntentAsAPng() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            MrswActivityMain viewer = PageViewerTest.openViewer(server, PageViewerTest.bookHome());
            PageJumpsTest.tapDrawerItem(viewer, 301);
            Intent started = shadowOf(viewer).getNextStartedActivityForResult().intent;
            // The share screen is built from the exact intent the viewer started, so it receives
            // whatever extras the viewer put there.
            ImageShareActivity share = Robolectric.buildActivity(ImageShareActivity.class, started).setup().visible().get();
            ShelfScreensTest.idle();

            shadowOf(share).clickMenuItem(ViewResourceIds.share);
            Intent chooser = shadowOf(share).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/png", send.getType());
            Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(share.getPackageName() + ".fileprovider", png.getAuthority());
            // The URI's last path segment names the file inside the cache's images directory, so
            // the image is decoded straight from disk.
            Bitmap image = BitmapFactory.decodeFile(new File(share.getCacheDir(), "images/" + png.getLastPathSegment()).getPath());
            assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
        } finally {
            server.stop();
        }
    }
}
