/*
 * IntentService that keeps one AlarmManager wakeup and one ongoing notification in step with
 * DBHandler's soonest alarms. onStartCommand prepares the context, MyUtility, resources, database
 * and 12/24-hour choice, then calls onHandleIntent itself and returns START_STICKY. If no alarm is
 * pending, onHandleIntent cancels the wakeup and the notification. If the soonest alarm is already
 * past, it deletes quick alarms, recomputes the others and runs again. Otherwise it schedules
 * CheckForegroundService with every soonest id at the first alarm's time and shows or cancels the
 * notification according to the stored preference.
 */
package lantatix.tools.coolalarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class SystemAlarm extends IntentService {

	private DBHandler db;
	private Context context;
	private MyUtility myUtil;

	private Resources res;

	private ArrayList<Integer> oldAlarms;
	private int flags;

	private boolean handleOldAlarms = false;

	private boolean is24;

	public SystemAlarm() {
		super(SystemAlarm.class.getSimpleName());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = getApplicationContext();
		myUtil = new MyUtility(context);
		res = context.getResources();

		db = new DBHandler(context);

		// The detected system setting wins when it is non-null. Otherwise the stored SP_24 value
		// is used, which defaults to 12-hour.
		if ( myUtil.detect1224()!=null )
			is24 = myUtil.detect1224();
		else
			is24 = myUtil.loadSPBoolean( Constants.SP_24, Constants.DEFAULT24);


		// Runs on the calling thread before the return, so every field set above must already be
		// ready.
		onHandleIntent(intent);

		this.flags = flags;

		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// DB stuff
		ArrayList<AlarmItem> soonestAlarms = db.getSoonestAlarms();

		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Intent newIntent = new Intent(this, CheckForegroundService.class);
		// Uses the same request code and target as the scheduled alarm. Because PendingIntent
		// matching ignores extras, am.cancel removes a wakeup that was set with an id list.
		PendingIntent pendingIntent = PendingIntent.getService(this, Constants.ALARMPENDINGID, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		if ( soonestAlarms == null || soonestAlarms.size()==0 ) {
			// cancel alarmmanager and notifications
			nm.cancel(Constants.ALARMPENDINGID);
			am.cancel(pendingIntent);
		}
		else {
			// set alarmmanager and notifications

			AlarmItem curr = soonestAlarms.get(0);

			// get time
			Calendar now = Calendar.getInstance();
			// Truncates to the minute, so an alarm due at 7:00:00 checked at 7:00:30 is compared
			// with 7:00:00 and is not treated as expired.
			now.set(Calendar.SECOND, 0);					// reset seconds and milliseconds to 0
			now.set(Calendar.MILLISECOND, 0);


			// Only the first soonest alarm's date is tested, but every alarm in the list is then
			// deleted or recomputed.
			if ( curr!=null && curr.getDate().before(now) ) {		// alarm is expired
				// get all soonestalarms and recompute
				for ( int i =0; i<soonestAlarms.size(); i++ ) {
					AlarmItem alarm = soonestAlarms.get(i);
					if ( alarm!=null && alarm.isQuickAlarm() )
						db.deleteAlarm(alarm);
					else if ( alarm!=null )
						db.recomputeAlarm(alarm.getId());
				}
				// recursive call to onHandleIntent
				onHandleIntent(intent);
				return;
			}


			ArrayList<Integer> ids = new ArrayList<>();
			for ( int i = 0; i<soonestAlarms.size(); i++ ) {
				ids.add(soonestAlarms.get(i).getId());
			}
			newIntent.putIntegerArrayListExtra(Constants.ALARMIDS, ids);
			// FLAG_CANCEL_CURRENT replaces the earlier PendingIntent, so the new id list is the
			// one delivered.
			pendingIntent = PendingIntent.getService(this, Constants.ALARMPENDINGID, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// RTC_WAKEUP fires at the given wall-clock milliseconds and wakes the device if it is
			// asleep.
			am.set(AlarmManager.RTC_WAKEUP, curr.getAlarmTime(), pendingIntent);

			if ( myUtil.loadSPBoolean( Constants.SP_NOTIFICATION, Constants.DEFAULTNOTIFICATION) ) {
				// set up notifications
				Intent i = new Intent(context, SplashActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pIntent = PendingIntent.getActivity(context, Constants.ALARMPENDINGID, i, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification noti;
				noti = new Notification(R.drawable.notification, null, 0);
				// HH gives 24-hour hours; hh with a gives 12-hour hours with an AM/PM marker.
				if ( is24 ) {
					noti.setLatestEventInfo(context, res.getString(R.string.alarmringing) + " " 
							+ curr.getTitle(),
							new SimpleDateFormat("EEE, HH:mm MMM dd")
							.format(curr.getDate().getTime()) 
							+ 	getResources().getString(R.string.tv_date2), pIntent);
				}
				else {
					noti.setLatestEventInfo(context, res.getString(R.string.alarmringing) + " " 
							+ curr.getTitle(),
							new SimpleDateFormat("EEE, hh:mma MMM dd ")
							.format(curr.getDate().getTime()) 
							+ 	getResources().getString(R.string.tv_date2), pIntent);
				}
				// FLAG_ONLY_ALERT_ONCE keeps repeated notify calls for the same id from alerting
				// again.
				noti.flags |= Notification.FLAG_ONGOING_EVENT; // Setting this so it cannot be dismissed
				noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				// Reuses ALARMPENDINGID as the notification id, so each notify replaces the
				// previous notification and cancel removes it.
				nm.notify(Constants.ALARMPENDINGID, noti);
			}
			else {
				// cancel notifications
				nm.cancel(Constants.ALARMPENDINGID);
			}
		}

	}

}
