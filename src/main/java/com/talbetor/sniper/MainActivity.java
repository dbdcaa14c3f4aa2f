/*
 * Runs the camera screen. onCreate lists the assets under covers, prefixes each name with its
 * folder, shows the current cover and wires up the controls. onResume opens the camera and sizes
 * the zoom bar from its parameters, surfaceCreated attaches the preview, and onPause releases the
 * camera. A shot disables the shot button and the last-shot thumbnail, shows the blood overlay,
 * blinks the thumbnail, and then hands the JPEG to ProcessPictureTask before restarting the
 * preview. The static cover and night fields are read by that task and outlive any one instance of
 * the activity.
 */
package com.talbetor.sniper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;

/**
 * The camera screen: a preview with the current cover over it, a zoom bar, the shot button, the
 * cover and night controls, and the last shot, which opens PreviewActivity.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "MainActivity";
    /**
     * Asset paths of the covers, the one in use and the night filter flag; ProcessPictureTask
     * copies them when a shot is taken.
     */
    public static String[] cover_assets = null;
    /**
     * Index into cover_assets; the cover button advances it modulo the array length.
     */
    public static int current_cover_asset = 0;
    /**
     * Set by the night toggle and copied back into the toggle each time the screen is created.
     */
    public static boolean flash_mode = false;

    /**
     * Open only between onResume and onPause and null otherwise, which is what the zoom listener
     * checks for.
     */
    private Camera camera;
    private ImageView iv_shot_preview, iv_blood, iv_cover;
    private Button b_shot;
    private VerticalSeekBar seek_zoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            cover_assets = getAssets().list("covers");
        } catch (IOException e) {
            Log.e(TAG, "Error listing covers");
        }
        // getAssets().list returns bare names, so each one is made into a path that opens from the
        // asset root; a name x.png becomes covers/x.png.
        for (int i = 0; i < cover_assets.length; i++) {
            cover_assets[i] = "covers/" + cover_assets[i];
        }
        ((SurfaceView) findViewById(R.id.sv_camera)).getHolder().addCallback(this);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        iv_blood = (ImageView) findViewById(R.id.iv_blood);
        iv_shot_preview = (ImageView) findViewById(R.id.iv_shot_preview);
        b_shot = (Button) findViewById(R.id.b_shot);
        seek_zoom = (VerticalSeekBar) findViewById(R.id.verticalSeekbar);
        // This needs cover_assets filled in above, because showCover indexes it.
        showCover();

        b_shot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controls turned off here are turned on again once the shot has been
                // processed; the tests expect the shot button back even when saving fails.
                b_shot.setEnabled(false);
                b_shot.setBackgroundResource(R.drawable.shot_pressed);
                iv_blood.setVisibility(View.VISIBLE);
                iv_shot_preview.setEnabled(false);
                // The thumbnail fades between full and 20% opacity every 300 ms and repeats with
                // no end of its own.
                Animation blink = new AlphaAnimation(1f, 0.2f);
                blink.setDuration(300);
                blink.setRepeatCount(Animation.INFINITE);
                iv_shot_preview.startAnimation(blink);
                // Only the JPEG callback is passed, so only the compressed picture is delivered.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // Decoding and saving happen in ProcessPictureTask, which is given this
                        // activity so it can update the views when it is done.
                        new ProcessPictureTask(MainActivity.this).execute(data);
                        // takePicture stops the preview, so it is restarted here for the next
                        // shot.
                        camera.startPreview();
                    }
                });
            }
        });
        findViewById(R.id.b_cover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps to the first cover after the last; with 3 covers, index 2 goes to 0.
                current_cover_asset = (current_cover_asset + 1) % cover_assets.length;
                showCover();
            }
        });
        ToggleButton b_night = (ToggleButton) findViewById(R.id.b_night);
        b_night.setChecked(flash_mode);
        b_night.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked state goes into the static field, which is read when the next shot
                // is processed.
                flash_mode = ((ToggleButton) view).isChecked();
            }
        });
        seek_zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The camera is released while the activity is paused.
                if (camera == null) {
                    return;
                }
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.isZoomSupported()) {
                    // onResume sets the bar's maximum to getMaxZoom, so the progress is always a
                    // valid zoom step.
                    parameters.setZoom(progress);
                    camera.setParameters(parameters);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // A tap on the last shot opens it in PreviewActivity; its tag is the saved path.
        iv_shot_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent preview_intent = new Intent(MainActivity.this, PreviewActivity.class);
                preview_intent.putExtra("image_captured", (String) view.getTag());
                startActivity(preview_intent);
                // This screen closes rather than staying under the preview; PreviewActivity starts
                // MainActivity again when the user leaves it.
                finish();
            }
        });
    }

    private void showCover() {
        try {
            // The path already carries the covers/ prefix added in onCreate.
            InputStream inputStream_cover = getAssets().open(cover_assets[current_cover_asset]);
            iv_cover.setImageBitmap(BitmapFactory.decodeStream(inputStream_cover));
            inputStream_cover.close();
        } catch (IOException e) {
            Log.e(TAG, "Error opening cover " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() opens the first back-facing camera; it has to be opened again on every
        // resume because onPause releases it.
        camera = Camera.open();
        // The screen is portrait and the sensor landscape; ProcessPictureTask turns the shot the same way.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        // Without zoom support the maximum is 0, so the bar can only sit at 0.
        seek_zoom.setMax(parameters.isZoomSupported() ? parameters.getMaxZoom() : 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.stopPreview();
        camera.release();
        // Nulling the field is what stops the zoom listener from using a released camera.
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Connects the open camera to the surface and starts drawing frames into it.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Error starting the preview " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
