/*
 * Holds static state shared by the activity, the camera engine, the touch listener and the GL
 * view, plus the message codes for G.handler and the values of operationStep. getFileList lists
 * the saved pictures for the gallery thumbnail.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageButton;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class G {
	/**
	 * The "what" codes of messages sent to G.handler. They are a separate set from the
	 * OPERATION_STEP values.
	 */
	public static final int	CHANGE_STEP_ICON_0=10,	//第一次換圖
							CHANGE_STEP_ICON_1=11,	//剛拍完第一張照片
							CHANGE_STEP_ICON_2=12,	//照片已儲存
							CHANGE_STEP_SAVE_PICTURE0=13, //儲存第一張照片
							CHANGE_STEP_SAVED_PICTURE0=14, //照片已儲存
							CHANGE_STEP_SAVE_PICTURE1=15, //儲存第二張照片
							CHANGE_STEP_SAVED_PICTURE1=16, //照片已儲存
							CHANGE_STEP_MERGE=17, //照片合成中
							CHANGE_STEP_MERGED=18, //照片已合成
							CHANGE_FULL_SCREEN=21,
							SHOW_THUMBNAIL=100,
							SHOW_FOCUS = 101, HIDE_FOCUS = 102;
	/**
	 * The values of operationStep; CameraTouchListener reacts to touches only in the first two
	 * steps.
	 */
	public static final int	OPERATION_STEP_ZERO_PICTURE=0,
							OPERATION_STEP_ONE_PICTURE=1,
							OPERATION_STEP_FINISHED=2,
							OPERATION_STEP_SAVE_PICTURE0=3,
							OPERATION_STEP_SAVED_PICTURE0=4,
							OPERATION_STEP_SAVE_PICTURE1=5,
							OPERATION_STEP_SAVED_PICTURE1=6,
							OPERATION_STEP_MERGE_PICTURE=7,
							OPERATION_STEP_MERGED_PICTURE=8,
							OPERATION_STEP_CHANGE_CAMERA=9; //切換鏡頭

	/**
	 * Must be set before a CameraEngine is built, because its constructor loads the sounds through
	 * it.
	 */
	static Context context;
	static MainActivity app;
	static Handler handler;
	public static float mMVPMatrix[] = new float[16];
	static int[] textures=new int[3];
	public static GLSurfaceView glSurfaceView;
	public static int previewWidth,previewHeight;
	/**
	 * Both textures must exist before setPreview, which wraps them in surfaces.
	 */
	public static SurfaceTexture previewTexture[] = new SurfaceTexture[2]; //0:Red 1:Blue
	/**
	 * A touch point in view pixels, which getArea scales by the width and height of glSurfaceView.
	 */
	static int touchX,touchY;
	public static int screenWidth,screenHeight;

	static CameraEngine camera;
	public static int cameraId = 0;
	/**
	 * Expected to be a Surface.ROTATION_ value, the key set of CameraEngine's ORIENTATIONS.
	 */
	static int deviceRotation;
	/**
	 * When true, setPreview picks 16:9 sizes; when false, 4:3 sizes.
	 */
	static boolean fullScreen=true;
	public static boolean flashSwitch,soundSwitch;
	static boolean LOG=false;
	public static int operationStep = OPERATION_STEP_ZERO_PICTURE;
	public static String saveFileName;
	public static byte[][] bitmapByte = new byte[2][];
	public static File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsoluteFile(), "3DCamera");
	public static Bitmap thumbnail,mergeBitmap;

	public static ImageButton imagePreview;

	/**
	 * Returns null when the folder is missing or cannot be listed. The extension match is
	 * case-sensitive, so a name ending in .JPG is left out.
	 */
	public static File[] getFileList(){
		FilenameFilter filenameFilter=new FilenameFilter(){
			private String[]extensions={".png",".jpg"};
			@Override
			public boolean accept(File dir, String name) {
				for(int i=0;i<extensions.length;i++){
					if(name.endsWith(extensions[i]))
						return true;
				}
				return false;
			}
        };
        File[] files = new File(Environment.getExternalStorageDirectory(),"DCIM/3DCamera").listFiles(filenameFilter);
        if(files!=null && files.length>0){
        	// Sorted by path and then reversed, so names come in descending order: b.jpg comes
        	// before a.jpg.
        	Arrays.sort(files);
        	// 反轉排序，最新的檔案在前
        	for(int i=0;i<files.length/2;i++){
        		File temp=files[i];
        		files[i]=files[files.length-i-1];
        		files[files.length-i-1]=temp;
        	}
        }
        return files;
	}
}
