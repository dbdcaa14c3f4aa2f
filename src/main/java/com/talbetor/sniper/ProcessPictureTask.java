/*
 * Turns the camera's picture bytes into the app's final photo on a background thread. It writes
 * the bytes to a timestamped file, rotates them 90 degrees and crops a centred square. It then
 * draws an optional night filter and the selected cover from assets on top, and saves the result
 * as IMG_<time>_final.jpg before deleting the raw file. The constructor reads the cover list,
 * cover index and flash flag from MainActivity statics, and onPreExecute looks up MainActivity's
 * views. onPostExecute shows the saved image with its path as tag and re-enables the shot
 * controls. getOutputMediaFile sets the static image_captured that doInBackground reads, so it
 * must run first.
 */
package com.talbetor.sniper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Canvas, (0,0) is top-left, (0,800) is bottom-left
 */
public class ProcessPictureTask extends AsyncTask {

    private static final String TAG = "ProcessPictureTask";
    Context activity_context;
    ImageView iv_shot_preview, iv_blood;
    Button b_shot;
    VerticalSeekBar seek_zoom;
    /**
     * Static so the static getOutputMediaFile can read the folder name resource.
     */
    static MainActivity activity;
    /**
     * Raw capture path, set by getOutputMediaFile and read, then deleted, in doInBackground.
     */
    private static String image_captured;
    /**
     * Collects every intermediate object; destroy recycles only the Bitmaps among them.
     */
    private ArrayList<Object> garbage_collector = new ArrayList<Object>();
    private static final int MEDIA_TYPE_IMAGE = 1;
    public static String[] cover_assets = null;
    public static int current_cover_asset = 0;
    private boolean flash_mode;


    /**
     * The cover index and flash flag are read once here, so changes in MainActivity after
     * construction do not affect this shot.
     */
    public ProcessPictureTask(MainActivity a) {
        super();
        this.activity_context = a.getApplicationContext();
        activity = a;
        cover_assets = MainActivity.cover_assets;
        current_cover_asset = MainActivity.current_cover_asset;
        flash_mode = MainActivity.flash_mode;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread, so the views onPostExecute updates are found here.
        iv_shot_preview = (ImageView) activity.findViewById(R.id.iv_shot_preview);
        iv_blood = (ImageView) activity.findViewById(R.id.iv_blood);
        b_shot = (Button) activity.findViewById(R.id.b_shot);
        seek_zoom = (VerticalSeekBar) activity.findViewById(R.id.verticalSeekbar);
    }

    @Override
    protected List<Object> doInBackground(Object[] params) {
        List<Object> to_return = new ArrayList<Object>();
        garbage_collector.add(to_return);
        // params[0] is the picture byte array passed to execute.
        byte[] data = (byte[]) params[0];
        garbage_collector.add(data);
        // Also sets image_captured, which the decode below opens.
        File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        garbage_collector.add(pictureFile);
        if (pictureFile == null) {
            Log.d(TAG, "Error creating media file, check storage persmission ");
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            garbage_collector.add(fos);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }

        InputStream inputStream_cover = null;
        garbage_collector.add(inputStream_cover);
        InputStream inputStream_image = null;
        garbage_collector.add(inputStream_image);
        InputStream inputStream_night = null;
        garbage_collector.add(inputStream_night);
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            garbage_collector.add(fos);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }

