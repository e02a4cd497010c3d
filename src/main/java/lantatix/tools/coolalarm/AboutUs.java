/*
 * Shows the about screen: the app name followed by the version string, a mail button that opens an
 * app chooser with a preset subject, and a back control that only finishes this activity.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutUs extends Activity {

	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		// Kept as a field because the mail button's listener reads its strings later, when it is
		// tapped.
		res = getResources();

		TextView tv_aboutus1 = (TextView) findViewById(R.id.tv_aboutus1);
		tv_aboutus1.setText(res.getString(R.string.app_name) + " " + res.getString(R.string.versionnumber));

		findViewById(R.id.iv_aboutusemail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle mail.
				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.aboutuscontactsubject));
				startActivity(Intent.createChooser(sendIntent, res.getString(R.string.aboutuscontactheader)));
			}
		});

		findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
