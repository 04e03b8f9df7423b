package net.cyviro.mahaljsp.immersivecameraad;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's SurfaceTexture quad through the camera shaders, placed by G.mMVPMatrix.
 * The texture arguments are texture unit indices, as in PictureFrame.
 */
public class CameraFrame {
	private FloatBuffer verticesBuffer = floatBuffer(new float[]{
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f
	});
	private FloatBuffer textureBuffer = floatBuffer(new float[]{
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f
	});
	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}
	// Live view: one camera texture.
	public void onDraw(int programId, int texture) {
		GLES20.glUseProgram(programId);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "uTexture"), texture);
		draw(programId);
	}
	// Red-blue mix: texture0 is the first shot (red), texture1 the live camera (green and blue).
	public void onDraw(int programId, int texture0, int texture1) {
		GLES20.glUseProgram(programId);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "uTexture0"), texture0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "uTexture1"), texture1);
		draw(programId);
	}
	private void draw(int programId) {
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uMVPMatrix"), 1, false, G.mMVPMatrix, 0);

		int texturePositionHandle = GLES20.glGetAttribLocation(programId, "aTexPosition");
		GLES20.glEnableVertexAttribArray(texturePositionHandle);
		GLES20.glVertexAttribPointer(texturePositionHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

		int positionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, verticesBuffer);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
