/*
 * Shows one saved photo as a screen-wide square, with a strip of thumbnails of the saved photos
 * below it, and lets the user share, edit or delete the shown photo. onCreate reads the
 * "image_captured" extra and lists the picture folder through getImagePaths. It hands that list to
 * ProcessHorizontalGalleryTask, whose thumbnail taps come back through setPreviewImage.
 * preview_image is the shared state: setPreviewImage writes it, and the share intent, editImage
 * and deleteFile read it. A Tappx interstitial shows when more than five minutes have passed since
 * the time stored under "last_time".
 */
package com.talbetor.sniper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tappx.TAPPXAdInterstitial;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PreviewActivity extends Activity {

    /**
     * Stays null until onCreateOptionsMenu fills it, and setShareFile does nothing while it is
     * null, so the menu callback re-applies the share intent itself.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Path of the photo now shown; null until onCreate calls setPreviewImage.
     */
    private String preview_image = null;

    SharedPreferences sp;
    private final String TAPPX_KEY = "YOUR_TAPPX_KEY";
    private final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    private static final String TAG = "PreviewActivity";

    /**
     * Millisecond units: SECOND is 1000, MINUTE 60000 and FIVE_MINUTE 300000, the gap compared
     * with the stored ad time.
     */
    private final int SECOND = 1000;
    private final int MINUTE = 60 * SECOND;
    private final int FIVE_MINUTE = 5 * MINUTE;

    private ProcessHorizontalGalleryTask processGallery;

    private InterstitialAd interstitial;

    private static int screen_x, screen_y;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        try {
            // getActionBar returns null when the window has no action bar; the catch lets the
            // screen open without the Up arrow then.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e(TAG, "Error adding back button");

        }
        //Show Interstitial

        String image = getIntent().getStringExtra("image_captured");
        setPreviewImage(image);
        sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // 0 is the default for a missing key, so the first visit always shows the ad.
        int last_time = sp.getInt("last_time", 0);
        Calendar cal = Calendar.getInstance();
        // Truncating epoch milliseconds to int wraps, so this value can be negative and can go
        // backwards; the five-minute test reads the difference as unsigned, which holds across a
        // wrap.
        int current_time = (int) cal.getTimeInMillis();

        // Worked case: last_time is 2,147,400,000 and 400,000 ms later current_time has wrapped to
        // -2,147,167,296; the int subtraction wraps back to 400,000, the mask keeps it positive,
        // and 400,000 > 300,000 shows the ad.
        if (last_time == 0 || ((current_time - last_time) & 0xFFFFFFFFL) > FIVE_MINUTE) {
            // The new time is stored before showing, so re-entering this screen within five
            // minutes skips the ad.
            sp.edit().putInt("last_time", current_time).apply();
            TAPPXAdInterstitial.ConfigureAndShow(PreviewActivity.this, TAPPX_KEY);
            FlurryAgent.logEvent("TAPPX_Interstitial_Start");
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, SECOND);

        //Process horizontal Gallery
        ArrayList<String> paths = getImagePaths();
        Map<String, String> gallery_params = new HashMap<>();
        gallery_params.put("Gallery_Thumbnail_Count", String.valueOf(paths.size()));
        FlurryAgent.logEvent("Gallery", gallery_params);
        // Each thumbnail ImageView carries its file path under R.id.gallery_tag, so a tap only
        // swaps the large preview; deleteFile reuses this listener through callOnClick.
        processGallery = new ProcessHorizontalGalleryTask(PreviewActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = (String) view.getTag(R.id.gallery_tag);
                setPreviewImage(path);
                FlurryAgent.logEvent("Gallery_Thumbnail_Clicked");
            }
        });
        processGallery.execute(paths);
    }

    private ArrayList<String> getImagePaths() {
        String targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/" + getResources().getString(R.string.image_foler) + "/";
        ArrayList<String> paths = new ArrayList<>();
        File targetDirector = new File(targetPath);
        // listFiles gives null when the folder is missing or unreadable: the gallery is empty then.
        File[] files = targetDirector.listFiles();
        if (files == null)
            return paths;
        // Arrays.sort orders Files by path; the names carry a timestamp, so walking the array
        // backwards yields the latest photos first.
        Arrays.sort(files);
        String file_path;
        File file;
        for (int i = files.length - 1; i >= 0; i--) {
            file = files[i];
            file_path = file.getAbsolutePath();
            // Only composited photos, whose names contain "_final.", are kept; any other file in
            // the folder, such as a raw IMG_<timestamp>.jpg capture, is deleted from disk here.
            if (file_path.indexOf("_final.") != -1)
                paths.add(file_path);
            else
                file.delete();
        }
        return paths;
    }

    /**
     * Shows the full-size photo at path and makes it the target of share, edit and delete; the
     * bitmap is decoded without downsampling.
     */
    private void setPreviewImage(String path) {
        Bitmap bitmap;
        ImageView iv_preview = (ImageView) findViewById(R.id.iv_image_preview);
        preview_image = path;
        bitmap = BitmapFactory.decodeFile(path);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screen_x = size.x;
        screen_y = size.y;
        // Both sides get the screen width, giving a square; ProcessHorizontalGalleryTask sizes the
        // thumbnail strip from the height left below it, screen height minus width.
        iv_preview.getLayoutParams().width = screen_x;
        iv_preview.getLayoutParams().height = screen_x;

        iv_preview.setImageBitmap(bitmap);
        setShareFile(path);
    }

    /**
     * Builds an AdMob interstitial from the banner_ad_interstitial_id resource and starts loading
     * it.
     */
    private void setAdd() {
        interstitial = new InterstitialAd(this);
        String interstitial_id = getResources().getString(R.string.banner_ad_interstitial_id);
        interstitial.setAdUnitId(interstitial_id);

        // Create ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Add test devices
        adRequestBuilder.addTestDevice("2AAB0012AACB2F6215D3E194515630DE");//Samsung Galaxy Note Edge
        adRequestBuilder.addTestDevice("3E8EF2A8218120CE8A52FBA489000877");//Moto G (1st Gen 3G)
        adRequestBuilder.addTestDevice("6CB747A8B2E6A7DA8240182E8EDC15F9");//ZTE Grand X Quad V987

        AdRequest adRequest = adRequestBuilder.build();

        // Begin loading your ad request.
        interstitial.loadAd(adRequest);
    }

    /**
     * interstitial is set only by setAdd, so that must run first; nothing is shown until loading
     * has finished.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, and backButton then starts MainActivity anew.
        super.onBackPressed();
        backButton();
    }

    /**
     * Asks for confirmation, then removes the shown photo's thumbnail and file and moves the
     * preview to a neighbour. With thumbnails A, B, C: deleting B or C shows the one before it
     * (held in last); deleting A shows B, which slides into index 0; deleting the only thumbnail
     * returns to MainActivity.
     */
    public void deleteFile() {

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete)
                .setMessage(R.string.really_delete)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        boolean file_deleted = false;
                        LinearLayout last = null;
                        View child;
                        // Static field filled by ProcessHorizontalGalleryTask, holding one
                        // LinearLayout per thumbnail in path order.
                        LinearLayout image_gallery = ProcessHorizontalGalleryTask.gallery;
                        for (int i = 0; i < image_gallery.getChildCount(); i++) {
                            child = image_gallery.getChildAt(i);
                            if (child instanceof LinearLayout) {
                                LinearLayout layout = (LinearLayout) child;
                                // Each wrapper's tag is the same path string the listener reads,
                                // so this finds the thumbnail of the photo on screen.
                                if (preview_image.equalsIgnoreCase((String) layout.getTag(R.id.gallery_tag))) {
                                    image_gallery.removeView(layout);
                                    File file = new File(preview_image);
                                    file_deleted = file.delete();
                                    if (last == null) {
                                        // After removeView, index i holds the next thumbnail, if
                                        // there is one.
                                        if (i < image_gallery.getChildCount()) {
                                            child = image_gallery.getChildAt(i);
                                            last = (LinearLayout) child;
                                        } else {
                                            backButton();
                                            break;
                                        }
                                    }
                                    ImageView image = (ImageView) last.getChildAt(0);
                                    // Fires the gallery listener as a tap would, so preview_image
                                    // and the share intent move to the neighbour.
                                    image.callOnClick();
                                    break;
                                } else {
                                    last = layout;
                                }
                            }
                        }


                        // Stays false if no thumbnail matched preview_image or the file could not
                        // be removed.
                        if (!file_deleted) {
                            Log.d(TAG, "Error deleting image");
                        }
                        FlurryAgent.logEvent("Gallery_Delete_Ok");
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("Gallery_Delete_Cancel");
                    }
                })
                .show();
    }

    public void backButton() {
        FlurryAgent.logEvent("Gallery_BackClicked");
        Log.d(TAG, "backButton Pressed");
        // Finishing after the start keeps this screen off the back stack.
        Intent main_activity = new Intent(this, MainActivity.class);
        startActivity(main_activity);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_item_share);

        mShareActionProvider = (ShareActionProvider) menuItem.getActionProvider();

        // onCreate set the preview before the menu existed, so the share intent is applied now.
        setShareFile(preview_image);

        return true;
    }

    private void setShareFile(String path) {
        if (mShareActionProvider != null) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            mShareActionProvider.setShareIntent(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, discard and edit are handled here and reported as consumed; other items get the
        // default handling.
        boolean eventConsumed = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            backButton();
        } else if (id == R.id.menu_item_discard) {
            deleteFile();
        } else if (id == R.id.menu_item_edit) {
            editImage(preview_image);
        } else {
            eventConsumed = super.onOptionsItemSelected(item);
        }
        return eventConsumed;
    }

    private void editImage(String path) {
        Intent editor_intent = new Intent(this, EditorActivity.class);
        editor_intent.putExtra("image_edit", path);
        startActivity(editor_intent);
        // Finishing here means leaving the editor does not return to this preview.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Recycles the thumbnail bitmaps the gallery task decoded, as this activity and its views
        // go away.
        processGallery.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
