/*
 * On a broadcast, reads every alarm from DBHandler and gathers the ids of activated alarms whose
 * date is already before now. If any are found, it starts a background task that builds a
 * MyUtility on the stored context, then opens AlarmReceiver2 in a new task with those ids under
 * Constants.EXPIRED. Whether or not any alarm expired, it then starts the SystemAlarm service. The
 * context field is set first in onReceive, so the inner task can read it.
 */
package lantatix.tools.coolalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class RestartReceiver extends BroadcastReceiver {

    /**
     * Shared with LoadPreferencesTask; it is written at the start of each onReceive, before the
     * task is launched.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        DBHandler db = new DBHandler(context);
        ArrayList<AlarmItem> alarms = db.getAllAlarms();
        ArrayList<Integer> expired = new ArrayList<>();
        for (int i = 0; i < alarms.size(); i++) {
            AlarmItem curr = alarms.get(i);
            if (curr.isActivated()) {
                Calendar now = Calendar.getInstance();
                // The comparison is strict, so an alarm dated exactly at the current instant is
                // not counted as expired.
                if (curr.getDate().before(now)) {
                    expired.add(curr.getId());
                }
            }
        }
        if (expired != null && expired.size() > 0) {
            Log.e("LANTATIX", "Expired alarms found");
            String[] dummy = new String[1];
            new LoadPreferencesTask().execute(dummy);

            Intent expiredScreen = new Intent(context, AlarmReceiver2.class);
            // A receiver context has no activity task, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from it.
            expiredScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            expiredScreen.putIntegerArrayListExtra(Constants.EXPIRED, expired);
            context.startActivity(expiredScreen);
        }

        Log.e("LANTATIX", "Service Starting");
        Intent service = new Intent(context, SystemAlarm.class);
        service.setFlags(Intent.FLAG_FROM_BACKGROUND);
        context.startService(service);
    }

    private class LoadPreferencesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... s) {

            new MyUtility(context);

            return null;

        }

        @Override
        protected void onPostExecute(String s) {

        }

    }



}
