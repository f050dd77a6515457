/*
 * Robolectric tests of the photo list, using AdvanceEditActivityTest.writePhoto to put files where
 * the list reads them. One test checks that only image files are listed, in sorted order, and that
 * a tap sends the editor the row index with both full arrays; the other checks that a missing
 * folder gives an empty list.
 */
package dalmerio.developer.cutpasteapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoToEditTest {

    /** Starts the app's launcher activity as Android does. */
    SelectPhotoToEdit launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launch intent from the manifest proves SelectPhotoToEdit is the app's
        // launcher, not just startable.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SelectPhotoToEdit.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SelectPhotoToEdit.class, intent).setup().get();
    }

    ListView list(SelectPhotoToEdit activity) {
        // The activity's content view is a bare ListView, so it is the only child of
        // android.R.id.content.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void tappingAPhotoOpensItInTheEditor() throws Exception {
        File b = AdvanceEditActivityTest.writePhoto("b.png", 10, 10);
        File a = AdvanceEditActivityTest.writePhoto("a.jpeg", 10, 10);
        // A non-image file in the same folder that must be filtered out, leaving a count of 2.
        new File(a.getParentFile(), "notes.txt").createNewFile();

        SelectPhotoToEdit activity = launch();
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is b.png because sorting puts a.jpeg first; no row view is needed for the click.
        list.performItemClick(null, 1, 1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvanceEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("position", -1));
        assertArrayEquals(new String[]{a.getAbsolutePath(), b.getAbsolutePath()},
                started.getStringArrayExtra("filepath"));
        assertArrayEquals(new String[]{"a.jpeg", "b.png"}, started.getStringArrayExtra("filename"));
    }

    @Test
    public void missingFolderGivesAnEmptyList() {
        // Asserts the folder is absent, so listFiles gives null and the list must still come up
        // with zero rows.
        assertEquals(false, new File(Environment.getExternalStorageDirectory(), "CutPasteApp").exists());
        assertEquals(0, list(launch()).getAdapter().getCount());
    }
}
