/*
 * Round-trips one pen stroke through InputDataStore under Robolectric. It sets stroke defaults,
 * builds a two-point stroke on a sheet, saves the sheet map under an issue key and loads it back
 * through the singleton. It then compares colour, width and points with the original stroke and
 * checks that erasing reaches it.
 */
package annotation.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputDataStoreTest {

    @Test
    public void aPenStrokeIsSavedAndReadBackWithItsColourAndWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // The defaults are set on the shared singleton before the StrokeData is constructed; the
        // read-back values are compared with the stroke's own getters, so the check holds whatever
        // the constructor takes from them.
        AnnotationDefaults.getInstance().setLineStyle(InputDataStore.TYPE_STROKE, 13);
        AnnotationDefaults.getInstance().setLineWidth(InputDataStore.TYPE_STROKE, 2);
        StrokeData stroke = new StrokeData(context);
        stroke.appendPoint(new Point(10, 10));
        stroke.appendPoint(new Point(20, 25));
        InputSheet sheet = new InputSheet("p1");
        sheet.addInputData(stroke);
        TreeMap<String, InputSheet> sheets = new TreeMap<>();
        sheets.put("p1", sheet);

        InputDataStore.saveSheets(context, "issue001", sheets);
        HashMap<String, InputSheet> loaded = InputDataStore.getInstance().loadSheets(context, "issue001");

        StrokeData read = (StrokeData) loaded.get("p1").getInputData().get(0);
        assertEquals(stroke.getColor(), read.getColor());
        assertEquals(stroke.getStrokeWidth(), read.getStrokeWidth(), 0.01f);
        assertEquals(2, read.getPoints().size());
        assertEquals(new Point(20, 25), read.getPoints().get(1));
        // On the segment from (10,10) to (20,25), x=15 gives y=17.5, so (15,17) lies about 0.28
        // from it at right angles, under the 1f passed as the third argument.
        assertTrue("the eraser reaches a stroke read back", read.eraseNear(15, 17, 1f));
    }
}
