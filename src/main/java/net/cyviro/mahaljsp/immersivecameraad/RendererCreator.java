/*
 * Drives the GL view that shows the two camera previews and the merged photo. onSurfaceCreated
 * opens the camera, generates three texture names and wraps the first two in SurfaceTextures. It
 * also compiles three shader programs and stores projection times view in G.mMVPMatrix.
 * onDrawFrame switches on G.operationStep: one live preview, both previews blended, the still
 * picture, or a black screen while saving. The SurfaceTextures stay detached between frames and
 * are attached only around each updateTexImage call.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererCreator implements GLSurfaceView.Renderer {
	CameraFrame cameraFrame;
	PictureFrame pictureFrame = null;
	//シェーダ配列
	int[] shaderProgram = new int[3];
	//Preview実行を遅らせる
	int delay = 0;
	private RendererCreator(){}
	/**
	 * Each call builds a new renderer; nothing is cached.
	 */
	public static RendererCreator getInstance(){
		return new RendererCreator();
	}
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {//プレビューの基本設定
		//カメラ初期化
		G.camera.openCamera();

		//テクスチャ作成
		GLES20.glGenTextures(3, G.textures, 0);//3D Camera(下記previewTexture)2台 ＋ 2D Picture

		//Preview用のSurfaceTextureを作成
		G.previewTexture[0] = new SurfaceTexture(G.textures[0]);
		G.previewTexture[1] = new SurfaceTexture(G.textures[1]);

		//Previewの設定 (Cameraと連動する = Cameraから画像が送られてくる)
		G.camera.setPreview();

		//Previewのデタッチ(OnDrawFrameでアタッチをする為デタッチ必須)
		G.previewTexture[0].detachFromGLContext();
		// Detaching here is required because onDrawFrame calls attachToGLContext every frame,
		// which fails on a SurfaceTexture that is still attached.
		G.previewTexture[1].detachFromGLContext();

		//シェーダ作成
		shaderProgram[0] = ShaderCreator.createProgram(R.raw.vertex_camera, R.raw.fragment_camera);
		shaderProgram[1] = ShaderCreator.createProgram(R.raw.vertex_camera, R.raw.fragment_camera_mix);
		shaderProgram[2] = ShaderCreator.createProgram(R.raw.vertex_picture, R.raw.fragment_picture);

		//フレーム作成
		cameraFrame = new CameraFrame();
		//写真の表示準備は必要なその時に初期化

		//Mat
		float[] mProjectionMatrix = new float[16];
		float[] mCameraMatrix = new float[16];
		Matrix.frustumM(mProjectionMatrix, 0, -1, 1, -1, 1, 3, 7);
		if(G.cameraId==0){
			Matrix.setLookAtM(mCameraMatrix, 0,
					0, 0, 3,
					0, 0, 0,
					-1, 0, 0);
		}else if(G.cameraId==1){
			Matrix.setLookAtM(mCameraMatrix, 0,
					0, 0, -3,
					0, 0, 0,
					1, 0, 0);
		}
		Matrix.multiplyMM(G.mMVPMatrix, 0, mProjectionMatrix, 0, mCameraMatrix, 0);
	}

	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}
	public void onDrawFrame(GL10 unused) {//1Frameに1度呼ばれる
		switch(G.operationStep){
			case G.OPERATION_STEP_ZERO_PICTURE://カメラ起動時
				// Clearing pictureFrame makes the next finished step build a new one from the
				// newly merged bitmap.
				pictureFrame = null;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				G.previewTexture[0].attachToGLContext(G.textures[0]);
				G.previewTexture[0].updateTexImage();
				cameraFrame.onDraw(shaderProgram[0],0);
				G.previewTexture[0].detachFromGLContext();
				break;
			case G.OPERATION_STEP_ONE_PICTURE://1枚目撮影完了時
				//両方アタッチ
				G.previewTexture[0].attachToGLContext(G.textures[0]);
				G.previewTexture[1].attachToGLContext(G.textures[1]);
				//テクスチャをアップデート
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				G.previewTexture[0].updateTexImage();
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				G.previewTexture[1].updateTexImage();
				//ミックスバージョン
				cameraFrame.onDraw(shaderProgram[1],0,1);
				//両方デタッチ
				G.previewTexture[0].detachFromGLContext();
				G.previewTexture[1].detachFromGLContext();
				break;
			case G.OPERATION_STEP_FINISHED://2枚目撮影完了、写真画面表示時
				if(pictureFrame == null){//初回のみ初期化
					pictureFrame = new PictureFrame();
				}
				//フレームを描画
				pictureFrame.onDraw(shaderProgram[2],2);
				try {
					// The 200 ms sleep slows the render loop while the still picture is shown.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			case G.OPERATION_STEP_CHANGE_CAMERA://画像保存中の処理
				delay++;
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

				// delay counts frames: frames 1 and 2 only clear, while frame 3 resets the count
				// and pauses the render thread for 1.5 s.
				if(delay > 2){
					delay = 0;
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
}
