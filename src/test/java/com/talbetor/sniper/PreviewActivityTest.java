/*
 * Tests PreviewActivity against real files in the public pictures folder named by
 * R.string.image_foler. picture() writes an 8x8 single-colour image, so shown() can tell which
 * picture is displayed from one pixel. open() launches the activity and drains the main looper so
 * the gallery strip is filled. The tests cover the gallery's order and contents, sharing, deleting
 * with confirmation, the edit, up and back routes, the interstitial's time limit and the thumbnail
 * sample size.
 */
package com.talbetor.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class PreviewActivityTest {

    private Context context;
    private File folder;

    @Before
    public void setUp() {
        // AsyncTask background work runs on the calling thread, and open() idles the main looper
        // to finish whatever is posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.image_foler));
        // The folder is made before each test; one test deletes it again to check the empty case.
        folder.mkdirs();
    }

    private String picture(String name, int color) throws IOException {
        // One colour fills every pixel, so pixel (0,0) is enough to identify the picture.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name);
        FileOutputStream os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        return file.getPath();
    }

    private PreviewActivity open(String path) {
        Intent intent = new Intent(context, PreviewActivity.class).putExtra("image_captured", path);
        // setup() creates, starts and resumes the activity.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int shown(PreviewActivity activity) {
        ImageView preview = activity.findViewById(R.id.iv_image_preview);
        // Reads the bitmap in the large preview, whose (0,0) pixel names the picture because each
        // one is a single colour.
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static LinearLayout gallery(PreviewActivity activity) {
        return activity.findViewById(R.id.image_gallery);
    }

    /**
     * Each gallery entry is a LinearLayout, and its first child is the one that takes the tap.
     */
    private static void tapThumbnail(PreviewActivity activity, int index) {
        ((LinearLayout) gallery(activity).getChildAt(index)).getChildAt(0).performClick();
    }

    private static void answerDelete(PreviewActivity activity, int button) {
        // The discard item opens a confirmation dialog; the chosen button is clicked on the newest
        // dialog and the looper is idled so the deletion finishes.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_discard));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedFrom(PreviewActivity activity, Class<?> started) {
        // Checks which activity was started next and that this one is finishing, and returns the
        // image_edit extra for the edit test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent.getStringExtra("image_edit");
    }

    @Test
    public void galleryListsFinalPicturesNewestFirstAndShowsATappedOne() throws IOException {
        // Three final pictures run from red, the oldest, to blue, the newest, plus one file
        // without _final that opening the activity removes.
        picture("IMG_20260100_000001_final.jpg", Color.RED);
        String middle = picture("IMG_20260100_000002_final.jpg", Color.GREEN);
        String newest = picture("IMG_20260100_000003_final.jpg", Color.BLUE);
        String raw = picture("IMG_20260100_000004.jpg", Color.BLACK);
        PreviewActivity activity = open(middle);
        assertEquals(Color.GREEN, shown(activity));
        assertFalse(new File(raw).exists());
        // Three entries, because the file without _final is not listed.
        assertEquals(3, gallery(activity).getChildCount());
        // Index 0 holds the newest picture, so the strip runs newest first and index 2 is red, the
        // oldest.
        assertEquals(newest, gallery(activity).getChildAt(0).getTag(R.id.gallery_tag));
        tapThumbnail(activity, 2);
        assertEquals(Color.RED, shown(activity));
    }

    @Test
    public void galleryIsEmptyWithoutThePicturesFolder() {
        // With the folder gone, the gallery has no entries.
        assertTrue(folder.delete());
        PreviewActivity activity = open(new File(folder, "IMG_20260100_000001_final.jpg").getPath());
        assertEquals(0, gallery(activity).getChildCount());
    }

    @Test
    public void shareSendsTheShownPicture() throws IOException {
        String first = picture("IMG_20260100_000001_final.jpg", Color.RED);
        String second = picture("IMG_20260100_000002_final.jpg", Color.GREEN);
        PreviewActivity activity = open(second);
        // Newest first puts the older red picture at index 1; the share intent must follow the
        // tapped picture, not the one the activity opened on.
        tapThumbnail(activity, 1);
        // Reads the share intent from the chooser model under ShareActionProvider's default
        // history file.
        Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
                .getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The stream is the picture's path as a file URI.
        assertEquals(Uri.parse("file://" + first), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenShowsTheOneBeforeOrAfter() throws IOException {
        String first = picture("IMG_20260100_000001_final.jpg", Color.RED);
        String second = picture("IMG_20260100_000002_final.jpg", Color.GREEN);
        String third = picture("IMG_20260100_000003_final.jpg", Color.BLUE);
        // The gallery order is third, second, first, and second is shown.
        PreviewActivity activity = open(second);
        // Cancelling keeps the file and all three entries.
        answerDelete(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(second).exists());
        assertEquals(3, gallery(activity).getChildCount());

        answerDelete(activity, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(second).exists());
        assertEquals(2, gallery(activity).getChildCount());
        // Deleting second shows blue, third, its neighbour at the index before it.
        assertEquals(Color.BLUE, shown(activity));

        answerDelete(activity, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(third).exists());
        // third is now at index 0 with nothing before it, so red, the picture after it, is shown.
        assertEquals(Color.RED, shown(activity));

        answerDelete(activity, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(first).exists());
        // Deleting the last picture leaves nothing to show, so the camera screen opens.
        startedFrom(activity, MainActivity.class);
    }

    @Test
    public void editOpensTheEditorOnTheShownPicture() throws IOException {
        String path = picture("IMG_20260100_000001_final.jpg", Color.RED);
        PreviewActivity activity = open(path);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
        // The editor receives the shown picture's path in image_edit.
        assertEquals(path, startedFrom(activity, EditorActivity.class));
    }

    @Test
    public void upAndBackReturnToTheCamera() throws IOException {
        String path = picture("IMG_20260100_000001_final.jpg", Color.RED);
        PreviewActivity activity = open(path);
        // android.R.id.home is the action bar's up item; back is checked on a fresh activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        startedFrom(activity, MainActivity.class);
        activity = open(path);
        activity.onBackPressed();
        startedFrom(activity, MainActivity.class);
    }

    @Test
    public void interstitialShowsAtMostOncePerFiveMinutes() throws IOException {
        String path = picture("IMG_20260100_000001_final.jpg", Color.RED);
        // The time of the last interstitial is kept as an int under last_time in the settings
        // preferences.
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        open(path);
        int first = settings.getInt("last_time", 0);
        // The first open shows the interstitial, logged once under its tag, and stores a nonzero
        // time.
        assertNotEquals(0, first);
        assertEquals(1, ShadowLog.getLogsForTag("TAPPXAdInterstitial").size());

        // A second open straight away neither logs again nor changes the time.
        open(path);
        assertEquals(first, settings.getInt("last_time", 0));
        assertEquals(1, ShadowLog.getLogsForTag("TAPPXAdInterstitial").size());

        // Six minutes is 6 * 60 * 1000 = 360000 ms; moving the stored time back that far makes the
        // next open show the interstitial again and store a new time.
        int six_minutes_ago = first - 6 * 60 * 1000;
        settings.edit().putInt("last_time", six_minutes_ago).apply();
        open(path);
        assertNotEquals(six_minutes_ago, settings.getInt("last_time", 0));
        assertEquals(2, ShadowLog.getLogsForTag("TAPPXAdInterstitial").size());
    }

    @Test
    public void sampleSizeFollowsTheShorterSide() throws IOException {
        // A task built for an opened activity, with null as its second argument, is enough to call
        // calculateInSampleSize.
        ProcessHorizontalGalleryTask task = new ProcessHorizontalGalleryTask(
                open(picture("IMG_20260100_000001_final.jpg", Color.RED)), null);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 3000;
        options.outHeight = 2000;
        // Fitting 3000x2000 into 220x220, the shorter side gives 2000 / 220 ≈ 9.09, and the
        // expected factor is 9.
        assertEquals(9, task.calculateInSampleSize(options, 220, 220));
        options.outWidth = 220;
        options.outHeight = 200;
        // Here the shorter side, 200, is already below 220, so the factor is 1.
        assertEquals(1, task.calculateInSampleSize(options, 220, 220));
    }
}
