/*
 * Shows the FAQ layout; the back control only finishes this activity, returning to the screen that
 * started it.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class FAQ extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);

		findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
