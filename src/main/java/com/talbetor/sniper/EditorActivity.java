/*
 * Loads the picture whose path arrives in the "image_edit" extra into a square view as wide as the
 * screen. The night filter button decodes the file again, stretches the night_filter.png asset to
 * the picture's size, draws it over the whole picture and overwrites the file as PNG. The button
 * and the back key both end in openPreview, which starts PreviewActivity on the same path and
 * finishes this screen.
 */
package com.talbetor.sniper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a saved picture at screen width and can draw the night filter over it, writing the result
 * back to the same file.
 */
public class EditorActivity extends Activity {

    private static final String TAG = "EditorActivity";
    /**
     * Path of the picture being edited, read once in onCreate; the filter overwrites this file and
     * openPreview passes the same path on.
     */
    private String image_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        image_edit = getIntent().getStringExtra("image_edit");
        ImageView iv_edit = (ImageView) findViewById(R.id.iv_edit);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The height is also set to the screen width, so the view is a square as wide as the
        // screen.
        iv_edit.getLayoutParams().width = size.x;
        iv_edit.getLayoutParams().height = size.x;
        iv_edit.setImageBitmap(BitmapFactory.decodeFile(image_edit));

        findViewById(R.id.b_night_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The copy with isMutable true gives a bitmap that a Canvas can draw into; a
                    // bitmap from a plain decodeFile is immutable and the Canvas constructor would
                    // reject it.
                    Bitmap bitmap_image = BitmapFactory.decodeFile(image_edit).copy(Bitmap.Config.ARGB_8888, true);
                    InputStream inputStream_night = getAssets().open("night_filter.png");
                    Bitmap bitmap_night = BitmapFactory.decodeStream(inputStream_night);
                    inputStream_night.close();
                    // The filter is scaled to the picture's own size and drawn at the origin, so
                    // it covers every pixel whatever the two sizes are; a 30x30 picture gets a
                    // 30x30 filter.
                    new Canvas(bitmap_image).drawBitmap(Bitmap.createScaledBitmap(bitmap_night,
                            bitmap_image.getWidth(), bitmap_image.getHeight(), true), 0f, 0f, null);
                    // Opening the same path for writing replaces the original picture with the
                    // filtered one.
                    FileOutputStream os = new FileOutputStream(image_edit);
                    bitmap_image.compress(Bitmap.CompressFormat.PNG, 50, os);
                    os.close();
                } catch (IOException e) {
                    Log.d(TAG, "Error editing image " + e.getMessage());
                }
                // This sits outside the try block, so the user still returns to the preview after
                // a caught IOException.
                openPreview();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        openPreview();
    }

    /**
     * Returns to PreviewActivity on the picture, which finished itself when it opened the editor.
     */
    private void openPreview() {
        Intent preview_intent = new Intent(this, PreviewActivity.class);
        preview_intent.putExtra("image_captured", image_edit);
        startActivity(preview_intent);
        finish();
    }
}
