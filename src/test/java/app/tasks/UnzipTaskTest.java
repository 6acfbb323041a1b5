/*
 * Builds a zip in memory with one normal entry and one whose name climbs out of the target with
 * "..". It runs UnzipTask on that zip on the calling thread. It then checks what lands on disk and
 * the last position the listener heard.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ui.PlaybackListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsPackageAndSkipsEntriesOutsideTarget() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("html/index.html"));
            zip.write("<p>page</p>".getBytes("UTF-8"));
            // A ".." entry would resolve to the temporary folder's root, outside pkg, which is
            // where the check below looks.
            zip.putNextEntry(new ZipEntry("../escape.txt"));
            zip.write("x".getBytes("UTF-8"));
        }
        File target = new File(folder.getRoot(), "pkg");
        // A single-element array, so the anonymous listener can write the reported position.
        int[] position = {-1};
        UnzipTask task = new UnzipTask(new ByteArrayInputStream(bytes.toByteArray()), target.getPath(), new PlaybackListener() {
            public void onPositionChanged(int newPosition) { position[0] = newPosition; }
            public void onPrepared() { }
        });
        // Runnable::run as the executor runs the background work on the calling thread, with 19 as
        // the task's parameter; idling the looper then delivers the main-thread callbacks.
        task.executeOnExecutor(Runnable::run, 19);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, position[0]);
        assertEquals("<p>page</p>", new String(Files.readAllBytes(new File(target, "html/index.html").toPath()), "UTF-8"));
        assertFalse(new File(folder.getRoot(), "escape.txt").exists());
        // A cachecheck.dat file is written in the target after extraction.
        assertTrue(new File(target, "cachecheck.dat").exists());
    }
}
