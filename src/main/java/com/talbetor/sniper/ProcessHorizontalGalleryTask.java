/*
 * Fills the preview screen's horizontal gallery with one square thumbnail per image path passed to
 * execute. The constructor sizes the strip as screen height minus screen width, the space under
 * the square preview. doInBackground posts one insertPhoto call per path to the UI thread, and
 * each call decodes a downsampled bitmap through decodeSampledBitmapFromUri and
 * calculateInSampleSize. Decoded bitmaps are kept so destroy can recycle them, and gallery is
 * static so PreviewActivity.deleteFile can walk the same views.
 */
package com.talbetor.sniper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ProcessHorizontalGalleryTask extends AsyncTask {

    private Context _context;
    private Activity _activity;
    private View.OnClickListener _gallery_listener;
    /**
     * Static so PreviewActivity.deleteFile can reach these thumbnail views; set in doInBackground.
     */
    public static LinearLayout gallery;
    int screen_x, screen_y;
    int gallery_layout_height;
    int thumbnail_size;
    /**
     * Keeps each decoded thumbnail so destroy can recycle them; null entries are skipped there.
     */
    private ArrayList<Object> garbage_collector = new ArrayList<Object>();


    public ProcessHorizontalGalleryTask(Activity a, View.OnClickListener gallery_listener) {
        super();
        _activity = a;
        _context = _activity.getApplicationContext();
        _gallery_listener = gallery_listener;
        Display display = _activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screen_x = size.x;
        screen_y = size.y;
        // Strip height is what remains below the square preview: on a 1080 x 1920 screen, 1920 -
        // 1080 = 840, and thumbnail_size is 840 - 84 = 756.
        gallery_layout_height = screen_y - screen_x;
        thumbnail_size = gallery_layout_height - ((gallery_layout_height * 10) / 100);
        Log.d("Process", "gallery_layout_height: " + gallery_layout_height);
        Log.d("Process", "thumbnail_size: " + thumbnail_size);

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected List<Object> doInBackground(Object[] params) {

        final ArrayList<String> paths = (ArrayList<String>) params[0];
        gallery = (LinearLayout) _activity.findViewById(R.id.image_gallery);
        for (int i = 0; i < paths.size(); i++) {
            final int finalI = i;
            // Views can only be added on the UI thread, so each path is posted there; finalI gives
            // the Runnable a fixed index, and the posts run in list order, keeping the newest
            // photo first.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gallery.addView(insertPhoto(paths.get(finalI)));
                }
            });
        }
        return null;
    }

    View insertPhoto(String path) {
        // This local size, 220 px when the strip is taller than 600 px and 100 px otherwise, sets
        // both the decode target and the view size.
        int thumbnail_size = 100;
        if (gallery_layout_height > 600)
            thumbnail_size = 220;

        Bitmap bm = decodeSampledBitmapFromUri(path, thumbnail_size, thumbnail_size);
        garbage_collector.add(bm);
        LinearLayout layout = new LinearLayout(_context);
        // The wrapper is 30 px larger and centres the image, leaving 15 px around each thumbnail.
        layout.setLayoutParams(new LinearLayout.LayoutParams(thumbnail_size + 30, thumbnail_size + 30));
        layout.setGravity(Gravity.CENTER);
        // The path is tagged on both views: deleteFile matches the wrapper's tag, and the click
        // listener reads the ImageView's.
        layout.setTag(R.id.gallery_tag, path);

        ImageView imageView = new ImageView(_context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnail_size, thumbnail_size);
        imageView.setLayoutParams(params);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setTag(R.id.gallery_tag, path);
        imageView.setImageBitmap(bm);
        imageView.setOnClickListener(_gallery_listener);

        imageView.setBackgroundColor(Color.BLACK);
        layout.addView(imageView);
        return layout;
    }

    public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) {

        Bitmap bm = null;
        garbage_collector.add(bm);

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeFile(path, options);

        return bm;
    }

    /**
     * Divides the shorter side by its target and rounds: a 3000 x 4000 photo at 220 gives
     * round(13.6) = 14, about 214 x 285 pixels. Images not larger than the target on either side
     * keep 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    @Override
    protected void onPostExecute(Object o) {

    }

    /**
     * Must run only once the thumbnails are no longer shown, since recycled bitmaps can't be
     * drawn.
     */
    public void destroy() {
        for (int i = 0; i < garbage_collector.size(); i++) {
            if (garbage_collector.get(i) instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) garbage_collector.get(i);
                bitmap.recycle();
            }
        }

    }
}
