/*
 * Robolectric tests for MainActivity, the alarm list screen, for AlarmAdapter's row texts and for
 * DBHandler's date recomputation and ordering. Alarms are written straight into DBHandler with
 * seed(). start() then opens the screen through the splash's intent and keeps its controller in
 * main, which list(), row() and the pause/resume reloads use. row() forces a layout pass so the
 * ListView has child views for the current data. Tests that read started activities first drain
 * the queue with clearStarted(), so only the intents their own action started remain.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lantatix.tools.coolalarm.util.Constants;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Application app;
	private DBHandler db;
	/**
	 * Set only by start(). list(), row() and openQuickNap() need start() to have run first.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new DBHandler(app);
		// Marks the tutorial as already seen, so the splash leads to MainActivity, which start()
		// asserts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(Constants.SP_HASRUNTUTORIAL, true).commit();
	}

	/** The app's start: splash, then MainActivity with the intent the splash built. */
	private MainActivity start() throws Exception {
		// The screen is built from the splash's own intent, so any extras it adds reach
		// MainActivity as they would on a phone.
		Intent next = StartTest.nextAfterSplash();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		idle();
		return main.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Monday-first days from indexes. */
	private static boolean[] days(int... set) {
		// For example, days(0, 4) sets Monday and Friday; days() sets nothing and means a one-time
		// alarm.
		boolean[] d = new boolean[7];
		for (int i : set) d[i] = true;
		return d;
	}

	private int seed(String title, Calendar date, boolean on, boolean quick, boolean[] days) {
		// Repetition is derived from the day array: any true day makes the alarm repeating. Every
		// seeded alarm also gets a 300000 ms snooze and colour c5. The id from addAlarm is
		// returned.
		boolean rep = Arrays.toString(days).contains("true");
		return db.addAlarm(new AlarmItem(title, null, date, date, 300000, on, rep, true, true, quick,
				days, null, 0, 0, null, 0, 10, 0, app.getResources().getColor(R.color.c5), false));
	}

	private static Calendar in(long millis) {
		// Milliseconds are zeroed before the offset is added. For example, in(3600000) is now with
		// 0 ms plus one hour, so these dates can equal dates built by at() and stored dates.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		c.setTimeInMillis(c.getTimeInMillis() + millis);
		return c;
	}

	private static Calendar at(int y, int m, int d, int h, int min) {
		// The month is 0-based as in Calendar, so at(2020, 0, 1, 8, 0) is 1 January 2020 at 08:00.
		Calendar c = Calendar.getInstance();
		c.set(y, m, d, h, min, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private ListView list() {
		return (ListView) main.get().findViewById(R.id.lv_alarm);
	}

	private View row(int pos) {
		// Requests a layout of the whole drawer and idles, so the ListView rebuilds its children
		// from the adapter. getChildAt then matches list positions while the list is not scrolled.
		main.get().findViewById(R.id.dl_main).requestLayout();
		idle();
		return list().getChildAt(pos);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(View v, int id) {
		// Returns the drawable resource the icon was created from, so on and off states compare as
		// R.drawable ids.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Empties the record of started activities, so the next nextStarted() returns only what the
	 * action under test started.
	 */
	private void clearStarted() {
		while (nextStarted() != null) ;
	}

	@Test
	public void screenShowsClockRowsAndEmptyView() throws Exception {
		// sp_24 asks for 24-hour times, so the clock and rows use HH:mm until the system setting
		// below overrides it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sp_24", true).commit();
		MainActivity m = start();
		Calendar now = Calendar.getInstance();
		assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(now.getTime()),
				((TextView) m.findViewById(R.id.tv_dayofweek)).getText().toString());
		assertTrue(((TextView) m.findViewById(R.id.tv_time)).getText().toString().matches("\\d\\d:\\d\\d"));
		assertEquals("\n" + new SimpleDateFormat("MMMM dd", Locale.getDefault()).format(now.getTime()) + " ",
				((TextView) m.findViewById(R.id.tv_date)).getText().toString());
		// no alarm: the empty view instead of the list
		View empty = m.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		assertEquals("No alarms yet. Tap ", text(empty, R.id.tv_empty));
		assertEquals(" to add one.", text(empty, R.id.tv_empty2));

		// 2 h 30 min 30 s ahead. The extra 30 s keeps the time left above 2 h 30 min while the
		// test runs, so the row reads "2 h 30 min" and not "2 h 29 min".
		Calendar work = in(2 * 3600000L + 30 * 60000L + 30000L);
		seed("Work", work, true, false, days(0, 1, 2, 3, 4));
		seed("Off", in(3 * 86400000L), false, false, days());
		// Pausing and resuming reloads the list from the database, replacing the empty view with
		// the two seeded rows.
		main.pause().resume();
		idle();
		assertEquals(View.GONE, empty.getVisibility());
		View r = row(0);
		assertEquals("Work", text(r, R.id.tv_title));
		assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(work.getTime()), text(r, R.id.tv_time));
		assertEquals("Weekdays", text(r, R.id.tv_repeat));
		assertEquals("Rings in 2 h 30 min", text(r, R.id.tv_timeleft));
		assertEquals(R.drawable.alarm_on, icon(r, R.id.iv_activated));
		r = row(1);
		assertEquals("Once", text(r, R.id.tv_repeat));
		assertEquals(View.INVISIBLE, r.findViewById(R.id.tv_timeleft).getVisibility());
		assertEquals(R.drawable.alarm_off, icon(r, R.id.iv_activated));

		// the phone's own 12/24 setting wins over sp_24
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
		main.pause().resume();
		idle();
		assertTrue(((TextView) m.findViewById(R.id.tv_time)).getText().toString().matches("\\d\\d:\\d\\d\\D+"));
		assertEquals(new SimpleDateFormat("hh:mma", Locale.getDefault()).format(work.getTime()), text(row(0), R.id.tv_time));
	}

	@Test
	public void onOffIconTogglesAndSchedulesPassedAlarms() throws Exception {
		// A one-time alarm in 2020 that is off. Turning it on moves it to tomorrow at its own
		// time, 00:00, and starts SystemAlarm. The services started by start() are drained first.
		int id = seed("Once", at(2020, Calendar.JANUARY, 1, 0, 0), false, false, days());
		start();
		while (shadowOf(app).getNextStartedService() != null) ;
		row(0).findViewById(R.id.iv_activated).performClick();
		AlarmItem a = db.getAlarm(id);
		assertTrue(a.isActivated());
		Calendar tomorrow = in(86400000L);
		assertEquals(at(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 0, 0), a.getDate());
		assertEquals(R.drawable.alarm_on, icon(row(0), R.id.iv_activated));
		assertEquals(SystemAlarm.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		row(0).findViewById(R.id.iv_activated).performClick();
		assertFalse(db.getAlarm(id).isActivated());
		assertEquals(R.drawable.alarm_off, icon(row(0), R.id.iv_activated));

		// a repeating alarm (Wednesday and Sunday 17:30) off for two weeks shows its next chosen day
		Calendar next = Calendar.getInstance();
		// Builds the expected date by walking forward a day at a time from today 17:30 until the
		// date is after now and falls on Wednesday or Sunday, the chosen days 2 and 6.
		next = at(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DATE), 17, 30);
		Calendar old = (Calendar) next.clone();
		old.add(Calendar.DATE, -14);
		id = seed("Piano practice", old, false, false, days(2, 6));
		main.pause().resume();
		// The two rows may come in either order, so the piano row's position is looked up by its
		// title.
		int pos = text(row(0), R.id.tv_title).equals("Piano practice") ? 0 : 1;
		row(pos).findViewById(R.id.iv_activated).performClick();
		while (!next.after(Calendar.getInstance()) || (next.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY
				&& next.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY))
			next.add(Calendar.DATE, 1);
		assertEquals(next, db.getAlarm(id).getDate());
		assertEquals(next, ((AlarmItem) list().getAdapter().getItem(pos)).getDate());
		// The row's time left is worked out from the new date, not the old one two weeks back.
		assertFalse(text(row(pos), R.id.tv_timeleft).contains("less than a minute"));
	}

	private AlertDialog longPress(int pos) {
		ListView lv = list();
		// Calls the long-click listener directly with the row's view, then returns the alert
		// dialog the listener showed.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(pos), pos, pos);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longPressModifiesDeletesAndSkipsOnce() throws Exception {
		// Daily is one hour ahead and Once is two hours ahead, so Daily is row 0 and Once is row
		// 1.
		Calendar daily = in(3600000L);
		int dailyId = seed("Daily", daily, true, false, days(0, 1, 2, 3, 4, 5, 6));
		int onceId = seed("Once", in(2 * 3600000L), true, false, days());
		start();
		clearStarted();

		AlertDialog d = longPress(1);
		assertEquals("[Modify, Delete]", Arrays.toString(shadowOf(d).getItems()));
		shadowOf(d).clickOnItem(0);
		Intent modify = nextStarted();
		assertEquals(AddAlarmActivity.class.getName(), modify.getComponent().getClassName());
		assertEquals(onceId, modify.getIntExtra("alarmid", -1));

		d = longPress(0);
		// Only a repeating alarm adds "Skip once", which moves its date on by one day.
		assertEquals("[Modify, Delete, Skip once]", Arrays.toString(shadowOf(d).getItems()));
		shadowOf(d).clickOnItem(2);
		daily.add(Calendar.DATE, 1);
		assertEquals(daily, db.getAlarm(dailyId).getDate());

		// Deletes Once, which has moved to row 0 after the skip. It is removed from the database
		// and from the list adapter.
		shadowOf(longPress(0)).clickOnItem(1);
		assertNull(db.getAlarm(onceId));
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Daily", text(row(0), R.id.tv_title));
	}

	@Test
	public void tappingARowOpensTheEditorForIt() throws Exception {
		int id = seed("Work", in(3600000L), true, false, days(0));
		start();
		clearStarted();
		// A plain tap on a normal alarm opens the editor with that alarm's id.
		list().performItemClick(row(0), 0, 0);
		Intent i = nextStarted();
		assertEquals(AddAlarmActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("alarmid", -1));
	}

	private Dialog openQuickNap() {
		// iv_lighting opens the quick nap dialog; the idle lets it show before it is fetched.
		main.get().findViewById(R.id.iv_lighting).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void quickNapFixedCustomAndChanged() throws Exception {
		MainActivity m = start();
		int c1 = m.getResources().getColor(R.color.c1), c2 = m.getResources().getColor(R.color.c2);
		Dialog d = openQuickNap();
		// Timed before the click, so the nap's due time is between 29 min and 30 min plus 1 s
		// after it.
		long before = Calendar.getInstance().getTimeInMillis();
		d.findViewById(R.id.iv_30).performClick();
		assertFalse(d.isShowing());
		List<AlarmItem> all = db.getAllAlarms();
		assertEquals(1, all.size());
		AlarmItem nap = all.get(0);
		assertEquals("Quick nap 30 min", nap.getTitle());
		assertTrue(nap.isQuickAlarm() && nap.isActivated());
		long due = nap.getDate().getTimeInMillis() - before;
		assertTrue(due > 29 * 60000L && due <= 30 * 60000L + 1000L);
		// Successive new alarms get c1, then c2, which the custom nap checks next.
		assertEquals(c1, nap.getBackgroundColor());

		// custom minutes: an empty field is refused
		d = openQuickNap();
		d.findViewById(R.id.iv_custom).performClick();
		Dialog d2 = ShadowDialog.getLatestDialog();
		d2.findViewById(R.id.yes2).performClick();
		assertEquals("Enter the minutes first", ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getAllAlarms().size());
		assertTrue(d2.isShowing());
		((EditText) d2.findViewById(R.id.et_quicknap2)).setText("45");
		d2.findViewById(R.id.yes2).performClick();
		assertFalse(d2.isShowing() || d.isShowing());
		all = db.getAllAlarms();
		assertEquals("Quick nap 45 min", all.get(1).getTitle());
		assertEquals(c2, all.get(1).getBackgroundColor());

		// tapping the 45 min nap's row changes its length and keeps its colour
		assertEquals("Quick nap 45 min", text(row(1), R.id.tv_title));
		// Tapping a quick nap row opens the quick nap dialog, not the editor. Choosing 90 min
		// renames that alarm and keeps its colour, still with two alarms in total.
		list().performItemClick(row(1), 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_90).performClick();
		AlarmItem changed = db.getAlarm(all.get(1).getId());
		assertEquals("Quick nap 90 min", changed.getTitle());
		assertEquals(c2, changed.getBackgroundColor());
		assertEquals(2, db.getAllAlarms().size());
		assertEquals("Quick nap 90 min", text(row(1), R.id.tv_title));
	}

	private static Intent setAlarm(Calendar c, String message) {
		// The ACTION_SET_ALARM intent another app would send: hour, minute and message taken from
		// the given Calendar.
		return new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, c.get(Calendar.HOUR_OF_DAY))
				.putExtra(AlarmClock.EXTRA_MINUTES, c.get(Calendar.MINUTE)).putExtra(AlarmClock.EXTRA_MESSAGE, message);
	}

	@Test
	public void setAlarmFromAnotherApp() throws Exception {
		// a minute ago: the alarm is for the next time that hour and minute come
		Calendar wanted = in(-60000L);
		Intent i = setAlarm(wanted, "Take the pills after lunch").putExtra(AlarmClock.EXTRA_SKIP_UI, true);
		// The manifest routes ACTION_SET_ALARM to MainActivity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).create();
		// With EXTRA_SKIP_UI the activity stores the alarm, shows a toast and finishes during
		// create.
		assertTrue(c.get().isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for "));
		AlarmItem a = db.getAllAlarms().get(0);
		// A 26-character message becomes its first 16 characters plus "...". The 19-character
		// message below is kept whole.
		assertEquals("Take the pills a...", a.getTitle());
		assertTrue(a.isActivated() && !a.isQuickAlarm() && !a.isRepeated());
		long due = a.getDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
		assertTrue(due > 0 && due < 86400000L);
		assertEquals(wanted.get(Calendar.MINUTE), a.getDate().get(Calendar.MINUTE));

		// while the app runs: the row shows at once, a 19 character message stays whole
		start();
		// A second request while the screen runs. Its alarm is one hour ahead, sooner than the
		// first one almost a day away, so it appears at position 0.
		main.newIntent(setAlarm(in(3600000L), "Nineteen characters"));
		idle();
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Nineteen characters", ((AlarmItem) list().getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void drawerEntriesStartTheirScreens() throws Exception {
		MainActivity m = start();
		clearStarted();
		ListView menu = (ListView) m.findViewById(R.id.lv_menu);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			names.add(text(menu.getAdapter().getView(i, null, menu), R.id.tv_menuDescription));
		}
		// The drawer lists seven entries. Entries 0 to 5 are clicked below; Exit is not.
		assertEquals(Arrays.asList("Settings", "Tutorial", "Share", "Rate", "About us", "FAQ", "Exit"), names);
		assertTrue(((ImageView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.iv_menuIcon)).getDrawable() != null);

		// null marks the two entries that start no screen of this app: Share (2) opens a chooser
		// around ACTION_SEND, and Rate (3) opens the market link.
		Class<?>[] screens = { SettingsActivity.class, MyTutorial.class, null, null, AboutUs.class, FAQ.class };
		for (int p = 0; p < screens.length; p++) {
			// Opens the drawer before each entry is clicked.
			m.findViewById(R.id.iv_settings).performClick();
			menu.performItemClick(null, p, p);
			Intent i = nextStarted();
			if (screens[p] != null) {
				assertEquals(screens[p].getName(), i.getComponent().getClassName());
			} else if (p == 2) {
				assertEquals(Intent.ACTION_CHOOSER, i.getAction());
				Intent share = i.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, share.getAction());
				assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=lantatix.tools.coolalarm"));
			} else {
				assertEquals("market://details?id=lantatix.tools.coolalarm", i.getDataString());
			}
		}
	}

	/** The drawer slides on the frames the screen draws; Robolectric draws none, so step them here. */
	private static void frames(View drawer) {
		// 60 frames of 16 ms is about one second of scrolling, enough for the drawer to finish
		// opening or closing.
		for (int i = 0; i < 60; i++) {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
		}
	}

	@Test
	public void menuKeyTogglesDrawerAndBackAsksToQuit() throws Exception {
		MainActivity m = start();
		android.support.v4.widget.DrawerLayout dl = (android.support.v4.widget.DrawerLayout) m.findViewById(R.id.dl_main);
		View menu = m.findViewById(R.id.lv_menu);
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// The menu key is consumed and opens the drawer.
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_MENU, key));
		frames(dl);
		assertTrue(dl.isDrawerOpen(menu));
		// back with the drawer open closes it
		m.onBackPressed();
		frames(dl);
		assertFalse(dl.isDrawerOpen(menu));
		assertNull(ShadowDialog.getLatestDialog());

		// With the drawer closed, back shows a quit dialog instead of finishing. Its "no" button
		// dismisses the dialog and leaves the activity running.
		m.onBackPressed();
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit.isShowing());
		quit.findViewById(R.id.no).performClick();
		assertFalse(quit.isShowing());
		assertFalse(m.isFinishing());
	}

	@Test
	public void adapterTimeLeftAndRepeatText() {
		long min = 60000L, hour = 60 * min, day = 24 * hour;
		// Time left, traced: 400 days gives "more than a year"; 10 days gives 10 / 7 = 1 week; 3
		// days 1 h gives 3 days; 2 h 5 min 30 s gives 2 h 5 min; 30 s gives less than a minute.
		// Repeat text: all days, Monday to Friday, Saturday and Sunday, or none get names; other
		// sets list short names in Monday-first order, so days(6, 4) gives "Fri Sun ".
		Object[][] cases = {
				{ 400 * day, days(0, 1, 2, 3, 4, 5, 6), "Rings in more than a year", "Every day" },
				{ 10 * day, days(0, 1, 2, 3, 4), "Rings in 1 weeks", "Weekdays" },
				{ 3 * day + hour, days(5, 6), "Rings in 3 days", "Weekends" },
				{ 2 * hour + 5 * min + 30000L, days(), "Rings in 2 h 5 min", "Once" },
				{ 5 * min + 30000L, days(0, 2), "Rings in 5 min", "Mon Wed " },
				{ 30000L, days(6, 4), "Rings in less than a minute", "Fri Sun " } };
		List<AlarmItem> items = new ArrayList<AlarmItem>();
		for (Object[] c : cases) {
			Calendar d = in((Long) c[0]);
			items.add(new AlarmItem("", null, d, d, 0, true, false, true, true, false, (boolean[]) c[1], null, 0, 0, null, 0, 10, 0, 0, false));
		}
		// snoozed: the date differs from the original date
		items.add(new AlarmItem("", null, in(10 * min + 30000L), in(-min), 0, true, false, true, true, false, days(), null, 0, 0, null, 0, 10, 0, 0, false));
		// Adapter rows are built directly, without the activity.
		AlarmAdapter adapter = new AlarmAdapter(app, R.layout.alarmlayout, items);
		FrameLayout parent = new FrameLayout(app);
		for (int i = 0; i < cases.length; i++) {
			View v = adapter.getView(i, null, parent);
			assertEquals(cases[i][2], text(v, R.id.tv_timeleft));
			assertEquals(cases[i][3], text(v, R.id.tv_repeat));
		}
		View snoozed = adapter.getView(cases.length, null, parent);
		// When the date differs from the original date the row reads as snoozing, with the minutes
		// to the date (10 min 30 s gives 10 min), and the on/off icon is hidden.
		assertEquals("Snoozing, 10 min", text(snoozed, R.id.tv_timeleft));
		assertEquals(View.GONE, snoozed.findViewById(R.id.iv_activated).getVisibility());
	}

	/** The first 08:00 on this weekday after now. */
	private static Calendar nextAtEight(int dayOfWeek) {
		Calendar now = Calendar.getInstance();
		Calendar c = at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 8, 0);
		while (!c.after(now) || c.get(Calendar.DAY_OF_WEEK) != dayOfWeek) c.add(Calendar.DATE, 1);
		return c;
	}

	@Test
	public void recomputeMovesPassedAlarmsToTheirNextDay() {
		// years in the past: each moves to its next chosen day after now
		int fri = seed("Fri", at(2020, 0, 1, 8, 0), true, false, days(4));
		int mon = seed("Mon", at(2020, 0, 1, 8, 0), true, false, days(0));
		int wed = seed("Wed", at(2020, 0, 1, 8, 0), true, false, days(2));
		int once = seed("Once", at(2020, 0, 1, 0, 0), true, false, days());
		Calendar later = in(86400000L);
		int future = seed("Future", later, true, false, days());
		for (int id : new int[] { fri, mon, wed, once, future }) db.recomputeAlarm(id);
		assertEquals(nextAtEight(Calendar.FRIDAY), db.getAlarm(fri).getDate());
		assertEquals(nextAtEight(Calendar.MONDAY), db.getAlarm(mon).getDate());
		assertEquals(nextAtEight(Calendar.WEDNESDAY), db.getAlarm(wed).getDate());
		assertTrue(db.getAlarm(wed).isActivated());
		Calendar tomorrow = in(86400000L);
		// The passed one-time alarm moves to tomorrow 00:00, its original date is set to match,
		// and it is turned off. The future alarm keeps its date.
		assertEquals(at(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 0, 0), db.getAlarm(once).getDate());
		assertEquals(db.getAlarm(once).getDate(), db.getAlarm(once).getOriginalDate());
		assertFalse(db.getAlarm(once).isActivated());
		assertEquals(later, db.getAlarm(future).getDate());
	}

	@Test
	public void forceRecomputeSearchesTheNextWeekdayEvenForAFutureAlarm() {
		// 2 January 2030 is a Wednesday
		int mon = seed("Mon", at(2030, 0, 2, 7, 30), true, false, days(0));
		int wed = seed("Wed", at(2030, 0, 2, 7, 30), true, false, days(2, 6));
		int nap = seed("Nap", at(2030, 0, 2, 7, 30), true, true, days());
		for (int id : new int[] { mon, wed, nap }) db.forceRecomputeAlarm(id);
		assertEquals(at(2030, 0, 7, 7, 30), db.getAlarm(mon).getDate());
		assertEquals(at(2030, 0, 6, 7, 30), db.getAlarm(wed).getDate());
		assertEquals(at(2030, 0, 2, 7, 30), db.getAlarm(nap).getDate());
	}

	@Test
	public void tiedAlarmsKeepTheirLastModifiedOrderThroughTheDatabase() {
		Calendar c = at(2030, 0, 2, 7, 30);
		boolean[] none = days();
		// The two last-modified values are 2147483647 and 2147483648, on either side of the 32-bit
		// signed limit, and both alarms have the same date.
		for (long modified : new long[] { 0x7fffffffL, 0x80000000L }) {
			db.addAlarm(new AlarmItem("t" + modified, null, c, c, 0, true, false, true, true, false,
					none, null, 0, 0, null, 0, 10, modified, 0, false));
		}
		for (AlarmItem a : db.getAllAlarms()) db.updateAlarm(a);
		// After both rows are rewritten through updateAlarm, the alarm with the larger value,
		// 2147483648, still comes first among the soonest alarms.
		assertEquals("t" + 0x80000000L, db.getSoonestAlarms().get(0).getTitle());
	}
}
