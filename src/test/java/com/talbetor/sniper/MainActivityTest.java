/*
 * Drives MainActivity under Robolectric with a camera shadow whose shot is a real JPEG, so the
 * whole path from the shot button through ProcessPictureTask to the saved file runs. setUp resets
 * the static cover and night fields, runs background tasks on the calling thread and gives the
 * camera zoom up to 30 before launching the activity. shoot() clicks the shot button, drains the
 * main looper and decodes the file whose path the thumbnail holds as its tag. The tests then check
 * the saved picture, the controls, covers, night mode, zoom and the tap that opens the preview.
 */
package com.talbetor.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowShotCamera.class)
public class MainActivityTest {

    /** Robolectric's camera, but its shot is a real 40x30 landscape JPEG. */
    @Implements(Camera.class)
    public static class ShadowShotCamera extends ShadowCamera {
        /**
         * The Camera this shadow belongs to, which is handed back to the callback as the real API
         * would do.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // The shot is 40x30, a landscape frame, so the 30x30 result checked in the shot test
            // comes from cutting it to its shorter side.
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The JPEG callback runs synchronously inside the click, so the task is started before
            // performClick returns.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private MainActivity activity;
    private Camera.Parameters parameters;

    @Before
    public void setUp() {
        // Static fields belong to the class, not the activity, so they are reset to stop one
        // test's cover or night choice from leaking into the next.
        MainActivity.current_cover_asset = 0;
        MainActivity.flash_mode = false;
        // AsyncTask background work runs directly on the calling thread, so all that is left
        // afterwards is work posted to the main looper, which shoot() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These parameters are set on a camera that is opened here and then released; the zoom
        // tests read the activity's zoom from this same object.
        Camera camera = Camera.open();
        parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        camera.release();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talbetor.sniper");
        // Confirms that the manifest's launch intent names MainActivity, then starts the activity
        // from that intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private Bitmap shoot() {
        activity.findViewById(R.id.b_shot).performClick();
        // Runs what the task posted to the main thread, so the thumbnail's path tag is set before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return BitmapFactory.decodeFile((String) activity.findViewById(R.id.iv_shot_preview).getTag());
    }

    @Test
    public void startListsCoversAndStartsThePreview() {
        assertTrue(MainActivity.cover_assets.length >= 2);
        assertEquals("covers/", MainActivity.cover_assets[0].substring(0, 7));
        SurfaceView surface = activity.findViewById(R.id.sv_camera);
        // surfaceCreated is called on each registered callback, as the system does when the
        // surface appears, and the camera should then be previewing.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The camera field is private, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void shotSavesTheSquarePictureAndRestoresTheControls() throws IOException {
        VerticalSeekBar zoom = activity.findViewById(R.id.verticalSeekbar);
        // Zoom is moved away from 0 so that the last assertion shows the shot sets it back to 0.
        zoom.setProgress(12);
        Bitmap saved = shoot();
        String path = (String) activity.findViewById(R.id.iv_shot_preview).getTag();
        assertTrue(path.endsWith("_final.jpg"));
        assertEquals(30, saved.getWidth());
        assertEquals(30, saved.getHeight());
        // Exactly one file is left in the folder, the final picture, so nothing else from the shot
        // remains.
        File[] files = new File(path).getParentFile().listFiles();
        assertEquals(1, files.length);
        // Each open descriptor of this process is resolved to its target; one that points into the
        // pictures folder but not at a final picture means a file was left open.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            // A descriptor can close between the listing and the read, which throws
            // NoSuchFileException; that case is skipped.
            try {
                String open = Files.readSymbolicLink(descriptor.toPath()).toString();
                assertFalse(open, open.startsWith(files[0].getParent()) && !open.contains("_final."));
            } catch (NoSuchFileException closed) {
            }
        }
        // The controls the click turned off are back on and the blood overlay is hidden again.
        assertTrue(activity.findViewById(R.id.iv_shot_preview).isEnabled());
        assertTrue(activity.findViewById(R.id.b_shot).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_blood).getVisibility());
        assertEquals(0, parameters.getZoom());
    }

    @Test
    public void shotThatCannotBeSavedGivesTheControlsBack() throws IOException {
        // A plain file is created where the pictures folder would go, so the folder cannot be made
        // and saving the shot fails.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.image_foler));
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        activity.findViewById(R.id.b_shot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.b_shot).isEnabled());
        // With nothing saved, the thumbnail stays disabled because it has no picture to open,
        // while the shot button works again.
        assertFalse(activity.findViewById(R.id.iv_shot_preview).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_blood).getVisibility());
    }

    @Test
    public void coverControlChangesTheShotAndWraps() {
        // The test expects the centre pixel to differ between shots taken with the first and the
        // second cover.
        int first = shoot().getPixel(15, 15);
        activity.findViewById(R.id.b_cover).performClick();
        assertEquals(1, MainActivity.current_cover_asset);
        assertNotEquals(first, shoot().getPixel(15, 15));
        // After the first click, length - 1 more clicks bring the index round to 0; with 3 covers
        // it goes 1, 2, 0.
        for (int i = 1; i < MainActivity.cover_assets.length; i++) {
            activity.findViewById(R.id.b_cover).performClick();
        }
        assertEquals(0, MainActivity.current_cover_asset);
    }

    @Test
    public void nightControlTintsTheShot() {
        // Pixel (1,1) should change once night mode is on, and the second click turns the flag
        // back off.
        int day = shoot().getPixel(1, 1);
        activity.findViewById(R.id.b_night).performClick();
        assertTrue(MainActivity.flash_mode);
        assertNotEquals(day, shoot().getPixel(1, 1));
        activity.findViewById(R.id.b_night).performClick();
        assertFalse(MainActivity.flash_mode);
    }

    @Test
    public void zoomBarSetsTheCameraZoom() {
        VerticalSeekBar zoom = activity.findViewById(R.id.verticalSeekbar);
        // The bar's maximum comes from the max-zoom value set in setUp.
        assertEquals(30, zoom.getMax());
        zoom.setProgress(7);
        // The listener's zoom shows up in setUp's parameters object, as 7.
        assertEquals(7, parameters.getZoom());
    }

    @Test
    public void tapOnTheShotOpensThePreview() {
        shoot();
        View shot = activity.findViewById(R.id.iv_shot_preview);
        shot.performClick();
        // The preview gets the saved path from the thumbnail's tag, and the camera screen
        // finishes.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(shot.getTag(), started.getStringExtra("image_captured"));
        assertTrue(activity.isFinishing());
    }
}
