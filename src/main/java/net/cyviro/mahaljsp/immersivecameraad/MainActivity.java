/*
 * Runs the camera screen: it asks for the camera and storage permissions, and only once both are
 * held does init build the layout, the GLSurfaceView with its renderer, the icon sizes and the UI
 * Handler. Capture proceeds in steps kept in G.operationStep, which other code advances by posting
 * messages to G.handler. The step runs from zero pictures through saving the first and second
 * pictures, then merging, then finished. The next capture press resets it to zero. The lifecycle
 * methods close and reopen the camera and the GL surface around pauses, and an orientation
 * listener turns the icons to match the device. The activity shares its camera engine, handler,
 * surface view, step and rotation with other classes through fields on G.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.ThumbnailUtils;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    //Constants
    private final int REQUEST_PERMISSION = 100;
    /**
     * Request code for the PhotosPreview activity started from the thumbnail; onActivityResult
     * matches it to reload the thumbnail when that activity returns.
     */
    private final int INTENT_REQUEST_CODE = 101;
    //Application icon sizes unit: pixel
    int[] iconSize;
    /**
     * Two rows of six pixel sizes; init picks a row by the shorter screen side. Indexes used: 0
     * top and side buttons, 1 capture button and its background, 2 thumbnail, 3 imageProgress1, 4
     * focus frame, 5 imageProgress0. For example, a 1080x1920 screen has a short side of 1080,
     * which is over 720, so it uses row 0 and the capture button is 192 px.
     */
    int[][] iconSizes = {
            //Size for > 720 px
            {128, 192, 200, 250, 256, 400},
            //Size for <= 720 px
            {96, 144, 150, 180, 192, 300}
    };
    //Android camera manager object
    CameraManager manager;
    //Rotate animation
    RotateAnimation progressAnimation;
    //Java class
    RendererCreator renderer;
    /**
     * Created at the end of init, so it stays null until the permissions are granted; onResume and
     * onPause check for null for that reason.
     */
    OrientationEventListener mOrientationListener;
    //Saved angle for reverse rotate animation
    int oldAngle = 180;
    //ImageView objects displayed on the top
    ImageView imageFocus;
    ImageButton imageFlash, imageSound, imageInfo;
    FrameLayout container;
    //ImageView objects displayed on the bottom
    ImageButton imageChangeCamera, imageCapture_bg, imageCapture, imageFullScreen;
    ImageView imageProgress0, imageProgress1;
    //Layout Parameters
    //Most icons share same parameter
    LinearLayout.LayoutParams linearLayoutParams;
    //Most images take circle shape, them share same parameter
    RelativeLayout.LayoutParams relativeLayoutParams;
    //Takes the focus when a key is pressed
    Button btnCancelEnter;
    //Application preference
    SharedPreferences sp;
    /**
     * Taken once from sp in onCreate and reused by every saveSetting call.
     */
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Activity create
        super.onCreate(savedInstanceState);
        //Initialize global variables
        G.operationStep = G.OPERATION_STEP_ZERO_PICTURE;
        G.context = this;
        G.app = this;
        // sp must be set before readSetting runs on the next lines, because readSetting reads from
        // it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        //Read last setting
        readSetting();
        //Full screen, hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Request permission
        processPermission();
    }

    @Override
    protected void onResume() {
        //Activity resume
        super.onResume();
        // Null while the permission request is still pending, because init has not run yet.
        if(mOrientationListener != null) {
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            }
        }
        // Opens the camera again that onPause closed, the same way as a camera change.
        if (manager != null && G.camera.handlerThread == null) {
            // A new engine is built with the current G.cameraId, so a camera chosen by
            // img_camera_change_click before the pause is the one reopened. openCamera comes
            // before setPreview, in the same order used on a camera change.
            G.camera = new CameraEngine(manager, G.cameraId);
            G.camera.openCamera();
            G.camera.setPreview();
            // Resumes the GL rendering thread that onPause paused; GLSurfaceView expects these
            // calls to follow the activity lifecycle.
            G.glSurfaceView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The GL surface is created in init together with the camera. onPause has already closed
        // the camera and paused the GL surface.
        if (G.camera != null) {
            //Destroy GLSurfaceView
            G.glSurfaceView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(mOrientationListener != null) {
            mOrientationListener.disable();
        }
        // Other apps may use the camera while this one is in the background; onResume opens it
        // again. manager is set once init has run.
        if (manager != null) {
            //Close the camera
            G.camera.closeCamera();
            // The surface is paused after the camera is closed; a manager that is not null means
            // init created both the engine and the surface.
            G.glSurfaceView.onPause();
        }
        super.onPause();
    }

    /**
     * On API 23 and above both runtime permissions are checked: if both are held, init runs at
     * once, and otherwise the answer arrives in onRequestPermissionsResult, which calls init.
     * Below API 23 permissions are granted at install, so init runs directly.
     */
    private void processPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = checkSelfPermission(android.Manifest.permission.CAMERA);
            int hasWriteStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED &&
                    hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                //Have permission, continue to startup GLSurfaceView
                init();
            } else {
                //Request permission
                requestPermissions(new String[]{
                                android.Manifest.permission.CAMERA,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION);
            }
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // The results follow the order of the request array, camera first and storage second.
            // An empty array, which is what a cancelled request returns, fails the length check
            // and leads to the exit dialog.
            if (grantResults.length >= 2
                    &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                    &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //Ok, we have permission
                init();
            } else {
                //Not authorized
                Toast.makeText(this, "No permission", Toast.LENGTH_LONG).show();
                //Exiting dialog
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Immersive 3D Camera")
                        .setMessage(R.string.permissionInfo)
                        .setPositiveButton(R.string.button_exit,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog has only this exit button, so without both
                                        // permissions the activity closes and init never runs.
                                        finish();
                                    }
                                })
                        .show();
            }
        } else {
            // Request codes this activity did not send are passed on unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds the whole screen after permission. setContentView must come first, because every
     * findViewById below depends on it. The engine is created here, but init does not call
     * openCamera itself.
     */
    public void init() {
        setContentView(R.layout.activity_main);
        //Takes the focus when a key is pressed
        btnCancelEnter = (Button) findViewById(R.id.btnCancelEnter);
        //Get screen width and height
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        G.screenWidth = size.x;
        G.screenHeight = size.y;
        //Screen width and height
        if (Math.min(G.screenWidth, G.screenHeight) <= 720) {
            iconSize = iconSizes[1];
        } else {
            iconSize = iconSizes[0];
        }
        //Operation steps: 0 ready for any camera operation, 2 capture done, 9 camera change
        //Handler messages:
        //10 -> step 0, show icons, capture icon is red
        //11 -> hide some icons, capture icon is blue
        //12 -> capture icon is white
        //13 -> step 3, disable CAPTURE icon
        //14 -> step 1, enable CAPTURE icon
        //15 -> step 5, disable CAPTURE icon
        //16 -> step 7, enable CAPTURE icon
        //17 -> start progress bar and icon
        //18 -> step 2, stop progress bar and icon
        //21 -> resize the display area
        //100 -> show preview image
        //101 -> show focus frame
        //102 -> hide focus frame

        //Ready for camera operations
        G.operationStep = G.OPERATION_STEP_ZERO_PICTURE;

        //Initialize Android camera manager
        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        G.camera = new CameraEngine(manager, G.cameraId);

        //Create camera show surface, AKA display area
        container = (FrameLayout) findViewById(R.id.container);
        G.glSurfaceView = new GLSurfaceView(this);
        //Create an OpenGL ES 2.0 context
        G.glSurfaceView.setEGLContextClientVersion(2);
        //Keep the EGL context even when onPause
        G.glSurfaceView.setPreserveEGLContextOnPause(true);
        //Create an OpenGL ES 2.0 Renderer, makes GLSurfaceView works
        renderer = RendererCreator.getInstance();
        // The EGL client version and the preserve-on-pause flag are set before setRenderer,
        // because GLSurfaceView takes its EGL setup before the renderer is attached.
        G.glSurfaceView.setRenderer(renderer);
        //Add touch listener for auto focus function
        G.glSurfaceView.setOnTouchListener(new CameraTouchListener());
        //Add the GLSurfaceView to the display area
        container.addView(G.glSurfaceView);

        //Load Google Ads AdView object
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        imageFlash = (ImageButton) findViewById(R.id.imageFlash);
        // Each icon gets its own new params object, so the top margin given to imageChangeCamera
        // below reaches no other icon.
        linearLayoutParams = new LinearLayout.LayoutParams(iconSize[0], iconSize[0]);
        imageFlash.setLayoutParams(linearLayoutParams);
        // Restores the icon from the flag that readSetting loaded in onCreate.
        if (G.flashSwitch) {
            imageFlash.setImageResource(R.drawable.flash_on);
            imageFlash.setBackgroundResource(R.drawable.flash_on);
        } else {
            imageFlash.setImageResource(R.drawable.flash_off);
            imageFlash.setBackgroundResource(R.drawable.flash_off);
        }

        imageSound = (ImageButton) findViewById(R.id.imageSound);
        linearLayoutParams = new LinearLayout.LayoutParams(iconSize[0], iconSize[0]);
        imageSound.setLayoutParams(linearLayoutParams);
        if (G.soundSwitch) {
            imageSound.setImageResource(R.drawable.sound_on);
            imageSound.setBackgroundResource(R.drawable.sound_on);
        } else {
            imageSound.setImageResource(R.drawable.sound_off);
            imageSound.setBackgroundResource(R.drawable.sound_off);
        }

        imageInfo = (ImageButton) findViewById(R.id.imageInfo);
        linearLayoutParams = new LinearLayout.LayoutParams(iconSize[0], iconSize[0]);
        imageInfo.setLayoutParams(linearLayoutParams);

        imageChangeCamera = (ImageButton) findViewById(R.id.imgCameraChange);
        linearLayoutParams = new LinearLayout.LayoutParams(iconSize[0], iconSize[0]);
        linearLayoutParams.setMargins(0, 40, 0, 0);
        imageChangeCamera.setLayoutParams(linearLayoutParams);

        G.imagePreview = (ImageButton) findViewById(R.id.imagePreview);
        linearLayoutParams = new LinearLayout.LayoutParams(iconSize[2], iconSize[2]);
        // With no saved picture, getLastBitmap returns null, circleBitmap passes the null through,
        // and the preview button shows no image.
        G.imagePreview.setLayoutParams(linearLayoutParams);
        //Load thumbnail image from last picture taken
        G.imagePreview.setImageBitmap(circleBitmap(getLastBitmap()));
        //Start preview Activity when user click the imagePreview icon
        G.imagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File[] files = G.getFileList();
                // The preview opens only if there is at least one file; returning from it reloads
                // the thumbnail through onActivityResult.
                if (files != null && files.length != 0) {
                    Intent intent = new Intent(MainActivity.this, PhotosPreview.class);
                    startActivityForResult(intent, INTENT_REQUEST_CODE);
                }
            }
        });

        imageFocus = (ImageView) findViewById(R.id.imageFocus);
        relativeLayoutParams = new RelativeLayout.LayoutParams(iconSize[4], iconSize[4]);
        imageFocus.setLayoutParams(relativeLayoutParams);

        relativeLayoutParams = new RelativeLayout.LayoutParams(iconSize[1], iconSize[1]);
        imageCapture_bg = (ImageButton) findViewById(R.id.imgCapture_bg);
        imageCapture_bg.setLayoutParams(relativeLayoutParams);
        relativeLayoutParams = new RelativeLayout.LayoutParams(iconSize[1], iconSize[1]);
        imageCapture = (ImageButton) findViewById(R.id.imgCapture);
        imageCapture.setImageResource(R.drawable.camera_capture_red);
        imageCapture.setBackgroundResource(R.drawable.camera_capture_red);
        imageCapture.setLayoutParams(relativeLayoutParams);
        // The rule is added to the same params object the capture button already holds, so the
        // button is centred in its parent at the next layout.
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the finished step, a press does not take a picture: it resets the step to
                // zero and posts the message that restores the red icon and the hidden buttons.
                // onKeyDown repeats this same branch for the hardware keys.
                if (G.operationStep == G.OPERATION_STEP_FINISHED) {
                    G.operationStep = G.OPERATION_STEP_ZERO_PICTURE;
                    G.handler.sendEmptyMessage(G.CHANGE_STEP_ICON_0);
                } else {
                    G.camera.takePicture();
                }
            }
        });


        imageFullScreen = (ImageButton) findViewById(R.id.imgFullScreen);
        if (G.fullScreen) {
            imageFullScreen.setImageResource(R.drawable.fullscreen0);
            imageFullScreen.setBackgroundResource(R.drawable.fullscreen0);
        } else {
            imageFullScreen.setImageResource(R.drawable.fullscreen1);
            imageFullScreen.setBackgroundResource(R.drawable.fullscreen1);
        }
        linearLayoutParams = new LinearLayout.LayoutParams(iconSize[0], iconSize[0]);
        imageFullScreen.setLayoutParams(linearLayoutParams);
        imageFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled while the flag flips. setPreview runs after the flip, so
                // it reads the new G.fullScreen value; the fullscreen0 icon stands for the
                // full-screen state.
                imageFullScreen.setEnabled(false);
                if (G.fullScreen) {
                    G.fullScreen = false;
                    imageFullScreen.setImageResource(R.drawable.fullscreen1);
                    imageFullScreen.setBackgroundResource(R.drawable.fullscreen1);
                    G.camera.setPreview();
                } else {
                    G.fullScreen = true;
                    imageFullScreen.setImageResource(R.drawable.fullscreen0);
                    imageFullScreen.setBackgroundResource(R.drawable.fullscreen0);
                    G.camera.setPreview();
                }
                try {
                    // Sleeps 200 ms on the UI thread before the button is enabled again.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                imageFullScreen.setEnabled(true);
            }
        });


        // One full turn every 2000 ms, repeated without end, pivoting on the centre of
        // imageProgress0; with row 0 that is 400/2 = 200 px.
        progressAnimation = new RotateAnimation(0, 360, iconSize[5]/2, iconSize[5]/2);
        progressAnimation.setDuration(2000);
        progressAnimation.setRepeatCount(Animation.INFINITE);
        imageProgress0 = (ImageView) findViewById(R.id.imageProgress0);
        relativeLayoutParams = new RelativeLayout.LayoutParams(iconSize[5], iconSize[5]);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageProgress0.setLayoutParams(relativeLayoutParams);

        imageProgress1 = (ImageView) findViewById(R.id.imageProgress1);
        relativeLayoutParams = new RelativeLayout.LayoutParams(iconSize[3], iconSize[3]);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageProgress1.setLayoutParams(relativeLayoutParams);

        // Both progress images stay hidden until the merge message shows them and the merged
        // message hides them again.
        imageProgress0.setVisibility(View.INVISIBLE);
        imageProgress1.setVisibility(View.INVISIBLE);

        //handler process redrawUI message
        G.handler = new Handler() {
            // Built in init on the UI thread, so the Handler binds to that thread's Looper and
            // every message, whatever thread posted it, is handled here where views can be
            // touched. Handling a message may post another message; that one runs after the
            // current one returns.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Back to step zero: shows the full-screen and camera-change buttons again and
                    // makes the capture icon red.
                    case G.CHANGE_STEP_ICON_0:
                        imageFullScreen.setVisibility(View.VISIBLE);
                        imageChangeCamera.setVisibility(View.VISIBLE);
                        imageCapture.setImageResource(R.drawable.camera_capture_red);
                        imageCapture.setBackgroundResource(R.drawable.camera_capture_red);
                        break;
                    // Follows the first saved picture: the camera-change button loses the rotation
                    // left by the orientation listener before it is hidden, and the capture icon
                    // turns blue.
                    case G.CHANGE_STEP_ICON_1:
                        G.camera.removeRedSurface();
                        imageFullScreen.setVisibility(View.INVISIBLE);
                        imageChangeCamera.clearAnimation();
                        imageChangeCamera.setVisibility(View.INVISIBLE);
                        imageCapture.setImageResource(R.drawable.camera_capture_blue);
                        imageCapture.setBackgroundResource(R.drawable.camera_capture_blue);
                        break;
                    case G.CHANGE_STEP_ICON_2:
                        G.camera.addRedSurface();
                        imageCapture.setImageResource(R.drawable.camera_capture_white);
                        imageCapture.setBackgroundResource(R.drawable.camera_capture_white);
                        break;
                    // The capture button stays disabled while a picture is being saved, so no
                    // second picture can start during the save.
                    case G.CHANGE_STEP_SAVE_PICTURE0:
                        imageCapture.setEnabled(false);
                        G.operationStep = G.OPERATION_STEP_SAVE_PICTURE0;
                        break;
                    // After the first save the step becomes one picture and the icon change is
                    // queued rather than run at once; the button is then usable for the second
                    // picture.
                    case G.CHANGE_STEP_SAVED_PICTURE0:
                        G.operationStep = G.OPERATION_STEP_ONE_PICTURE;
                        G.handler.sendEmptyMessage(G.CHANGE_STEP_ICON_1);
                        imageCapture.setEnabled(true);
                        break;
                    case G.CHANGE_STEP_SAVE_PICTURE1:
                        imageCapture.setEnabled(false);
                        G.operationStep = G.OPERATION_STEP_SAVE_PICTURE1;
                        break;
                    // After the second save the step moves to merge and the white icon is queued.
                    case G.CHANGE_STEP_SAVED_PICTURE1:
                        G.operationStep = G.OPERATION_STEP_MERGE_PICTURE;
                        G.handler.sendEmptyMessage(G.CHANGE_STEP_ICON_2);
                        imageCapture.setEnabled(true);
                        break;
                    // Starts the spinner and pins imageProgress1 to the device angle. A 1 ms
                    // fill-after rotation sets the angle at once. When oldAngle equals
                    // G.deviceRotation, as the orientation listener leaves them, s equals e; for
                    // example, at 90 both are 180.
                    case G.CHANGE_STEP_MERGE:
                        imageCapture.setEnabled(false);
                        imageProgress0.setAnimation(progressAnimation);
                        imageCapture_bg.clearAnimation();
                        int s = 270 - oldAngle;
                        int e = 270 - G.deviceRotation;
                        if (s - e == 270) {
                            e = 360;
                        } else if (s - e == -270) {
                            s = 360;
                        }
                        RotateAnimation r = new RotateAnimation(s, e, iconSize[3]/2, iconSize[3]/2);
                        r.setDuration(1);
                        r.setFillAfter(true);
                        imageProgress1.setAnimation(r);
                        imageProgress0.setVisibility(View.VISIBLE);
                        imageProgress1.setVisibility(View.VISIBLE);
                        break;
                    // Ends the merge: hides the spinner, marks the step finished and starts
                    // spinning the capture background until the next press resets the step.
                    case G.CHANGE_STEP_MERGED:
                        imageProgress0.clearAnimation();
                        imageProgress1.clearAnimation();
                        imageProgress0.setVisibility(View.INVISIBLE);
                        imageProgress1.setVisibility(View.INVISIBLE);
                        G.operationStep = G.OPERATION_STEP_FINISHED;
                        imageCapture.setEnabled(true);
                        RotateAnimation r5 = new RotateAnimation(0, 360, iconSize[1]/2, iconSize[1]/2);
                        r5.setDuration(2000);
                        r5.setRepeatCount(Animation.INFINITE);
                        imageCapture_bg.startAnimation(r5);
                        break;
                    case G.CHANGE_FULL_SCREEN:
                        int smallSize = Math.min(G.screenWidth, G.screenHeight);
                        FrameLayout.LayoutParams params;
                        // The ratio is compared with 9.0/16 exactly. 1920x1080 and 1280x720 both
                        // give 0.5625, so they take the 16:9 branch, and any other ratio is laid
                        // out as 4:3.
                        double screenRatio = (double)G.previewHeight / G.previewWidth;
                        //16:9 preview
                        if (screenRatio == 9.0 / 16) {
                            // smallSize/9 is integer division before the multiply by 16: 1080
                            // gives 120 and then 1920, while 1000 gives 111 and then 1776.
                            params = new FrameLayout.LayoutParams((int) (smallSize / 9 * 16f), smallSize);
                        } else {
                            //else 4:3, centered horizontally
                            params = new FrameLayout.LayoutParams((int) (smallSize / 3 * 4f), smallSize);
                            // Example: on a 1920x1080 screen the 4:3 width is 1080/3*4 = 1440, so
                            // the start margin is (1920-1440)/2 = 240 px.
                            params.setMarginStart((int) ((G.screenWidth - smallSize / 3 * 4f) / 2));
                        }
                        G.glSurfaceView.setLayoutParams(params);
                        break;
                    // G.thumbnail is cut into the same round icon as at startup.
                    case G.SHOW_THUMBNAIL:
                        //Show preview image
                        G.imagePreview.setImageBitmap(circleBitmap(G.thumbnail));
                        break;
                    // The touch point is relative to the GL surface, so the surface's own position
                    // is added, and half the frame is subtracted to centre the frame on the touch.
                    // Example: a touch at x 500, a surface at x 240 and a 256 px frame give x 612.
                    // A HideFocusThread is started on each show.
                    case G.SHOW_FOCUS:
                        //Auto Focus
                        imageFocus.setX(G.touchX + G.glSurfaceView.getX() - iconSize[4] / 2f);
                        imageFocus.setY(G.touchY + G.glSurfaceView.getY() - iconSize[4] / 2f);
                        imageFocus.setVisibility(View.VISIBLE);
                        new HideFocusThread().start();
                        break;
                    // Only hides the frame; the touch point is left unchanged.
                    case G.HIDE_FOCUS:
                        //Hide auto focus view
                        imageFocus.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        };
        // Set up as the last step of init, after every icon it turns has been found, and enabled
        // in onResume.
        mOrientationListener = new OrientationEventListener(
                this, SensorManager.SENSOR_DELAY_NORMAL){
            @Override
            public void onOrientationChanged(int orientation){
                // Minus one is the unknown reading, for example when the device lies flat; it
                // leaves everything unchanged.
                if(orientation!=-1){
                    // Only readings within 10 degrees of a right angle count. A reading such as 45
                    // returns early, so the last angle is kept and the icons do not flicker near
                    // the boundaries.
                    if(orientation > 350 || orientation < 10) {
                        G.deviceRotation = 0;
                    }else if(orientation > 80 && orientation < 100){
                        G.deviceRotation = 90;
                    }else if(orientation > 170 && orientation < 190){
                        G.deviceRotation = 180;
                    }else if(orientation > 260 && orientation < 280) {
                        G.deviceRotation = 270;
                    } else {
                        return;
                    }
                    // The icons are drawn at 270 minus the device angle. Example: starting from
                    // 180 and turning to 270 gives s 90 and e 0.
                    if (oldAngle != G.deviceRotation) {
                        //270 - x
                        int s = 270 - oldAngle;
                        int e = 270 - G.deviceRotation;
                        // Keeps the turn at 90 degrees across the wrap. Going from 0 to 270 gives
                        // s 270 and e 0, a difference of 270, so e becomes 360 and the icon turns
                        // from 270 to 360. Going from 270 to 0 gives s 0 and e 270, so s becomes
                        // 360.
                        if (s - e == 270) {
                            e = 360;
                        } else if (s - e == -270) {
                            s = 360;
                        }
                        // Each animation pivots on the centre of one icon size: index 1 for
                        // capture, 0 for the small buttons, 3 for progress and 2 for the
                        // thumbnail. Fill-after keeps each icon at the end angle.
                        RotateAnimation r1 = new RotateAnimation(s, e, iconSize[1]/2, iconSize[1]/2);
                        r1.setDuration(300);
                        r1.setFillAfter(true);
                        // r2 is shared by all the icons of size index 0, since they turn by the
                        // same angles around the same pivot.
                        RotateAnimation r2 = new RotateAnimation(s, e, iconSize[0]/2, iconSize[0]/2);
                        r2.setDuration(300);
                        r2.setFillAfter(true);
                        RotateAnimation r3 = new RotateAnimation(s, e, iconSize[3]/2, iconSize[3]/2);
                        r3.setDuration(300);
                        r3.setFillAfter(true);
                        RotateAnimation r4 = new RotateAnimation(s, e, iconSize[2]/2, iconSize[2]/2);
                        r4.setDuration(300);
                        r4.setFillAfter(true);

                        // Starting a new animation on the capture background replaces what it had,
                        // so the spin is restarted here.
                        RotateAnimation r5 = new RotateAnimation(0, 360, iconSize[1]/2, iconSize[1]/2);
                        r5.setDuration(2000);
                        r5.setRepeatCount(Animation.INFINITE);
                        imageCapture_bg.startAnimation(r5);
                        imageFlash.startAnimation(r2);
                        imageSound.startAnimation(r2);
                        // isShown is false while the first picture's message keeps this button
                        // hidden, so a hidden button is not given a rotation.
                        if (imageChangeCamera.isShown()) {
                            imageChangeCamera.startAnimation(r2);
                        }
                        G.imagePreview.startAnimation(r4);
                        imageInfo.startAnimation(r2);
                        // Only a visible progress icon is turned, so its rotation tracks the
                        // device during a merge.
                        if (imageProgress1.getVisibility() == View.VISIBLE) {
                            imageProgress1.startAnimation(r3);
                        }
                        // Saved so the next change starts from this angle; the merge message also
                        // reads it.
                        oldAngle = G.deviceRotation;
                    }
                }
            }
        };
    }

    /**
     * Switches between camera 0 and camera 1. The view is disabled and the step is set to camera
     * change for the whole switch, then both are restored at the end.
     */
    public void img_camera_change_click(View view) {
        //Disable click, re-enable when operation is done
        view.setEnabled(false);
        //Operation step 9 -> 9 to 0: Change camera
        G.operationStep = G.OPERATION_STEP_CHANGE_CAMERA;

        // A projection with near 3 and far 7, with the eye at z = 3 for camera 0 or z = -3 for
        // camera 1 looking at the origin, gives the matrix stored in G.mMVPMatrix.
        float mProjectionMatrix[] = new float[16];
        float mCameraMatrix[] = new float[16];
        float near = 3f, far = 7f;

        // The old engine is closed before the id changes and the new engine opens, so the two
        // never hold a camera at the same time.
        G.camera.closeCamera();
        //Switch camera 0 or 1
        G.cameraId = (G.cameraId + 1) % 2;
        Matrix.frustumM(mProjectionMatrix, 0, -1f, 1f, -1f, 1f, near, far);
        if (G.cameraId == 0) {
            // For camera 0 the up vector is (-1, 0, 0); camera 1 uses the opposite up and the
            // opposite eye side.
            Matrix.setLookAtM(mCameraMatrix, 0, 0, 0, near, 0f, 0f, 0f, -1f, 0f, 0f);
        } else if (G.cameraId == 1) {
            Matrix.setLookAtM(mCameraMatrix, 0, 0, 0, -near, 0f, 0f, 0f, 1f, 0f, 0f);
        }
        // The result is the projection times the view matrix, written straight into G.mMVPMatrix.
        Matrix.multiplyMM(G.mMVPMatrix, 0, mProjectionMatrix, 0, mCameraMatrix, 0);

        G.camera = new CameraEngine(manager, G.cameraId);
        G.camera.openCamera();
        G.camera.setPreview();

        // Everything above runs on the UI thread in a single pass, so the step returns to zero and
        // the view is enabled again within this same click.
        G.operationStep = G.OPERATION_STEP_ZERO_PICTURE;
        view.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The thumbnail is reloaded whatever resultCode the preview returns.
        if (requestCode == INTENT_REQUEST_CODE) {
            G.imagePreview.setImageBitmap(circleBitmap(getLastBitmap()));
        }
    }

    /**
     * Decodes the first entry of G.getFileList at a sample size of 4, a quarter of the width and
     * height, so 4000x3000 becomes 1000x750. It returns null when the list is null or empty, and
     * decodeFile also returns null for a file it cannot decode.
     */
    public Bitmap getLastBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        File[] files = G.getFileList();
        Bitmap bitmap;
        if (files == null || files.length == 0) {
            bitmap = null;
        } else {
            bitmap = BitmapFactory.decodeFile(files[0].getAbsolutePath(), options);
        }
        return bitmap;
    }

    /**
     * Makes a round 256x256 icon with a green ring, or returns null for null input.
     * extractThumbnail centre-crops and scales, an opaque disc is drawn as a mask, and SRC_IN
     * keeps the picture only where the disc is, so the red fill never shows.
     */
    public Bitmap circleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            int color = 0xffff0000;
            int borderColor = 0xff00ff00;
            Bitmap cutBitmap = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);
            int width = cutBitmap.getWidth();
            int height = cutBitmap.getHeight();
            Bitmap output = Bitmap.createBitmap(cutBitmap.getWidth(),
                    cutBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Rect rect = new Rect(0, 0, width, height);
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);

            Canvas canvas = new Canvas(output);
            // A fully transparent base, so the corners outside the disc stay clear in the
            // ARGB_8888 output.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(width / 2, height / 2, width / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(cutBitmap, rect, rect, paint);
            paint.setAntiAlias(true);
            paint.setColor(borderColor);
            // The stroke is centred on the 128 px radius, so only the inner 5 px of the 10 px ring
            // falls inside the bitmap.
            paint.setStrokeWidth(10f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(width / 2, height / 2, width /2, paint);
            // The cropped copy is freed once it has been drawn into output.
            cutBitmap.recycle();
            return output;
        }
    }

    public void saveSetting() {
        //Save settings
        editor.putBoolean("flashSwitch", G.flashSwitch);
        editor.putBoolean("soundSwitch", G.soundSwitch);
        // apply writes in the background and does not wait for the disk.
        editor.apply();
    }

    public void readSetting() {
        //Read settings
        G.flashSwitch = sp.getBoolean("flashSwitch", false);
        // With no saved value, flash starts off and sound starts on.
        G.soundSwitch = sp.getBoolean("soundSwitch", true);
    }

    public void imageSound_click(View view) {
        //Switch sound switch on, off
        if (G.soundSwitch) {
            // The icon and the flag change together, then the new value is saved at once.
            G.soundSwitch = false;
            imageSound.setImageResource(R.drawable.sound_off);
            imageSound.setBackgroundResource(R.drawable.sound_off);
        } else {
            G.soundSwitch = true;
            imageSound.setImageResource(R.drawable.sound_on);
            imageSound.setBackgroundResource(R.drawable.sound_on);
        }
        //Save settings to preference
        saveSetting();
    }

    public void imageFlash_click(View view) {
        //Switch flash light on, off
        if (G.flashSwitch) {
            G.flashSwitch = false;
            imageFlash.setImageResource(R.drawable.flash_off);
            imageFlash.setBackgroundResource(R.drawable.flash_off);
        } else {
            G.flashSwitch = true;
            imageFlash.setImageResource(R.drawable.flash_on);
            imageFlash.setBackgroundResource(R.drawable.flash_on);
        }
        // After the flag flips, the engine is asked to request the preview again; the flag is then
        // saved.
        G.camera.requestPreview();
        saveSetting();
    }

    public void imageInfo_click(View view) {
        //Start InfoActivity
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    /**
     * Starts at 0, so the first Back press is always more than a second after it and only shows
     * the toast.
     */
    long firstBackTime = 0;

    @Override
    public void onBackPressed() {
        // Example: a first press at t shows the toast and stores t; a press at t+800 closes the
        // activity, while one at t+1500 shows the toast again and becomes the new first press.
        long secondBackTime = System.currentTimeMillis();
        //Press Back button twice within a second to exit
        if (secondBackTime - firstBackTime < 1000) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT).show();
            firstBackTime = secondBackTime;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without permission init never ran, so there are no buttons to take the key.
        if (btnCancelEnter == null) {
            return super.onKeyDown(keyCode, event);
        }
        //Move the focus away from other views
        btnCancelEnter.requestFocus();
        // The volume and camera keys act as the shutter, with the same reset-after-finished branch
        // as the capture click, but only while the capture button is enabled; while it is disabled
        // every key is consumed.
        if (imageCapture.isEnabled()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_CAMERA:
                    if (G.operationStep == G.OPERATION_STEP_FINISHED) {
                        G.operationStep = G.OPERATION_STEP_ZERO_PICTURE;
                        G.handler.sendEmptyMessage(G.CHANGE_STEP_ICON_0);
                    } else {
                        G.camera.takePicture();
                    }
                    return true;
                default:
                    // Other keys get the default handling, so Back still reaches onBackPressed.
                    return super.onKeyDown(keyCode, event);
            }
        } else {
            //Capture is busy, consume the key
            return true;
        }
    }
}
