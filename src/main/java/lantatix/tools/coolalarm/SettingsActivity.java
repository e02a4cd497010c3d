/*
 * Shows three on and off settings and a delete-all command. Each setting is read into a field at
 * start. Each tap flips the field, saves it at once and recolors its pair of labels through
 * showSetting, so the field and the stored value stay equal. Deleting goes through DBHandler only
 * after the user confirms in a dialog.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class SettingsActivity extends Activity {

	private Context context;
	private MyUtility myUtil;
	private Resources res;

	private boolean is24;
	private boolean isCresendo;
	private boolean isNotification;

	/**
	 * Rows used as tap targets: rl1, rl2 and rl4 toggle is24, isCresendo and isNotification, and
	 * rl6 opens the delete dialog.
	 */
	private RelativeLayout rl1, rl2, rl4, rl6;
	private TextView tv_24on, tv_24off, tv_cresendoon, tv_cresendooff, tv_notificationon, tv_notificationoff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		context = this;
		res = getResources();
		myUtil = new MyUtility(context);

		// Same keys and defaults as the code that reads them.
		is24 = myUtil.loadSPBoolean(Constants.SP_24, Constants.DEFAULT24);
		isCresendo = myUtil.loadSPBoolean(Constants.SP_CRESENDO, Constants.DEFAULTCRESENDO);
		isNotification = myUtil.loadSPBoolean(Constants.SP_NOTIFICATION, Constants.DEFAULTNOTIFICATION);

		rl1 = (RelativeLayout) findViewById(R.id.rl1);
		rl2 = (RelativeLayout) findViewById(R.id.rl2);
		rl4 = (RelativeLayout) findViewById(R.id.rl4);
		rl6 = (RelativeLayout) findViewById(R.id.rl6);
		tv_24on = (TextView) findViewById(R.id.tv_24on);
		tv_24off = (TextView) findViewById(R.id.tv_24off);
		tv_cresendoon = (TextView) findViewById(R.id.tv_cresendoon);
		tv_cresendooff = (TextView) findViewById(R.id.tv_cresendooff);
		tv_notificationon = (TextView) findViewById(R.id.tv_notificationon);
		tv_notificationoff = (TextView) findViewById(R.id.tv_notificationoff);

		// Colored before the listeners are set, so the screen opens showing the stored values.
		showSetting(tv_24on, tv_24off, is24);
		showSetting(tv_cresendoon, tv_cresendooff, isCresendo);
		showSetting(tv_notificationon, tv_notificationoff, isNotification);

		rl1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				is24 = !is24;
				// Saved on every tap, so leaving the screen needs no separate save.
				// AddAlarmGeneralFragment reads this key whenever detect1224 returns null.
				myUtil.savePrefs(Constants.SP_24, is24);
				showSetting(tv_24on, tv_24off, is24);
			}
		});

		rl2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCresendo = !isCresendo;
				myUtil.savePrefs(Constants.SP_CRESENDO, isCresendo);
				showSetting(tv_cresendoon, tv_cresendooff, isCresendo);
			}
		});

		rl4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isNotification = !isNotification;
				myUtil.savePrefs(Constants.SP_NOTIFICATION, isNotification);
				showSetting(tv_notificationon, tv_notificationoff, isNotification);
				// SystemAlarm posts or cancels the notification by the new value.
				myUtil.callService();
			}
		});

		rl6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareDeleteAllDialog();
			}
		});
	}

	/**
	 * The chosen one of on and off shows in blue, the other in gray.
	 */
	private void showSetting(TextView on, TextView off, boolean value) {
		on.setTextColor(res.getColor(value ? R.color.samsungblue : R.color.gray));
		off.setTextColor(res.getColor(value ? R.color.gray : R.color.samsungblue));
	}

	private void prepareDeleteAllDialog() {
		// d is final so the button listeners can dismiss it; the dialog's theme comes from an
		// integer resource.
		final Dialog d = new Dialog(context, res.getInteger(R.integer.myDialog));
		d.setContentView(R.layout.deletealldialog);
		d.setTitle(res.getString(R.string.deletealldialogtitle));

		ImageView iv_yes = (ImageView) d.findViewById(R.id.iv_yes);
		ImageView iv_no = (ImageView) d.findViewById(R.id.iv_no);

		iv_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the yes button deletes anything; the no button leaves the data untouched.
				new DBHandler(context).deleteAllAlarms();
				Toast.makeText(context, res.getString(R.string.settingsallalarmsdeleted), Toast.LENGTH_SHORT).show();
				// SystemAlarm finds no alarm and cancels the wakeup and the notification.
				myUtil.callService();
				d.dismiss();
			}
		});

		iv_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		d.show();
	}
}
