/*
 * Robolectric tests for AddAlarmActivity, the alarm editor, opened either as a new alarm or for a
 * stored row by id. Each test drives the screen by clicking views and then running the main
 * looper. It then checks what DBHandler holds, the latest toast, and which services and activities
 * were started. The helpers below build the two launch intents, seed one stored alarm and find
 * views in the navigation and detail fragments. The count checks assume each test starts with no
 * alarms in the database.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import lantatix.tools.coolalarm.util.MyUtility;

@RunWith(RobolectricTestRunner.class)
public class AddAlarmTest {

	/**
	 * The one application that every intent, DBHandler and shadow in these tests goes through.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs everything queued on the main looper, so posted work such as dialogs, fragment switches
	 * and finish() has happened before a test asserts. Every helper that acts on the screen ends
	 * with it.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of MainActivity's + button. */
	private AddAlarmActivity openNew() {
		// The colour comes from MyUtility.assignColor. The tppopup flag makes the time picker
		// dialog appear at once, which addSavesTheFieldsAndSchedules relies on.
		Intent i = new Intent(app, AddAlarmActivity.class);
		i.putExtra("modifyalarmbkgcolor", new MyUtility(app).assignColor());
		i.putExtra("tppopup", true);
		AddAlarmActivity a = Robolectric.buildActivity(AddAlarmActivity.class, i).setup().get();
		idle();
		return a;
	}

	/** The intent of a tapped alarm row. */
	private AddAlarmActivity openRow(int id) {
		// Only the alarm id is passed, and no time picker pops up, as modifyKeepsIdColourAndNotes
		// asserts with a null latest dialog.
		Intent i = new Intent(app, AddAlarmActivity.class);
		i.putExtra("alarmid", id);
		AddAlarmActivity a = Robolectric.buildActivity(AddAlarmActivity.class, i).setup().get();
		idle();
		return a;
	}

	/**
	 * Stores one alarm three hours ahead, titled "Old", with notes "old notes" and colour
	 * 0xFF123456, and returns the id addAlarm gives it. The modify and preview tests compare
	 * against exactly these values.
	 */
	private int storedAlarm() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, 3);
		AlarmItem old = new AlarmItem("Old", "old notes", c, c, 0, true, false, true, true, false,
				new boolean[7], null, 0, 0, null, 0, 4, c.getTimeInMillis(), 0xFF123456, false);
		return new DBHandler(app).addAlarm(old);
	}

	private static View tab(AddAlarmActivity a, int id) {
		// Finds a tab button inside the navigation fragment's view; shown() below returns
		// whichever page fragment sits in frag_detail.
		return a.getSupportFragmentManager().findFragmentById(R.id.frag_navigation).getView().findViewById(id);
	}

	private static Fragment shown(AddAlarmActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.frag_detail);
	}

	private static void click(View v) {
		// Clicks, then idles, so the click's posted effects are visible to the next line.
		v.performClick();
		idle();
	}

	/**
	 * The whole add path: pick 07:30 in the popup, fill every field, confirm, then read the single
	 * stored row back.
	 */
	@Test
	public void addSavesTheFieldsAndSchedules() {
		AddAlarmActivity a = openNew();
		Dialog tp = ShadowDialog.getLatestDialog();
		assertTrue(tp.isShowing());
		TimePicker picker = (TimePicker) tp.findViewById(R.id.tp_content);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		click(tp.findViewById(R.id.iv_yes));
		assertFalse(tp.isShowing());
		assertTrue(((TextView) a.findViewById(R.id.tv_time2)).getText().toString().startsWith("07:30"));

		((EditText) a.findViewById(R.id.et_title)).setText("Wake up");
		((EditText) a.findViewById(R.id.et_notes)).setText("Bring keys");
		// Friday is index 4 in the Monday-first day array, so the stored getAlarmDay()[4] is set
		// and the date is moved onto a Friday.
		click(a.findViewById(R.id.iv_repeatfriday));
		// The third snooze choice is saved as 15 minutes, in milliseconds: 15 * 60000 = 900000.
		click(a.findViewById(R.id.iv_snooze3));
		// One click turns vibration off; the saved row shows isVibrate false.
		click(a.findViewById(R.id.iv_vibrate));
		((SeekBar) a.findViewById(R.id.sb_volume)).setProgress(7);
		// The expected colour is c1, the colour openNew passed in for this first alarm.
		int color = app.getResources().getColor(R.color.c1);
		click(a.findViewById(R.id.iv_yes));

		assertTrue(a.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
		ArrayList<AlarmItem> all = new DBHandler(app).getAllAlarms();
		assertEquals(1, all.size());
		AlarmItem s = all.get(0);
		assertEquals("Wake up", s.getTitle());
		assertEquals("Bring keys", s.getNotes());
		assertEquals(7, s.getDate().get(Calendar.HOUR_OF_DAY));
		assertEquals(30, s.getDate().get(Calendar.MINUTE));
		assertEquals(Calendar.FRIDAY, s.getDate().get(Calendar.DAY_OF_WEEK));
		assertTrue(s.isRepeated() && s.getAlarmDay()[4]);
		assertEquals(15 * 60000, s.getSnoozeTime());
		assertFalse(s.isVibrate());
		assertTrue(s.isSound());
		assertEquals(7, s.getVolume());
		assertEquals(color, s.getBackgroundColor());
		// Saving schedules the alarm by starting the SystemAlarm service.
		assertEquals(SystemAlarm.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Editing a stored row updates it in place: the same id, colour and notes, with only the title
	 * and sound changed.
	 */
	@Test
	public void modifyKeepsIdColourAndNotes() {
		int id = storedAlarm();
		AddAlarmActivity a = openRow(id);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("old notes", ((EditText) a.findViewById(R.id.et_notes)).getText().toString());
		((EditText) a.findViewById(R.id.et_title)).setText("New");
		click(a.findViewById(R.id.iv_sound));
		click(a.findViewById(R.id.iv_yes));

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm changed to"));
		ArrayList<AlarmItem> all = new DBHandler(app).getAllAlarms();
		assertEquals(1, all.size());
		AlarmItem s = all.get(0);
		assertEquals(id, s.getId());
		assertEquals("New", s.getTitle());
		assertEquals("old notes", s.getNotes());
		assertEquals(0xFF123456, s.getBackgroundColor());
		// Sound off saves volume 0.
		assertFalse(s.isSound());
		// Turning sound off also saves the volume as 0, not the stored volume.
		assertEquals(0, s.getVolume());
	}

	/**
	 * Dismisses the time picker with iv_no, then leaves the editor with iv_no. Nothing is stored
	 * and no scheduling service is started.
	 */
	@Test
	public void noLeavesWithoutSaving() {
		AddAlarmActivity a = openNew();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.iv_no));
		((EditText) a.findViewById(R.id.et_title)).setText("Never");
		click(a.findViewById(R.id.iv_no));
		assertTrue(a.isFinishing());
		assertEquals(0, new DBHandler(app).getCount());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Picks this picture from the gallery on the photo tab and returns the rotate dialog. */
	private static Dialog pick(AddAlarmActivity a, Uri picture) {
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "gallery.Pick";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
		click(tab(a, R.id.iv_photo));
		assertTrue(shown(a) instanceof AddAlarmPhotoFragment);
		click(shown(a).getView().findViewById(R.id.iv_photo));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
		idle();
		Dialog rotate = ShadowDialog.getLatestDialog();
		assertTrue(rotate.isShowing());
		return rotate;
	}

	/**
	 * Right, right, left is one net right turn, so 90 degrees is saved.
	 */
	@Test
	public void photoFromGalleryRotatedAndSaved() {
		AddAlarmActivity a = openNew();
		File png = new File("res/drawable/default_background.png").getAbsoluteFile();
		Dialog rotate = pick(a, Uri.fromFile(png));
		click(rotate.findViewById(R.id.iv_rotateRight));
		click(rotate.findViewById(R.id.iv_rotateRight));
		click(rotate.findViewById(R.id.iv_rotateLeft));
		click(rotate.findViewById(R.id.iv_ok));
		assertFalse(rotate.isShowing());
		// Another picture turned and then left with the back key changes nothing.
		rotate = pick(a, Uri.fromFile(new File("res/drawable/yes.png").getAbsoluteFile()));
		click(rotate.findViewById(R.id.iv_rotateRight));
		click(rotate.findViewById(R.id.iv_rotateRight));
		rotate.onBackPressed();
		idle();
		assertFalse(rotate.isShowing());
		click(a.findViewById(R.id.iv_yes));

		AlarmItem s = new DBHandler(app).getAllAlarms().get(0);
		assertEquals(png.getPath(), s.getPicPath());
		assertEquals(90, s.getPicRotation());
	}

	@Test
	public void photoFromADocumentProviderIsCopiedAndSaved() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("res/drawable/yes.png"));
		Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(png));
		AddAlarmActivity a = openNew();
		click(pick(a, document).findViewById(R.id.iv_ok));
		click(a.findViewById(R.id.iv_yes));

		String saved = new DBHandler(app).getAllAlarms().get(0).getPicPath();
		assertArrayEquals(png, Files.readAllBytes(Paths.get(saved)));
	}

	/**
	 * Preview sends the unsaved title with the stored colour to AlarmReceiver in preview mode. The
	 * receiver starts media with the 4 given in storedAlarm as PREVIEWVOLUME and no alarm id. Back
	 * stops that service, and the database keeps the old title.
	 */
	@Test
	public void previewShowsThisAlarm() {
		int id = storedAlarm();
		AddAlarmActivity a = openRow(id);
		((EditText) a.findViewById(R.id.et_title)).setText("Nap");
		click(a.findViewById(R.id.iv_preview));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmReceiver.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("ispreview", false));
		assertEquals("Nap", i.getStringExtra("_et_title"));
		assertEquals(0xFF123456, i.getIntExtra("previewBackgroundColor", 0));
		// The ring screen runs in preview mode with this alarm's title, colour and sound.
		AlarmReceiver r = Robolectric.buildActivity(AlarmReceiver.class, i).setup().get();
		idle();
		assertEquals("Nap", ((TextView) r.findViewById(R.id.tv_top)).getText().toString());
		assertEquals(0xFF123456, ((ColorDrawable) r.findViewById(R.id.rl_alarmreceiverparent).getBackground()).getColor());
		Intent media = shadowOf(app).getNextStartedService();
		assertEquals(4, media.getIntExtra("PREVIEWVOLUME", 0));
		assertFalse(media.hasExtra("alarmid"));
		r.onBackPressed();
		assertTrue(r.isFinishing());
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("stopService", false));
		// A preview saves nothing.
		assertEquals("Old", new DBHandler(app).getAlarm(id).getTitle());
	}

	/**
	 * Switching tabs replaces the frag_detail fragment, and the title typed on the general page
	 * survives the round trip through music and photo.
	 */
	@Test
	public void tabsSwitchAndKeepEdits() {
		// The music tab may load sounds: the host tells the media player about them.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AddAlarmActivity a = openNew();
		assertTrue(shown(a) instanceof AddAlarmGeneralFragment);
		((EditText) a.findViewById(R.id.et_title)).setText("Gym");
		click(tab(a, R.id.iv_music));
		assertTrue(shown(a) instanceof AddAlarmMusicFragment);
		click(tab(a, R.id.iv_photo));
		assertTrue(shown(a) instanceof AddAlarmPhotoFragment);
		click(tab(a, R.id.iv_general));
		assertTrue(shown(a) instanceof AddAlarmGeneralFragment);
		assertEquals("Gym", ((EditText) a.findViewById(R.id.et_title)).getText().toString());
	}

	@Test
	public void calculateDateRules() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone where it is now about noon, so "earlier today" and "later today" both exist.
		long day = 24 * 3600000L;
		// The zone offset is set so that local time is about noon now. Offset = 12 h minus the
		// milliseconds since midnight UTC; for example, at 15:00 UTC the offset is -3 h and local
		// time is 12:00. Then 11:00 lies earlier today and 13:00 later today.
		TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - System.currentTimeMillis() % day), "noon"));
		try {
			AddAlarmActivity a = openNew();
			// calculateDate is private, so it is called through reflection after the activity's
			// storage bundle has been filled by hand.
			Method calc = AddAlarmActivity.class.getDeclaredMethod("calculateDate");
			calc.setAccessible(true);
			// todayHelper turns the Calendar day of week into the Monday-first index used by the
			// keys array, so (today + 3) % 7 wraps past Sunday.
			int today = MyUtility.todayHelper(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			String[] keys = { "_iv_repeatmonday", "_iv_repeattuesday", "_iv_repeatwednesday",
					"_iv_repeatthursday", "_iv_repeatfriday", "_iv_repeatsaturday", "_iv_repeatsunday" };
			// { hour, selected day (or -1), other selected day (or -1), days ahead }
			int[][] cases = { { 11, -1, -1, 1 }, { 13, today, -1, 0 }, { 11, today, (today + 3) % 7, 3 } };
			// Cases, traced: 11:00 with no day chosen has passed, so the result is tomorrow (+1);
			// 13:00 with today chosen is still ahead (+0); 11:00 with today and today+3 chosen has
			// passed today, so the result is today+3 (+3).
			for (int[] k : cases) {
				Bundle b = new Bundle();
				Calendar t = Calendar.getInstance();
				t.set(Calendar.HOUR_OF_DAY, k[0]);
				t.set(Calendar.MINUTE, 0);
				t.set(Calendar.SECOND, 0);
				t.set(Calendar.MILLISECOND, 0);
				b.putLong("_tv_time", t.getTimeInMillis());
				for (int d = 0; d < 7; d++) {
					b.putBoolean(keys[d], d == k[1] || d == k[2]);
				}
				// Replaces the editor's storage with a bundle holding just the time and the seven
				// repeat flags that calculateDate reads.
				a.storage = b;
				t.add(Calendar.DAY_OF_MONTH, k[3]);
				assertEquals(t.getTimeInMillis(), ((Calendar) calc.invoke(a)).getTimeInMillis());
			}
		} finally {
			// Restores the original zone even if an assertion fails, so later tests run in the
			// normal zone.
			TimeZone.setDefault(zone);
		}
	}
}
