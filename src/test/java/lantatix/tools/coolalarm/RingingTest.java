/*
 * Robolectric tests for scheduling and ringing: SystemAlarm schedules the soonest alarms,
 * CheckForegroundService opens the ring screen AlarmReceiver, MediaRenderer plays the sound, and
 * AlarmReceiver2 shows notes after a disarm or a boot. Alarms go straight into the database
 * through add, timed from now, which is taken once per test instance. Service starts are only
 * recorded by Robolectric, so tests pull the intents from the application shadow and run them by
 * hand. The static CallReceiver.suppressed flag and the default shared preferences are state
 * shared with the app.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * JUnit builds a new instance for each test, so every test times its alarms from its own
	 * start.
	 */
	private final Calendar now = Calendar.getInstance();
	private DBHandler db;

	@Before
	public void setUp() {
		db = new DBHandler(app);
		// The flag is static and would otherwise carry one test's call state into the next.
		CallReceiver.suppressed = false;
		// The host's part: the media sources the app may play.
		for (String s : new String[] {raw(R.raw.beeponce), raw(R.raw.simple_alarm_default), "res/raw/beeponce.wav"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Every player the app creates is collected, so players.get(players.size() - 1) is the
		// most recent.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
	}

	private static String raw(int id) {
		// The android.resource form with package and numeric id, compared against the player's
		// data source.
		return "android.resource://lantatix.tools.coolalarm/" + id;
	}

	/** Stores an activated alarm due the given minutes from the test's start (seconds cleared) and returns its id. */
	private int add(String title, String notes, int minutes, long snooze, boolean repeat, boolean quick, String picPath) {
		// Cloned so now stays fixed; clearing seconds puts an alarm due in 0 minutes at the start
		// of the current minute, already due.
		Calendar c = (Calendar) now.clone();
		c.add(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		boolean[] days = new boolean[7];
		// Repeat sets all seven days, otherwise none.
		Arrays.fill(days, repeat);
		return db.addAlarm(new AlarmItem(title, notes, c, c, snooze, true, repeat, true, true, quick, days,
				null, 0, 0, picPath, 0, 10, 0, 0xFF1E6FB0, false));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the ring screen with the intent CheckForegroundService builds for these alarms. */
	private ActivityController<AlarmReceiver> ring(Integer... ids) {
		Intent i = new Intent(app, AlarmReceiver.class)
				.putIntegerArrayListExtra("alarmids", new ArrayList<>(Arrays.asList(ids))).putExtra("killNow", true);
		// idle lets the ring screen's posted work run, including its requests to start services.
		ActivityController<AlarmReceiver> c = Robolectric.buildActivity(AlarmReceiver.class, i).setup();
		idle();
		return c;
	}

	/** Runs the next MediaRenderer start the app asked for, on a new service or on the given one. */
	private ServiceController<MediaRenderer> media(ServiceController<MediaRenderer> service) {
		Intent i;
		while (!(i = shadowOf(app).getNextStartedService()).getComponent().getClassName().endsWith("MediaRenderer")) ;
		// withIntent reuses the same service, so a later command, such as the stop after a disarm,
		// reaches the player the first one created.
		service = service == null ? Robolectric.buildService(MediaRenderer.class, i).create() : service.withIntent(i);
		return service.startCommand(0, 1);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private boolean pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Title and notes of each shown box on the notes screen. */
	private static List<String> boxes(AlarmReceiver2 screen) {
		RelativeLayout rl = screen.findViewById(R.id.rl_alarm);
		// Only visible children count, each as "title/notes".
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rl.getChildCount(); i++)
			if (rl.getChildAt(i).getVisibility() == View.VISIBLE)
				out.add(text(rl.getChildAt(i), 10) + "/" + text(rl.getChildAt(i), 11));
		return out;
	}

	private static String hhmm(Calendar c) {
		// 12-hour time with AM/PM, the format tv_top3 is expected to use.
		return new SimpleDateFormat("hh:mma").format(c.getTime());
	}

	@Test
	public void schedulesTheSoonestAlarmsWithTheOngoingNotificationAndCancelsWhenNoneIsOn() {
		// Work and Gym are both due in 30 minutes, Later in 90, so only the first two make up the
		// soonest group.
		int a = add("Work", null, 30, 0, false, false, null), b = add("Gym", null, 30, 0, false, false, null);
		add("Later", null, 90, 0, false, false, null);
		Robolectric.buildService(SystemAlarm.class).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, next.type);
		// The single wakeup fires at the soonest time and its intent carries every id due then.
		assertEquals(db.getAlarm(a).getAlarmTime(), next.triggerAtTime);
		Intent fired = shadowOf(next.operation).getSavedIntent();
		assertEquals(CheckForegroundService.class.getName(), fired.getComponent().getClassName());
		assertEquals(2, fired.getIntegerArrayListExtra("alarmids").size());
		assertTrue(fired.getIntegerArrayListExtra("alarmids").containsAll(Arrays.asList(a, b)));
		Notification n = notification(1);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(app.getString(R.string.alarmringing)));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sp_notification", false).commit();
		Robolectric.buildService(SystemAlarm.class).create().startCommand(0, 1);
		assertNull(notification(1));
		// A second run leaves one scheduled alarm, not two.
		assertEquals(1, alarms().getScheduledAlarms().size());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sp_notification", true).commit();
		// With the notification pref on again but no alarms, both the schedule and notification 1
		// must go.
		db.deleteAllAlarms();
		Robolectric.buildService(SystemAlarm.class).create().startCommand(0, 1);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(notification(1));
	}

	@Test
	public void expiredSoonestAlarmsAreDeletedIfQuickElseRecomputedBeforeScheduling() {
		// Both are 10 minutes overdue: the quick one must be deleted and the repeating one moved
		// ahead, leaving Soon as the only one scheduled.
		int quick = add("Nap", null, -10, 0, false, true, null), daily = add("Daily", null, -10, 0, true, false, null);
		int future = add("Soon", null, 60, 0, false, false, null);
		Robolectric.buildService(SystemAlarm.class).create().startCommand(0, 1);
		assertNull(db.getAlarm(quick));
		assertTrue(db.getAlarm(daily).getDate().after(Calendar.getInstance()));
		assertTrue(db.getAlarm(daily).isActivated());
		Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Arrays.asList(future), fired.getIntegerArrayListExtra("alarmids"));
	}

	@Test
	public void scheduledAlarmRingsWithTitleClockPhotoNotificationAndItsSound() throws Exception {
		// Two alarms due in the same minute, so the ring screen must name the other as "and 1 more
		// alarms".
		int a = add("Wake up", null, 1, 0, false, false, "res/drawable/yes.png");
		add("Other", null, 1, 0, false, false, null);
		AlarmItem item = db.getAlarm(a);
		item.setMusicPath("res/raw/beeponce.wav");
		item.setLastModified(99);
		db.updateAlarm(item);
		Robolectric.buildService(SystemAlarm.class).create().startCommand(0, 1);
		// Sending the scheduled PendingIntent starts CheckForegroundService, whose onHandleIntent
		// is then run by hand.
		alarms().getNextScheduledAlarm().operation.send();
		idle();
		Intent check = shadowOf(app).getNextStartedService();
		Robolectric.buildService(CheckForegroundService.class, check).create().get().onHandleIntent(check);
		Intent screen = null;
		// Polls up to 100 × 20 ms, about 2 s of real time, idling the looper each round, until the
		// ring screen's start is recorded.
		for (int i = 0; i < 100 && screen == null; i++) {
			Thread.sleep(20);
			idle();
			screen = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(AlarmReceiver.class.getName(), screen.getComponent().getClassName());
		AlarmReceiver ar = Robolectric.buildActivity(AlarmReceiver.class, screen).setup().get();
		// 500 ms of looper time for posted screen updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals("Wake up", text(ar, R.id.tv_top));
		assertTrue(text(ar, R.id.tv_top2).matches("\\d\\d:\\d\\d(AM|PM)"));
		assertEquals("and 1 more alarms", text(ar, R.id.tv_topmultiple));
		assertEquals(app.getString(R.string.notificationalarmgoneoff),
				notification(12).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(pref("sp_isringing"));
		Bitmap photo = ((BitmapDrawable) ((ImageView) ar.findViewById(R.id.iv_background)).getDrawable()).getBitmap();
		assertEquals(photo.getWidth(), photo.getHeight()); // the square photo, not the tall default

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		media(null);
		MediaPlayer mp = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("res/raw/beeponce.wav"), shadowOf(mp).getDataSource());
		assertTrue(mp.isPlaying() && mp.isLooping());
		// The volume starts at 1 and after 15 s of looper time reaches 10.
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC)); // crescendo starts low
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertArrayEquals(new long[] {0, 200, 200, 200, 500, 200, 200, 200},
				shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void twoAlarmIntentsInQuickSuccessionEachOpenTheRingScreenWithTheirOwnAlarms() throws Exception {
		// Two separate intents, one alarm each; containsAll ignores the order the screens open in.
		int a = add("First", null, 0, 0, false, false, null), b = add("Second", null, 0, 0, false, false, null);
		CheckForegroundService check = Robolectric.buildService(CheckForegroundService.class).create().get();
		for (int id : new int[] {a, b})
			check.onHandleIntent(new Intent(app, CheckForegroundService.class)
					.putIntegerArrayListExtra("alarmids", new ArrayList<>(Arrays.asList(id))));
		List<List<Integer>> opened = new ArrayList<>();
		for (int i = 0; i < 100 && opened.size() < 2; i++) {
			Thread.sleep(20);
			idle();
			Intent screen = shadowOf(app).getNextStartedActivity();
			if (screen != null) opened.add(screen.getIntegerArrayListExtra("alarmids"));
		}
		assertTrue(opened.containsAll(Arrays.asList(Arrays.asList(a), Arrays.asList(b))));
	}

	@Test
	public void snoozeMovesAlarmsWithASnoozeTimeAndDisarmsTheOthers() {
		// 5 × 60000 ms is a five-minute snooze; Daily has no snooze time and Nap is quick.
		int a = add("Snoozy", null, 0, 5 * 60000, false, false, null), daily = add("Daily", null, 0, 0, true, false, null);
		int quick = add("Nap", null, 0, 0, false, true, null);
		ActivityController<AlarmReceiver> c = ring(a, daily, quick);
		AlarmReceiver ar = c.get();
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.MINUTE, 5);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		ar.findViewById(R.id.iv_background).performClick();

		AlarmItem snoozed = db.getAlarm(a);
		// A 60000 ms delta allows for the minute changing between expected and the click.
		assertEquals(expected.getTimeInMillis(), snoozed.getDate().getTimeInMillis(), 60000);
		assertTrue(snoozed.isActivated() && !snoozed.isReqHandling());
		assertTrue(db.getAlarm(daily).getDate().after(Calendar.getInstance()) && db.getAlarm(daily).isActivated());
		assertFalse(db.getAlarm(daily).isReqHandling());
		assertNull(db.getAlarm(quick));
		// The disarm toast names the repeating alarm without a snooze time.
		assertEquals("One of your alarms (Daily) cannot be snoozed and has been disarmed", ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.snoozeTxt1) + " " + hhmm(snoozed.getDate()), text(ar, R.id.tv_top3));
		assertEquals(View.INVISIBLE, ar.findViewById(R.id.tv_top4).getVisibility());
		assertFalse(pref("sp_isringing"));
		// The screen goes off and on again: the snooze stands.
		c.pause().resume();
		assertTrue(db.getAlarm(a).isActivated());
		assertEquals(snoozed.getDate(), db.getAlarm(a).getDate());
		assertFalse(pref("sp_isringing"));
	}

	@Test
	public void ringScreenReusedForANewAlarmRingsItAndItsNotificationOpensIt() {
		int a = add("First", null, 0, 0, false, false, null), b = add("Second", null, 0, 0, false, false, null);
		ActivityController<AlarmReceiver> c = ring(a);
		// Pausing and draining the recorded starts means the loop below only sees what the new
		// intent causes.
		c.pause();
		while (shadowOf(app).getNextStartedService() != null);
		c.newIntent(new Intent(app, AlarmReceiver.class).putIntegerArrayListExtra("alarmids", new ArrayList<>(Arrays.asList(b))));
		c.resume();
		Intent i, sound = null;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().endsWith("MediaRenderer")) sound = i;
		// The last MediaRenderer start must be for the new alarm, and the ring notification must
		// reopen it.
		assertEquals(b, sound.getIntExtra("alarmid", 0));
		assertEquals(Arrays.asList(b), shadowOf(notification(12).contentIntent).getSavedIntent().getIntegerArrayListExtra("alarmids"));
	}

	@Test
	public void notesScreenOpenedWithoutAlarmsClosesToTheMainScreen() {
		AlarmReceiver2 notes = Robolectric.buildActivity(AlarmReceiver2.class).setup().get();
		// The faked task, two deep with the notes screen on top, is what closing checks before
		// going to the main screen.
		shadowOf(notes).setIsTaskRoot(false);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = 2;
		task.topActivity = new ComponentName(app, AlarmReceiver2.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		View close = notes.findViewById(R.id.iv_close);
		// Close reacts to touch events, so a down and an up are dispatched rather than a click.
		close.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		close.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alarmWithoutASnoozeTimeCannotBeSnoozed() {
		AlarmReceiver ar = ring(add("Once", null, 0, 0, false, false, null)).get();
		// No click listener means tapping the background cannot snooze.
		assertFalse(ar.findViewById(R.id.iv_background).hasOnClickListeners());
		assertEquals(View.INVISIBLE, ar.findViewById(R.id.tv_top4).getVisibility());
	}

	@Test
	public void disarmOfAQuickAlarmDeletesItAndOpensTheMainScreen() {
		int quick = add("Nap", null, 0, 0, false, true, null);
		ring(quick).get().findViewById(R.id.rl_turnoffalarm).performClick();
		assertNull(db.getAlarm(quick));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(pref("sp_isringing"));
	}

	@Test
	public void disarmOfARepeatingAlarmStopsTheSoundKeepsItForTheNextDayAndShowsTheNotes() {
		int daily = add("Daily", "Take the keys", 0, 0, true, false, null), once = add("Once", null, 0, 0, false, false, null);
		AlarmReceiver ar = ring(daily, once).get();
		ServiceController<MediaRenderer> sound = media(null);
		MediaPlayer mp = players.get(players.size() - 1);
		ar.findViewById(R.id.rl_turnoffalarm).performClick();
		// Delivers the stop command to the same service, so the first player must stop.
		media(sound);
		assertFalse(mp.isPlaying());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertNull(notification(12));

		AlarmItem next = db.getAlarm(daily);
		assertTrue(next.isActivated() && next.getDate().after(Calendar.getInstance()));
		// The moved date also becomes the original date for the next day.
		assertEquals(next.getDate(), next.getOriginalDate());
		assertFalse(db.getAlarm(once).isActivated());
		Intent notes = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmReceiver2.class.getName(), notes.getComponent().getClassName());
		AlarmReceiver2 ar2 = Robolectric.buildActivity(AlarmReceiver2.class, notes).setup().get();
		// Boxes appear in ring order, and an alarm without notes shows the nonotes text.
		assertEquals(Arrays.asList("Daily/Take the keys", "Once/" + app.getString(R.string.nonotes)), boxes(ar2));
		assertFalse(db.getAlarm(daily).isReqHandling() || db.getAlarm(once).isReqHandling());
	}

	@Test
	public void bootShowsTheExpiredAlarmsAndRestartsScheduling() {
		// Both are overdue at boot; both ids must reach the notes screen in order, but only Daily
		// shows a box, and Nap is deleted.
		int quick = add("Nap", null, -30, 0, false, true, null), daily = add("Daily", "Stretch", -20, 0, true, false, null);
		add("Later", null, 60, 0, false, false, null);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent notes = shadowOf(app).getNextStartedActivity();
		assertEquals(Arrays.asList(quick, daily), notes.getIntegerArrayListExtra("expired"));
		assertEquals(SystemAlarm.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ActivityController<AlarmReceiver2> c = Robolectric.buildActivity(AlarmReceiver2.class, notes).setup();
		assertEquals(Arrays.asList("Daily/Stretch"), boxes(c.get()));
		assertNull(db.getAlarm(quick));
		assertTrue(db.getAlarm(daily).getDate().after(Calendar.getInstance()));
		View close = c.get().findViewById(R.id.iv_close);
		close.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		close.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// Closing the boot notes screen goes to SplashActivity and finishes it.
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void duringACallTheAlarmBeepsOnceAtHalfVolumeAndVibratesBriefly() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		idle();
		// A second start of the app leaves one call listener, not two.
		Robolectric.buildActivity(SplashActivity.class).setup();
		idle();
		// ShadowTelephonyManager keeps listeners per flag behind a private method, reached by
		// reflection to count the call-state listeners.
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		Iterable<?> registered = (Iterable<?>) listeners.invoke(
				shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)), PhoneStateListener.LISTEN_CALL_STATE);
		int count = 0;
		for (Object listener : registered) count++;
		assertEquals(1, count);
		// Ringing sets the static flag that changes how the alarm sounds.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(CallReceiver.suppressed);
		ring(add("Work", null, 0, 0, false, false, null));
		media(null);
		MediaPlayer mp = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(raw(R.raw.beeponce)), shadowOf(mp).getDataSource());
		assertTrue(mp.isPlaying() && !mp.isLooping());
		// The single beep plays at half volume and the vibration lasts 200 ms.
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0);
		assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Going idle must clear the flag again.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(CallReceiver.suppressed);
	}

	@Test
	public void snoozedAlarmTappedInTheListOpensTheRingScreenQuietly() {
		int a = add("Snoozed", null, 0, 5 * 60000, false, false, null);
		AlarmItem item = db.getAlarm(a);
		Calendar until = item.getDate();
		// Moving the date five minutes ahead makes the alarm look snoozed in the main list.
		until.add(Calendar.MINUTE, 5);
		item.setDate(until);
		db.updateAlarm(item);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		((ListView) main.findViewById(R.id.lv_alarm)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		while (shadowOf(app).getNextStartedService() != null);
		ActivityController<AlarmReceiver> c = Robolectric.buildActivity(AlarmReceiver.class, intent).setup();
		idle();
		// No service start is recorded after the ring screen opens, so it plays no sound.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.snoozeTxt1) + " " + hhmm(until), text(c.get(), R.id.tv_top3));
		assertFalse(c.get().findViewById(R.id.iv_background).hasOnClickListeners());
		assertFalse(pref("sp_isringing"));
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		// Going back keeps the snooze: the alarm stays activated and is no longer marked for
		// handling.
		assertFalse(db.getAlarm(a).isReqHandling());
		assertTrue(db.getAlarm(a).isActivated());
	}
}
