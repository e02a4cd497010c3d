/*
 * Decides how to open the alarm page for a set of alarms and then opens it. Each intent starts a
 * task whose background step runs a network check when weather display is on; afterwards the task
 * loads the alarms named in the "alarmids" extra or, when that list is null or empty, every
 * activated alarm that is due. If any are found it starts AlarmReceiver in a new task with the
 * original extras plus a "killNow" flag telling whether this app's process is in the foreground.
 */
package lantatix.tools.coolalarm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lantatix.tools.coolalarm.util.MyUtility;

public class CheckForegroundService extends IntentService {
	Intent received;

	public CheckForegroundService() {
		// The name given to the service's worker thread.
		super("lantatix.tools.coolalarm");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    // Kept in a field that each task copies when it is created, for its onPostExecute.
	    received = intent;
	    String[] dummy = new String[1];
	    new ForegroundCheckTask().execute(dummy);
	}
	
	private class ForegroundCheckTask extends AsyncTask<String, Void, String> {
		/**
		 * onHandleIntent returns as soon as the task is queued, so a later intent can overwrite
		 * the service field before onPostExecute; this copy pins the one this task was made for.
		 */
		private final Intent received = CheckForegroundService.this.received;

		@Override
		protected String doInBackground(String... arg0) {		
				
			MyUtility myUtil = new MyUtility(CheckForegroundService.this.getApplicationContext());
						
			if (myUtil.loadSPBoolean("sp_weathershow", false)) {
				myUtil.isNetworkAvailable();
				}
				
			return null;
			}
			
		@Override
		protected void onPostExecute(String result) { 
	
			Bundle extra = received.getExtras();
			
			DBHandler db = new DBHandler(CheckForegroundService.this.getApplicationContext());	
			MyUtility myUtil = new MyUtility(CheckForegroundService.this.getApplicationContext());	
			
			if (extra != null && extra.containsKey("alarmids")) {
				ArrayList<Integer> ids = extra.getIntegerArrayList("alarmids");
				ArrayList<AlarmItem> multipleAlarms = new ArrayList<AlarmItem>();
				
				if (ids != null && ids.size() > 0) {
					for (int i=0; i<ids.size(); i++) {
						multipleAlarms.add(db.getAlarm(ids.get(i)));
						}
					} else {
						ArrayList<AlarmItem> alarms = db.getAllAlarms();
						AlarmItem singleAlarm;
						for (int i=0, size=alarms.size(); i<size; i++) {
							singleAlarm = alarms.get(i);
							// Due means not after now: an alarm set for 07:00 checked at 07:00:05
							// is before now and is included.
							if (singleAlarm.isActivated() && (singleAlarm.getDate().equals(Calendar.getInstance()) || singleAlarm.getDate().before(Calendar.getInstance())))
								multipleAlarms.add(singleAlarm);
							}
						}
				
				if (multipleAlarms != null && multipleAlarms.size() > 0) {

					Intent ar = new Intent (CheckForegroundService.this.getApplicationContext(), AlarmReceiver.class);
					ar.putExtras(extra);
					ar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
					boolean killnow = true;
					
					@SuppressWarnings("deprecation")
					ActivityManager activityManager = (ActivityManager) CheckForegroundService.this.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

					if(appProcesses == null) 
						killnow = true;

					final String packageName = CheckForegroundService.this.getPackageName();
					if (appProcesses != null) {
						for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
							if(appProcess.processName.equals(packageName)){
								// killNow ends false only if the last entry matching this package
								// is at foreground importance; with no process list or no matching
								// entry it stays true.
								if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
									killnow = false;
									} else 
										killnow = true;
								}
							}
						}
					
					ar.putExtra("killNow", killnow);
					myUtil.savePrefs("FROMUSER", false);
					CheckForegroundService.this.startActivity(ar);
					}
				}
			}	
		
	}

}
