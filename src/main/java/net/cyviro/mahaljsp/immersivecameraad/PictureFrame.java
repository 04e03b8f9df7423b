/*
 * Turns G.mergeBitmap into an OpenGL texture on unit 2 and draws it as a full-screen quad. The
 * constructor scales the bitmap so its shorter side matches G.screenHeight, turns portrait images
 * to landscape, uploads the pixels and recycles both bitmaps. Because of that recycling it must
 * run on the GL thread and only once per merged bitmap. onDraw binds the quad and texture
 * coordinates to the given program and samples the texture unit it is passed.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PictureFrame {
	private FloatBuffer verticesBuffer;
	private float vertices[] = {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f
	};
	private FloatBuffer textureBuffer;
	/**
	 * Texture v runs from 1 at the bottom vertices to 0 at the top, matching the top-first row
	 * order of the uploaded bitmap.
	 */
	private float textureVertices[] = {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f
	};
	public PictureFrame() {
		initializeBuffers();

		//リサイズ、回転
		int w = G.mergeBitmap.getWidth();
		int h = G.mergeBitmap.getHeight();
		// Scale example: a 2160x3840 bitmap with screenHeight 1080 gives m = 2, so 1080x1920,
		// which the portrait branch turns into a 1920x1080 texture.
		float m = Math.min(w ,h) / G.screenHeight;
		w = (int)(w/m);
		h = (int)(h/m);
		Bitmap img = Bitmap.createScaledBitmap(G.mergeBitmap, w, h, true);
		if(w < h){//縦長の場合は回転
			Matrix matrix = new Matrix();
			matrix.postRotate(-90);
			img = Bitmap.createBitmap(img,0,0,w,h,matrix,true);
			int v = w;
			w = h;
			h = v;
		}
		ByteBuffer buf = ByteBuffer.allocate(w*h*4);
		buf.order(ByteOrder.nativeOrder());
		img.copyPixelsToBuffer(buf);
		// Rewinds after the copy so glTexImage2D reads from the first pixel.
		buf.position(0);

		G.mergeBitmap.recycle();
		img.recycle();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, G.textures[2]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}
	private void initializeBuffers() {
		ByteBuffer buff = ByteBuffer.allocateDirect(vertices.length * 4);
		buff.order(ByteOrder.nativeOrder());
		verticesBuffer = buff.asFloatBuffer();
		verticesBuffer.put(vertices);
		verticesBuffer.position(0);

		buff = ByteBuffer.allocateDirect(textureVertices.length * 4);
		buff.order(ByteOrder.nativeOrder());
		textureBuffer = buff.asFloatBuffer();
		textureBuffer.put(textureVertices);
		textureBuffer.position(0);
	}
	public void onDraw(int programId,int texture) {
		GLES20.glClearColor(1.0f, 1.0f, 0.0f, 1.0f);
		GLES20.glUseProgram(programId);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		int texturePositionHandle = GLES20.glGetAttribLocation(programId, "aTexPosition");
		GLES20.glEnableVertexAttribArray(texturePositionHandle);
		GLES20.glVertexAttribPointer(texturePositionHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

		int textureHandle = GLES20.glGetUniformLocation(programId, "uTexture");
		// The uniform takes a texture unit index, so passing 2 samples whatever is bound on
		// GL_TEXTURE2, which the constructor set to G.textures[2].
		GLES20.glUniform1i(textureHandle, texture);

		int positionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, verticesBuffer);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

}
