/*
 * Checks the night filter button end to end. A white 30x30 picture is written to a temporary file
 * and EditorActivity is launched on its path. The click must overwrite the file with a tinted
 * picture, then pass the same path to PreviewActivity while the editor finishes.
 */
package com.talbetor.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * The folder and the picture in it are removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nightFilterIsDrawnIntoTheFileThenThePreviewOpens() throws Exception {
        File file = folder.newFile("IMG_20260100_000001_final.jpg");
        // Because the picture is a single white colour, any change at pixel (5,5) can only come
        // from the filter.
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        FileOutputStream os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("image_edit", file.getPath());
        // setup() runs onCreate, onStart and onResume, so the button's listener is in place before
        // the click.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();

        activity.findViewById(R.id.b_night_filter).performClick();

        // Decoding the file again reads what the click wrote, not what the view shows.
        int pixel = BitmapFactory.decodeFile(file.getPath()).getPixel(5, 5);
        assertNotEquals(Color.WHITE, pixel);
        // White starts with red and blue equal, so the filter has to leave blue stronger than red.
        assertTrue(Color.blue(pixel) > Color.red(pixel));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getPath(), started.getStringExtra("image_captured"));
        assertTrue(activity.isFinishing());
    }
}