            // The bytes are read back from disk and decoded into a bitmap.
            inputStream_image = new FileInputStream(image_captured);
            garbage_collector.add(inputStream_image);
            Bitmap bitmap_image = BitmapFactory.decodeStream(inputStream_image);
            inputStream_image.close();
            garbage_collector.add(bitmap_image);
            Matrix matrix = new Matrix();
            garbage_collector.add(matrix);
            // A 90 degree turn swaps width and height, so 1920 x 1080 becomes 1080 x 1920.
            matrix.postRotate(90);
            Bitmap bitmap_image_rotated = Bitmap.createBitmap(bitmap_image, 0, 0, bitmap_image.getWidth(), bitmap_image.getHeight(), matrix, true);
            garbage_collector.add(bitmap_image_rotated);
            int x = 0, y = 0;
            // Centres a square crop vertically: for 1080 x 1920, y = 960 - 540 = 420, and rows 420
            // to 1499 are kept. This relies on the rotated image being at least as tall as it is
            // wide, so y is not negative.
            y = (bitmap_image_rotated.getHeight() / 2) - (bitmap_image_rotated.getWidth() / 2);
            //trimming the picture
            Bitmap bitmap_image_trim = Bitmap.createBitmap(bitmap_image_rotated
                    , x
                    , y
                    , bitmap_image_rotated.getWidth()
                    , bitmap_image_rotated.getWidth());
            garbage_collector.add(bitmap_image_trim);
            // Canvas needs a mutable bitmap, and a copy made with isMutable true gives one.
            Bitmap mutable_bitmap_image = bitmap_image_trim.copy(Bitmap.Config.ARGB_8888, true);
            garbage_collector.add(mutable_bitmap_image);
            Canvas comboImage = new Canvas(mutable_bitmap_image);
            garbage_collector.add(comboImage);
            // The night filter is drawn before the cover, so the cover ends up on top.
            if (flash_mode) {
                inputStream_night = activity_context.getAssets().open("night_filter.png");
                garbage_collector.add(inputStream_night);


                Bitmap bitmap_night = BitmapFactory.decodeStream(inputStream_night);
                inputStream_night.close();
                garbage_collector.add(bitmap_night);
                // Each overlay is stretched to the square's side so it covers the whole photo from
                // (0,0).
                Bitmap bitmap_night_scaled = Bitmap.createScaledBitmap(bitmap_night, mutable_bitmap_image.getWidth(), mutable_bitmap_image.getWidth(), true);
                garbage_collector.add(bitmap_night_scaled);
                Bitmap mutable_bitmap_night = bitmap_night_scaled.copy(Bitmap.Config.ARGB_8888, true);
                garbage_collector.add(mutable_bitmap_night);
                comboImage.drawBitmap(mutable_bitmap_night, 0f, 0f, null);

            }
            // current_cover_asset must be a valid index into cover_assets, which holds asset file
            // names.
            inputStream_cover = activity_context.getAssets().open(cover_assets[current_cover_asset]);
            garbage_collector.add(inputStream_cover);


            Bitmap bitmap_cover = BitmapFactory.decodeStream(inputStream_cover);
            inputStream_cover.close();
            garbage_collector.add(bitmap_cover);
            Bitmap bitmap_cover_scaled = Bitmap.createScaledBitmap(bitmap_cover, mutable_bitmap_image.getWidth(), mutable_bitmap_image.getWidth(), true);
            garbage_collector.add(bitmap_cover_scaled);
            Bitmap mutable_bitmap_cover = bitmap_cover_scaled.copy(Bitmap.Config.ARGB_8888, true);
            garbage_collector.add(mutable_bitmap_cover);
            comboImage.drawBitmap(mutable_bitmap_cover, 0f, 0f, null);

            OutputStream os = null;
            garbage_collector.add(os);
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), activity.getResources().getString(R.string.image_foler));
            garbage_collector.add(mediaStorageDir);

            String timeStamp = new SimpleDateFormat("yyyyMMddd_HHmmss").format(new Date());
            // The _final suffix is what PreviewActivity.getImagePaths keeps; any file without it
            // in this folder is deleted there.
            String image_captured_final = mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + "_final.jpg";
            os = new FileOutputStream(image_captured_final);
            // PNG is lossless, so the quality argument 50 is ignored.
            mutable_bitmap_image.compress(Bitmap.CompressFormat.PNG, 50, os);
            os.close();
            File file = new File(image_captured);
            garbage_collector.add(file);
            // The raw capture is removed only after the composite has been written.
            file.delete();
            // The result list holds the bitmap at index 0 and the path at index 1, the order
            // onPostExecute reads.
            Bitmap bitmap = BitmapFactory.decodeFile(image_captured_final);
            garbage_collector.add(bitmap);
            to_return.add(bitmap);
            to_return.add(image_captured_final);
            return to_return;
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found" + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error missing file " + e.getMessage());
        }
        // Reached after an I/O failure, so no bitmap or path is passed on.
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        iv_shot_preview.clearAnimation();
        // A null result means the shot was not saved; the last saved shot, if any, stays.
        if (o != null) {
            iv_shot_preview.setImageBitmap((Bitmap) ((List<?>) o).get(0));
            iv_shot_preview.setTag(((List<?>) o).get(1));
        }
        // The preview is enabled only once its tag holds a saved path.
        iv_shot_preview.setEnabled(iv_shot_preview.getTag() != null);
        b_shot.setEnabled(true);
        b_shot.setBackgroundResource(R.drawable.shot_normal);
        iv_blood.setVisibility(View.INVISIBLE);
        // Puts the zoom control back to 0 for the next shot.
        seek_zoom.setProgress(0);

    }

    public void destroy() {
        for (int i = 0; i < garbage_collector.size(); i++) {
            if (garbage_collector.get(i) instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) garbage_collector.get(i);
                bitmap.recycle();
            }
        }

    }


    /**
     * Creates the picture folder if needed and returns a timestamped File for MEDIA_TYPE_IMAGE, or
     * null for any other type; the file itself is created later by FileOutputStream.
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), activity.getResources().getString(R.string.image_foler));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Failed to create directory");

            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMddd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            image_captured = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
            Log.i(TAG, image_captured);
            mediaFile = new File(image_captured);
        }
        return mediaFile;
    }
}
