/*
 * Builds a GL program from a vertex shader and a fragment shader stored as raw text resources.
 * createProgram records the two resource ids. A fresh instance then reads each resource through
 * G.context, compiles it, attaches both shaders and links, returning the program id as is. Every
 * GL call needs the current context, so this must be called on the GL thread.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderCreator {
	private ShaderCreator(){}
	/**
	 * Passed to the new instance through static fields, so createProgram calls must not overlap.
	 */
	private static int resVertexId;
	private static int resFragmentId;
	//宣言したリソースIDを引数に場所を指定
	public static int createProgram(int vertexResId, int fragmentResId){
		resVertexId = vertexResId;
		resFragmentId = fragmentResId;
		return new ShaderCreator().compileShader();
	}
	//シェーダーを作る
	private int compileShader() {
		// シェーダを読み込み、コンパイル
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				readRawTextFile(resVertexId));
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
				readRawTextFile(resFragmentId));
		int shaderProgram = GLES20.glCreateProgram();
		// 頂点シェーダをプログラムに追加
		GLES20.glAttachShader(shaderProgram, vertexShader);
		// フラグメントシェーダをプログラムに追加
		GLES20.glAttachShader(shaderProgram, fragmentShader);
		// 各シェーダのOpenGL Program へのAttach が完了したので、OpenGL ESライブラリにそれらをリンクするよう指示します。
		GLES20.glLinkProgram(shaderProgram);
		return shaderProgram;
	}
	//rawリソースのテキスト読み込み
	private String readRawTextFile(int resId) {
		InputStream inputStream = G.context.getResources().openRawResource(resId);
		BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder code = new StringBuilder();
		String line = null;
		try{for (;(line = buffreader.readLine()) != null;) {
			code.append(line);
			// A newline after every line keeps the source's line structure; on a read error the
			// text read so far is returned.
			code.append('\n');}
			buffreader.close();
		}catch(Exception e){e.printStackTrace();}
		return code.toString();
	}
	//シェーダーをコンパイルさせる
	private int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
