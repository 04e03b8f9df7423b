/*
 * Drives one camera2 device for a two-texture preview and JPEG stills. The constructor starts a
 * handler thread that runs every camera and reader callback, and it picks the largest 16:9 and 4:3
 * size per format. openCamera blocks until the device is open. setPreview then builds the preview
 * surfaces and the JPEG reader and blocks until the session is configured, and onConfigured starts
 * the repeating preview. takePicture and touchFocus send a one-shot focus trigger and set mState,
 * which cameraCaptureCallback advances from each result's AF state. The JPEG lands in
 * imageReaderReady, which restarts preview and hands the Image to a worker thread.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraEngine{
	CameraManager cameraManager;
	CameraCharacteristics characteristics;
	/**
	 * Kept as an int and turned into a string for each CameraManager call.
	 */
	int cameraId;
	/**
	 * Index 0 holds JPEG sizes and index 1 SurfaceTexture sizes; in each array, slot 0 is the
	 * widest 16:9 size and slot 1 the widest 4:3 size, and either slot stays null when no size has
	 * that ratio.
	 */
	private List<Size[]> listOutputSize;
	HandlerThread handlerThread;
	Handler handler;
	CameraDevice cameraDevice;
	private CameraCaptureSession cameraCaptureSession;
	SoundPool soundPool;
	int soundId[]=new int[2];//0=拍照 1=對焦
	/**
	 * Holds one of the STATE_ constants. takePicture and touchFocus write it from the caller's
	 * thread, and process reads it on the handler thread.
	 */
	private int mState=0;
	CaptureRequest.Builder previewBuilder;
	Surface surface[]=new Surface[2];//0:red 1:blue
	CaptureRequest.Builder captureBuilder;
	/**
	 * The region last built by getArea; it stays on previewBuilder for later preview requests.
	 */
	MeteringRectangle focusAreas[];
	boolean raw_sensor_support = false;
	/**
	 * Guards cameraPreviewCallback.callback_done between setPreview and the session callbacks.
	 */
	Object create_capture_session_lock = new Object();
	/**
	 * Guards cameraDevice between openCamera and onOpened.
	 */
	Object open_camera_lock = new Object();
	
	/**
	 * Size of the JPEG stills, chosen in setPreview.
	 */
	int cameraWidth,cameraHeight;
	ImageReader imageReader;
	
	/**
	 * G.context must already be set, because the sounds are loaded here. If reading the
	 * characteristics throws, the exception is only printed, and characteristics and
	 * listOutputSize stay null.
	 */
	public CameraEngine(CameraManager cameraManager,int cameraId){
		this.cameraManager=cameraManager;
		this.cameraId=cameraId;
        
        // Passing this handler to every camera call keeps the callbacks off the caller's thread.
        handlerThread=new HandlerThread("Camera2_"+cameraId);
		handlerThread.start();
		handler=new Handler(handlerThread.getLooper());
		
		soundPool=new SoundPool.Builder().setMaxStreams(2).build();
		soundId[0]=soundPool.load(G.context, R.raw.camera_click, 1);
		soundId[1]=soundPool.load(G.context, R.raw.camera_focus, 1);
		
		try {
			characteristics=cameraManager.getCameraCharacteristics(String.valueOf(cameraId));
			getOutputSizes();
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	public void getOutputSizes(){
		StreamConfigurationMap map=characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        
		/*check raw sensor*/
		int[] caplist=characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
		// RAW support is recorded when the capability list holds
		// REQUEST_AVAILABLE_CAPABILITIES_RAW.
		for(int a : caplist) {
			if(a==CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) {
				raw_sensor_support = true;
				break;
			}
		}
		if(G.LOG)Log.d("Robin","Support raw_sensor : "+raw_sensor_support);

        // The order matters: setPreview reads index 0 for the still size and index 1 for the
        // preview size.
        List<Size[]> list=new ArrayList<Size[]>();
        list.add(map.getOutputSizes(ImageFormat.JPEG));
        list.add(map.getOutputSizes(SurfaceTexture.class));
        
        if(G.LOG){
            for(int j=0;j<list.size();j++){
	            for(Size size:list.get(j)){
	                Log.d("Robin", j+" : "+size.getWidth()+":"+size.getHeight()+":"+((float)size.getHeight()/size.getWidth()));
	            }
            }
        }
        
        listOutputSize=new ArrayList<Size[]>();
        for(int j=0;j<list.size();j++){
        	Size[] sizes=new Size[2];
			int maxSizeFull=0;
	        int maxSizeNarrow=0;
	        // The ratio is height over width and is compared exactly. For example, 1920x1080 gives
	        // 0.5625 and goes to slot 0, and 1440x1080 gives 0.75 and goes to slot 1. 1366x768
	        // gives about 0.5622 and is skipped, as is any other ratio. Within a slot only a wider
	        // size replaces the stored one.
	        for(Size size:list.get(j)){
				int width=size.getWidth();
				int height=size.getHeight();
				double ratio=(double)height/width;
				if(ratio == 9.0 / 16){
					if(width>maxSizeFull){
						sizes[0]=size;
						maxSizeFull=width;
					}
				}else if(ratio == 3.0 / 4){
					if(width>maxSizeNarrow){
						sizes[1]=size;
						maxSizeNarrow=width;
					}
				}
	        }
	        listOutputSize.add(sizes);
        }
        if(G.LOG)for(Size[] sizes:listOutputSize){
        	for(int k=0;k<sizes.length;k++)
        	if(sizes[k]!=null)Log.d("Robin",sizes[k].getWidth()+":"+sizes[k].getHeight());
        }
	}
	/**
	 * Must run on a thread other than handlerThread, because onOpened runs there and this method
	 * waits for it.
	 */
	public void openCamera(){
		if(G.LOG){
			try {
				String[] id=cameraManager.getCameraIdList();
				for(String s:id)
				Log.d("Robin","Camera Id : "+s);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}

        try {
			cameraManager.openCamera(String.valueOf(cameraId), cameraOpenCallback,handler);
			// Waits until onOpened has stored cameraDevice, which setPreview needs.
			synchronized (open_camera_lock) {
				// The loop re-checks after each wake, so spurious or interrupted wakeups go back
				// to waiting.
				while(cameraDevice == null) {
					try {
						open_camera_lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The handler thread is stopped and joined before the device closes, and handler is null
	 * afterwards, so no camera call that needs it may follow.
	 */
	public void closeCamera(){
		handlerThread.quitSafely();
		try {
			handlerThread.join();
			handlerThread = null;
			handler = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		};

		cameraDevice.close();
		soundPool.release();
	}
	/**
	 * When G.fullScreen is set, both sizes come from the 16:9 slot; otherwise they come from the
	 * 4:3 slot. Both formats need a size of that ratio. The method also writes G.previewWidth and
	 * G.previewHeight, and it may be called again to switch ratio.
	 */
	public void setPreview(){
        if(G.fullScreen){
            cameraWidth=listOutputSize.get(0)[0].getWidth();
            cameraHeight=listOutputSize.get(0)[0].getHeight();
            G.previewWidth=listOutputSize.get(1)[0].getWidth();
            G.previewHeight=listOutputSize.get(1)[0].getHeight();
        }else{
            cameraWidth=listOutputSize.get(0)[1].getWidth();
            cameraHeight=listOutputSize.get(0)[1].getHeight();
            G.previewWidth=listOutputSize.get(1)[1].getWidth();
            G.previewHeight=listOutputSize.get(1)[1].getHeight();
        }
        if(imageReader!=null){
        	imageReader.close();
        }
        // With maxImages 1, the next image can be acquired only after the previous Image is
        // closed.
        imageReader = ImageReader.newInstance(cameraWidth, cameraHeight, ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(imageReaderReady, handler);
        // Each texture's buffer size is set before it is wrapped in a Surface, so the preview
        // frames come at the chosen size.
        for(int i=0;i<G.previewTexture.length;i++) {
			G.previewTexture[i].setDefaultBufferSize(G.previewWidth,G.previewHeight);
			surface[i]=new Surface(G.previewTexture[i]);
		}
        G.previewTexture[0].setDefaultBufferSize(G.previewWidth,G.previewHeight);
        surface[0]=new Surface(G.previewTexture[0]);
        
        try {
			previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			previewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW);

			previewBuilder.addTarget(surface[0]);
			previewBuilder.addTarget(surface[1]);

			// Still requests go only to the JPEG reader, at quality 100.
			captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(imageReader.getSurface());
			captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte)100);

			// The old session is closed before a new one is made with the new surfaces.
			if(cameraCaptureSession!= null){
				cameraCaptureSession.close();
				cameraCaptureSession = null;
			}

			// Every surface later used as a request target must be in this list. That covers both
			// preview surfaces and the JPEG reader. A second call waits for its own session too.
			cameraPreviewCallback.callback_done = false;
			cameraDevice.createCaptureSession(Arrays.asList(surface[0],surface[1],imageReader.getSurface()), cameraPreviewCallback, handler);

			// 等待cameraPreviewCallback的onConfigured被呼叫
			synchronized (create_capture_session_lock) {
				while(!cameraPreviewCallback.callback_done) {
					Log.d("Robin", "session not yet create");
					try {
						create_capture_session_lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.d("Robin", "got session");
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		// Posted once the wait ends, whether configuration succeeded or failed.
		G.handler.sendEmptyMessage(G.CHANGE_FULL_SCREEN);
	}
	/**
	 * The picture itself is taken later, from cameraCaptureCallback, once the AF state locks.
	 */
	public void takePicture(){//拍攝示意
		if(G.soundSwitch)
			soundPool.play(soundId[0], 1, 1, 1, 0, 1); //新增按下播放音效
		lockFocus();
	}
			
	
    /**
     * Repeating stops first, so the one capture that carries the AF START and AE precapture START
     * triggers is not interleaved with preview frames. mState is set before the capture so that
     * process treats its results as the lock wait.
     */
    private void lockFocus() {
        try {
        	cameraCaptureSession.stopRepeating();
        	mState=STATE_WAITING_LOCK;
        	previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
			previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			cameraCaptureSession.capture(previewBuilder.build(), cameraCaptureCallback,handler);
        } catch (CameraAccessException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Puts a CANCEL AF trigger on captureBuilder, then resumes the repeating preview, which also
     * resets mState to STATE_PREVIEW.
     */
    private void unlockFocus(){
    	captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
    	requestPreview();
    }
    
    /**
     * Maps a Surface.ROTATION_ value to JPEG orientation degrees, so ROTATION_0 gives 90. For a
     * key it does not hold, SparseIntArray.get returns 0.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
    	ORIENTATIONS.append(Surface.ROTATION_0, 90);
    	ORIENTATIONS.append(Surface.ROTATION_90, 0);
    	ORIENTATIONS.append(Surface.ROTATION_180, 270);
    	ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    /**
     * Receives still-capture results only. It sets captureBuilder's AF trigger back to IDLE and
     * registers the reader listener again.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        	captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

			imageReader.setOnImageAvailableListener(imageReaderReady, handler);//拍完退回Camera模式
        }
    };
    
    /**
     * The still request uses captureCallback rather than cameraCaptureCallback, so its results
     * never reach process.
     */
    private void captureStillPicture() {
		try {
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(G.deviceRotation));
			if(G.flashSwitch)
				captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
			else
				captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
			cameraCaptureSession.capture(captureBuilder.build(), captureCallback, handler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
    }

    private void runPrecaptureSequence() {
        try {
			previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mState = STATE_WAITING_PRECAPTURE;
			cameraCaptureSession.capture(previewBuilder.build(), captureCallback,handler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
    }
	/**
	 * callback_done is cleared by setPreview before each session request and set here under the
	 * lock in both outcomes.
	 */
	class MyCameraPreviewCallback extends CameraCaptureSession.StateCallback {
		boolean callback_done = false;

		@Override
		public void onConfigured(@NonNull CameraCaptureSession session) {
			// The session is stored before the flag is set, so once setPreview returns,
			// takePicture and touchFocus see it.
			cameraCaptureSession = session;
			synchronized (create_capture_session_lock) {
				callback_done = true;
				create_capture_session_lock.notifyAll();
			}
			// Runs on the handler thread; setPreview may already have returned by then.
			requestPreview();
		}

		@Override
		public void onConfigureFailed(
				@NonNull CameraCaptureSession session) {
			// Ends the wait in setPreview; no session is stored.
			synchronized (create_capture_session_lock) {
				callback_done = true;
				create_capture_session_lock.notifyAll();
			}
		}
	}
	/**
	 * Resets mState so process ignores preview results, and restores continuous AF. Any AF and AE
	 * regions from touchFocus stay on the builder.
	 */
	public void requestPreview(){
		try {
			mState = STATE_PREVIEW;
			previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			if (G.flashSwitch)
				previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
			else
				previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

			cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), cameraCaptureCallback, handler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	/**
	 * surface[0] is already in the session's surface list, so it can be targeted again without a
	 * new session.
	 */
	public void addRedSurface() {
		try {
			previewBuilder.addTarget(surface[0]);
			cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), cameraCaptureCallback, handler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	/**
	 * After this, the repeating preview feeds only surface[1].
	 */
	public void removeRedSurface(){
		try {
			previewBuilder.removeTarget(surface[0]);
			cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), cameraCaptureCallback, handler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	/**
	 * G.touchX and G.touchY must be set first, because getArea reads them. If the session or
	 * builder is missing, the exception puts mState back to STATE_PREVIEW.
	 */
	public void touchFocus(){
		try {
			mState = STATE_WAITING_TOUCH_FOCUS;
			cameraCaptureSession.stopRepeating();
			focusAreas = getArea();
			previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,focusAreas);
			previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,focusAreas);
			previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
			previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			cameraCaptureSession.capture(previewBuilder.build(), cameraCaptureCallback, handler);
		} catch (CameraAccessException | IllegalStateException | NullPointerException e) {
			mState = STATE_PREVIEW;
			e.printStackTrace();
		}
	}
	/**
	 * process acts on STATE_PREVIEW, WAITING_LOCK, WAITING_TOUCH_FOCUS and FINISHED_TOUCH_FOCUS.
	 * Any other value, such as PICTURE_TAKEN, makes it ignore results until requestPreview runs.
	 */
	private static final int STATE_PREVIEW = 0;
	private static final int STATE_WAITING_LOCK = 1;
	private static final int STATE_WAITING_PRECAPTURE = 2;
	private static final int STATE_WAITING_NON_PRECAPTURE = 3;
	private static final int STATE_PICTURE_TAKEN = 4;
	private static final int STATE_WAITING_TOUCH_FOCUS = 5;
	private static final int STATE_FINISHED_TOUCH_FOCUS = 6;
	private static final int STATE_TOUCH_FOCUSED = 7;
	private static final int STATE_TOUCH_UNFOCUSED = 8;
	
	/**
	 * Partial and total results both go to process, so a state can advance on a partial result.
	 */
	private CameraCaptureSession.CaptureCallback cameraCaptureCallback=new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
			process(partialResult);
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			process(result);
		}

		private void process(CaptureResult result) {
			Integer afState=result.get(CaptureResult.CONTROL_AF_STATE);
			// A partial result may not hold the AF state yet; the total result always does.
			if (afState == null) return;
			switch (mState){
				case STATE_PREVIEW:
					break;
				case STATE_WAITING_LOCK:
					// The triggers are set back to IDLE before the repeating request resumes;
					// otherwise every preview frame would start AF and AE precapture again.
					previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
					previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
					// INACTIVE is accepted too, since a fixed-focus lens never leaves that state.
					// mState changes before the still capture, so later frames cannot start a
					// second one.
					if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
						mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
					}
					try {
						cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), cameraCaptureCallback, handler);
					} catch (CameraAccessException e) {
						e.printStackTrace();
					}
					break;
				case STATE_WAITING_TOUCH_FOCUS:
					Log.d("Robin", "waiting afState : " + afState);

					previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
					previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
					// The focus sound plays only on a successful lock, while NOT_FOCUSED_LOCKED
					// also ends the wait.
					if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
						if (G.soundSwitch)
							soundPool.play(soundId[1], 1, 1, 1, 0, 1); //新增按下播放音效
					}
					if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
						mState = STATE_FINISHED_TOUCH_FOCUS;
					}
					try {
						cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), cameraCaptureCallback, handler);
					} catch (CameraAccessException | IllegalStateException | NullPointerException e) {
						e.printStackTrace();
					}
					break;
				// The first result after focus finishes switches AF back to continuous through
				// requestPreview.
				case STATE_FINISHED_TOUCH_FOCUS:
					requestPreview();
					break;
			}
		}
	};

	/**
	 * Scales the touch point from view pixels to the sensor's active array, in which metering
	 * regions are given. With touchX 540, an array 1920 wide and a view width of 1080,
	 * scaledX = (540*1920-100)/1080 = 959.
	 */
	private MeteringRectangle[] getArea(){
		Rect rect=characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		int areaSize=100;
		int right = rect.width();
		int bottom = rect.height();
		int scaledX=(int)((float)(G.touchX*right-areaSize)/G.glSurfaceView.getWidth());
		int scaledY=(int)((float)(G.touchY*bottom-areaSize)/G.glSurfaceView.getHeight());
		// The corner is clamped so that the whole 100-pixel square lies in the array.
		int focusLeft = clamp(scaledX,0,right-areaSize);
		int focusTop = clamp(scaledY,0,bottom-areaSize);
		Rect newRect=new Rect(focusLeft, focusTop, focusLeft+areaSize, focusTop+areaSize);
		Log.d("manual",focusLeft+":"+focusTop+":"+(focusLeft+areaSize)+":"+(focusTop+areaSize));
		// The weight of 500 lies in the metering range of 0 to 1000.
		return new MeteringRectangle[]{new MeteringRectangle(newRect,500)};
	}
	private int clamp(int x, int min, int max) {
		if (x < min) return min;
		if (x > max) return max;
		return x;
	}
	/**
	 * Sets the focus distance, in diopters, to 2% of the minimum focus distance; a minimum of 10
	 * gives 0.2. The value reaches the camera only when a request is next built from
	 * previewBuilder.
	 */
	public void large(){
		float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		float focus=2*minimumFocusDistance/100f;
		previewBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focus);
	}

    private CameraDevice.StateCallback cameraOpenCallback=new CameraDevice.StateCallback() {
		
		@Override
		public void onOpened(@NonNull CameraDevice device) {
			// setPreview depends on this assignment having happened; openCamera waits for it.
			synchronized (open_camera_lock) {
				// The assignment and the notify share the lock, so openCamera's waiting loop sees
				// the device.
				cameraDevice=device;
				open_camera_lock.notifyAll();
			}
			Log.d("Robin","Opended camera");
		}
		
		@Override
		public void onError(@NonNull CameraDevice camera, int error) {
			
		}
		
		@Override
		public void onDisconnected(@NonNull CameraDevice camera) {
			
		}
	};
	private MyCameraPreviewCallback cameraPreviewCallback = new MyCameraPreviewCallback();

    /**
     * Runs on the handler thread. Each Image goes to an AlgorithmBitmapThread, which then owns it.
     */
    private ImageReader.OnImageAvailableListener imageReaderReady = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
        	unlockFocus();
    		Log.d("Robin","avaliable");
    		Image image=reader.acquireNextImage();
			// 需要多開執行緒處理演算法，不能在 ImageReader 的執行緒處理太多事情
			new Thread(new AlgorithmBitmapThread(image)).start();
		}
	};
}
