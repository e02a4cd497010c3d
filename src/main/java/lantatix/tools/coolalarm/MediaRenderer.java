/*
 * Plays an alarm's or a preview's sound and vibration as a started service, and stops both when
 * asked. Each onStartCommand either releases the player and vibrator on a true stopService extra,
 * or loads an AlarmItem from the database by alarmid or builds one from the PREVIEW extras, then
 * starts looping playback and a repeating vibration. With the crescendo preference on, playback
 * begins at a tenth of the alarm volume and cresendoRunnable, posted on a Handler, raises it step
 * by step. The runnable reads the shared mp and curr fields and does nothing once mp is null.
 */
package lantatix.tools.coolalarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class MediaRenderer extends Service {
	private MediaPlayer mp;
	private Vibrator vibrator;
	private AudioManager am;
	private AlarmItem curr;
	private Handler cresendoHandler;
	private Context context;
	private Bundle extras;
	private boolean isCresendo;
	private float volumeHelper;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = getApplicationContext();
		extras = intent.getExtras();
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		DBHandler db = new DBHandler(context);

		// The crescendo setting counts as on when the preference has never been saved.
		isCresendo = new MyUtility(context).loadSPBoolean("sp_cresendo", true);

		if (extras != null) {

			// A stopService extra set to false does nothing and starts no sound.
			if (extras.containsKey("stopService")) {
				if (extras.getBoolean("stopService")) {
					Log.e("LANTATIX", "Service stopping");

					if (mp != null) {
						mp.stop();
						mp.release();
						mp = null;
					}
					if (vibrator != null) {
						vibrator.cancel();
						vibrator = null;
					}
				}
			} else {
				// When neither key is present, curr keeps the item from an earlier start.
				if (extras.containsKey("alarmid")) {
					curr = db.getAlarm(extras.getInt("alarmid"));
				} else if (extras.containsKey("PREVIEWMUSICPATH")) {
					curr = new AlarmItem();
					curr.setVolume(extras.getInt("PREVIEWVOLUME"));
					curr.setMusicPath(extras.getString("PREVIEWMUSICPATH"));
					curr.setVibrate(extras.getBoolean("PREVIEWVIBRATE"));
					curr.setSound(extras.getBoolean("PREVIEWSOUND"));
				}

				if (curr != null && curr.isSound()) {
					// Releasing the previous player keeps a repeated start from leaving two sounds
					// playing.
					if (mp != null) {
						mp.stop();
						mp.release();
						mp = null;
					}

					// While CallReceiver.suppressed is set, one beep plays at half volume, and the
					// alarm's own volume and file are not used.
					if (CallReceiver.suppressed) {
						mp = MediaPlayer.create(context, R.raw.beeponce);
						mp.setLooping(false);
						mp.setVolume(0.5f, 0.5f);
						mp.start();

					} else {

						int newVolume = curr.getVolume();
						am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume,
								0);

						if (curr.getMusicPath() != null) {
							try {
								mp = new MediaPlayer();
								mp.setDataSource(curr.getMusicPath());
								mp.prepare();
							} catch (Exception e) {

								// If the chosen file cannot be loaded, its player is released and
								// the bundled default sound plays.
								mp.release();
								mp = MediaPlayer.create(context,
										R.raw.simple_alarm_default);
							}
						} else {
							mp = MediaPlayer.create(context,
									R.raw.simple_alarm_default);
						}

						mp.setLooping(true);

						if (isCresendo) {
							if (cresendoHandler == null)
								cresendoHandler = new Handler();
							// The ramp starts at a tenth of the target volume but never below 1; a
							// target of 7 starts at 1 and a target of 25 starts at 2.
							am.setStreamVolume(AudioManager.STREAM_MUSIC,
									Math.max((newVolume / 10), 1), 0);
							// A ramp still pending from an earlier alarm is replaced by this one.
							cresendoHandler.removeCallbacks(cresendoRunnable);
							cresendoHandler.postDelayed(cresendoRunnable, Constants.CRESENDOINTERVAL);
						} else {
							Log.e("LANTATIX", "Cresendo not detected");
							am.setStreamVolume(AudioManager.STREAM_MUSIC,
									curr.getVolume(), 0);
						}

						mp.start();
					}
				}
				if (curr != null && curr.isVibrate()) {

					// The first value is the delay before starting, then on and off times
					// alternate; repeat index 0 loops the whole pattern until cancel is called.
					long[] pattern = { 0, 200, 200, 200, 500, 200, 200, 200 };
					vibrator = (Vibrator) this
							.getSystemService(Context.VIBRATOR_SERVICE);
					if (CallReceiver.suppressed) {
						vibrator.vibrate(200);
					} else {
						vibrator.vibrate(pattern, 0);
					}
				}
			}
		}
		// START_NOT_STICKY: the system does not recreate this service if it is killed
		// while ringing.
		return START_NOT_STICKY;
	}

	// Raises the music volume once a second until the alarm's volume is reached.
	private final Runnable cresendoRunnable = new Runnable() {
		public void run() {
			boolean shouldend = false;

			if (mp != null) {

				am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int currentVolume = am
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				// Each step raises the volume by at least one and never past the target; at volume
				// 1 with a target of 15, the next volume is the larger of (int)(1 *
				// CRESENDOFACTOR) and 2, capped at 15.
				int newVolume = currentVolume + 1;

				am.setStreamVolume(AudioManager.STREAM_MUSIC,
						Math.min(Math.max((int) (currentVolume * Constants.CRESENDOFACTOR), newVolume), curr.getVolume()), 0);

				// Reading the volume back also ends the ramp when the volume was raised elsewhere
				// to the target or beyond.
				if (am.getStreamVolume(AudioManager.STREAM_MUSIC) >= curr
						.getVolume())
					shouldend = true;

				if (!shouldend)
					cresendoHandler.postDelayed(cresendoRunnable, Constants.CRESENDOINTERVAL);
			}
		}
	};
}
