package net.cyviro.mahaljsp.immersivecameraad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting for the app's threads, and pictures to hand to the camera or the gallery. */
class Fixtures {
	/** A phone (HostStart.preparePhone) with no picture folder yet. */
	static void newPhone() {
		HostStart.preparePhone();
		File[] pictures = G.dir.listFiles();
		for (int i = 0; pictures != null && i < pictures.length; i++) {
			pictures[i].delete();
		}
		G.dir.delete();
	}

	/** The app started on a new phone. */
	static ActivityController<MainActivity> start() {
		newPhone();
		return HostStart.launch();
	}

	/** Runs the main looper until done holds, for the camera's and the app's own threads to answer. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A JPEG whose top half is colour top and bottom half colour bottom. */
	static byte[] jpeg(int width, int height, int top, int bottom) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(bottom);
		Paint paint = new Paint();
		paint.setColor(top);
		new Canvas(bitmap).drawRect(0, 0, width, height / 2f, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** Saves a picture in the app's folder, as the app names them. */
	static File picture(String name, byte[] jpeg) throws IOException {
		G.dir.mkdirs();
		File file = new File(G.dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
		}
		return file;
	}

	static boolean shows(ImageView view, int drawable) {
		return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
	}

	/** Each colour channel within JPEG's error of the expected one. */
	static boolean near(int colour, int r, int g, int b) {
		return Math.abs((colour >> 16 & 0xff) - r) < 12 && Math.abs((colour >> 8 & 0xff) - g) < 12 && Math.abs((colour & 0xff) - b) < 12;
	}
}
