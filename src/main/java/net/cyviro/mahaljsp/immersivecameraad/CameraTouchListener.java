/*
 * On a touch while zero or one picture has been taken, it stores the point in G before starting a
 * tap-to-focus and asking the UI handler to show the focus marker; returning false passes the
 * event on.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.view.MotionEvent;
import android.view.View;

public class CameraTouchListener implements View.OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(G.operationStep==G.OPERATION_STEP_ZERO_PICTURE || G.operationStep==G.OPERATION_STEP_ONE_PICTURE) {
			G.touchX=(int)event.getX();
			G.touchY=(int)event.getY();
			G.camera.touchFocus();
			G.handler.sendEmptyMessage(G.SHOW_FOCUS);
		}
		return false;
	}
}
