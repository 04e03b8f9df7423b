package net.cyviro.mahaljsp.immersivecameraad;

/**
 * Hides the focus frame a short while after it was shown (G.SHOW_FOCUS).
 */
public class HideFocusThread extends Thread {
	@Override
	public void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		G.handler.sendEmptyMessage(G.HIDE_FOCUS);
	}
}
