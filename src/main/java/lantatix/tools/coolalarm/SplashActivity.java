/*
 * Splash screen that picks and opens the app's first real screen. onCreate builds one MyUtility on
 * the application context, and every later step reuses it. Each onResume reloads the ringing flag,
 * sends a one-shot broadcast to CallReceiver and runs CallServiceTask, which calls callService on
 * a worker thread. After that call returns, nextIntentRunnable is posted 1000 ms later. It opens
 * AlarmReceiver, MyTutorial or MainActivity and then finishes the splash. onDestroy clears and
 * nulls mHandler, so a splash that has gone never opens a screen.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class SplashActivity extends Activity {

    private Context context;
    private String[] dummy;

    private MyUtility myUtil;
    private Dialog popup1;

    private Location location;

    /**
     * Read by nextIntentRunnable together with isRinging. The ringing route is taken only when
     * this id differs from Constants.NOT_ASSIGNED.
     */
    private int isRingingId;
    private boolean isRinging;

    private RelativeLayout rl_parent;

    private final long WAITTIME = 1000;
    private long startTime;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     * onDestroy sets it to null, and onPostExecute checks for that null.
     */
    private Handler mHandler = new Handler();

    private boolean checkVersionResult = true;


    private class CallServiceTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... s) {
            // onCreate normally sets myUtil already. The guard only covers the case where it is
            // still null when the task runs.
            if (myUtil == null) myUtil = new MyUtility(context);
            myUtil.callService();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The next screen opens WAITTIME (1000 ms) after callService returns, so the splash
            // stays up at least that long after the background work. A destroyed splash, whose
            // handler onDestroy dropped, opens none.
            if ( mHandler==null ) return;			
			mHandler.postDelayed(nextIntentRunnable, WAITTIME);
        }

    }
	
	private final Runnable nextIntentRunnable = new Runnable() {
		@Override
		public void run() {
			// Both must hold: the stored ringing flag and an assigned ringing id.
			if (isRinging && isRingingId != Constants.NOT_ASSIGNED) {
				Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
				DBHandler db = new DBHandler(context);
				ArrayList<Integer> ids = new ArrayList<>();
				ArrayList<AlarmItem> alarms = db.getAllAlarms();
				for (int i = 0; i < alarms.size(); i++) {
					// Collects alarms flagged as needing handling, plus quick alarms whose date
					// has passed. For example, checked at 7:01, a quick alarm for 7:00 is
					// included, but one for 7:05 is not.
					if (alarms.get(i).isReqHandling() || (alarms.get(i).isQuickAlarm() && alarms.get(i).getDate().before(Calendar.getInstance()))) {
						ids.add(alarms.get(i).getId());
					}
				}
				intent.putIntegerArrayListExtra(Constants.ALARMIDS, ids);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With CLEAR_TOP, if the target activity is already in the task, the activities
				// above it are removed instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ( !myUtil.loadSPBoolean( Constants.SP_HASRUNTUTORIAL, false ) ){	// if havn't run tutorial
				Intent intent = new Intent(getApplicationContext(), MyTutorial.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// The splash is done once the next screen opens, so back from that screen leaves the app.
			finish();
		}
	};



	@Override
    public void onLowMemory() {
        // Guarded because the system can call this before onCreate has built the helper.
        if (myUtil==null) myUtil = new MyUtility(context);
        myUtil.clearMemory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_splash);
        // The application context lives longer than this activity. DBHandler, MyUtility and the
        // CallReceiver intent are all built on it.
        context = this.getApplicationContext();
        rl_parent = (RelativeLayout)findViewById(R.id.rl_parent);
        myUtil = new MyUtility(context);

    }


	
	@Override
    protected void onResume() {
        super.onResume();
        myResume();
    }

    private void myResume() {
        // Reloaded on every resume, so a ringing state stored while the splash was in the
        // background is seen.
        isRinging = myUtil.loadSPBoolean(Constants.SP_ISRINGING, Constants.DEFAULTISRINGING);
        setupCallListener();
        // dummy is passed as the varargs array; doInBackground never reads its arguments.
        new CallServiceTask().execute(dummy);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler!=null) {
            // Passing null removes every pending post, including a queued nextIntentRunnable.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // do not inflate menu so that it doesn't show on splashscreen
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishing leads to onDestroy, which drops the queued runnable, so pressing back during
        // the wait opens no next screen.
        finish();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    // Add broadcastreceiver
    //------------------------------
    private void setupCallListener() {
        Intent pintent = new Intent(context, CallReceiver.class);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. CALLLISTENERCODE (13) is used
        // as both the request code and the result code passed to send. Any exception from send,
        // such as a cancelled intent, is swallowed.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, Constants.CALLLISTENERCODE, pintent, PendingIntent.FLAG_ONE_SHOT);
        try {
            broadcast.send(Constants.CALLLISTENERCODE);
        } catch (Exception e) {
        }
    }

}
