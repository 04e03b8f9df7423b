/*
 * Shows the app's information screen, built from its layout, when the activity is created.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	}
}
