/*
 * Robolectric tests that drive the settings, tutorial, about and FAQ screens and check what they
 * cause: SystemAlarm's notification, the alarm count in DBHandler, started services and
 * activities, dialogs and toasts. Each test first stores an alarm through addAlarm when it needs
 * one, then clicks views by id through click. The click helper drains the main looper so that the
 * work a click posts has run before the asserts. systemAlarmNotification runs SystemAlarm again,
 * so a test can compare its output before and after a setting changes.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import lantatix.tools.coolalarm.util.Constants;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * JUnit makes a new instance for every test, so each test reads the application it runs in.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Adds an alarm for tomorrow at 15:30 and returns its id. */
	private int addAlarm() {
		// Tomorrow at 15:30:00.000 is in the future whatever the clock reads, and the notification
		// text can be matched against a fixed time.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 15);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The returned id is what crescendoOffGivesFullVolumeAtOnce passes to MediaRenderer as
		// Constants.ALARMID.
		return new DBHandler(app).addAlarm(new AlarmItem("Wake", null, c, c, 0, true, false, false, true, false,
				new boolean[7], null, 0, 0, null, 0, 10, 0, 0, false));
	}

	private Activity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Without this, handlers, dialogs and service starts posted by the click would not have
		// run when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs SystemAlarm and returns the text of its notification, or null when it posts none. */
	private String systemAlarmNotification() {
		Robolectric.buildService(SystemAlarm.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first active notification is read, so a test that posts several sees just one.
		return nm.getActiveNotifications().length == 0 ? null
				: String.valueOf(shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
	}

	@Test
	public void notificationOffPostsNoNotification() {
		addAlarm();
		// Checking that a notification exists before the toggle is what makes the null at the end
		// prove the setting's effect.
		assertTrue(systemAlarmNotification() != null);
		Activity a = settings();
		click(a, R.id.rl4);
		// The click must restart SystemAlarm for the new setting to reach the notification.
		assertEquals(SystemAlarm.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(systemAlarmNotification());
	}

	@Test
	public void clock24IsReadWhenTheSystemHasNoSetting() {
		addAlarm();
		Activity a = settings();
		click(a, R.id.rl1);
		// Each click flips the setting, so the text goes from 24-hour to 12-hour form, with no
		// space before PM.
		assertTrue(systemAlarmNotification().contains("15:30"));
		click(a, R.id.rl1);
		assertTrue(systemAlarmNotification().contains("03:30PM"));
	}

	@Test
	public void crescendoOffGivesFullVolumeAtOnce() {
		// Every data source reports 1000 ms of duration and no preparation delay, so the player
		// can prepare and start at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		int id = addAlarm();
		click(settings(), R.id.rl2);
		Robolectric.buildService(MediaRenderer.class, new Intent(app, MediaRenderer.class).putExtra(Constants.ALARMID, id))
				.create().startCommand(0, 1);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The clock is never advanced, so volume 10 right after the start means no gradual rise
		// took place.
		assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void deleteAllAsksFirstThenEmptiesTheListAndReschedules() {
		addAlarm();
		addAlarm();
		assertTrue(systemAlarmNotification() != null);
		Activity a = settings();
		click(a, R.id.rl6);
		Dialog d = ShadowDialog.getLatestDialog();
		// Answering no must close the dialog and leave both alarms in place.
		d.findViewById(R.id.iv_no).performClick();
		assertFalse(d.isShowing());
		assertEquals(2, new DBHandler(app).getCount());

		click(a, R.id.rl6);
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_yes).performClick();
		// This is needed here because the dialog's button is clicked directly, not through click,
		// so the looper is not drained for it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, new DBHandler(app).getCount());
		assertEquals(app.getString(R.string.settingsallalarmsdeleted), ShadowToast.getTextOfLatestToast());
		assertEquals(SystemAlarm.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// With no alarms left, SystemAlarm posts no notification.
		assertNull(systemAlarmNotification());
	}

	@Test
	public void tutorialEndSetsTheFlagAndTheNextStartShowsMain() throws Exception {
		Activity t = Robolectric.buildActivity(MyTutorial.class).setup().get();
		ViewPager vp = (ViewPager) t.findViewById(R.id.viewpager);
		// A click on the first page must start nothing.
		vp.getChildAt(0).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		// The test jumps to item 4 without smooth scrolling, and then idles the looper so the
		// pager lays that page out. It takes the last child to be that final page.
		vp.setCurrentItem(4, false);
		shadowOf(Looper.getMainLooper()).idle();
		vp.getChildAt(vp.getChildCount() - 1).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(t.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.SP_HASRUNTUTORIAL, false));
		// Because the flag was saved, a fresh splash now leads to the main screen instead of the
		// tutorial.
		assertEquals(MainActivity.class.getName(), StartTest.nextAfterSplash().getComponent().getClassName());
	}

	@Test
	public void aboutMailsUsAndBothScreensGoBack() {
		Activity a = Robolectric.buildActivity(AboutUs.class).setup().get();
		click(a, R.id.iv_aboutusemail);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app.getString(R.string.aboutuscontactheader), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The message/rfc822 type is the usual way to offer only mail apps in the chooser.
		assertEquals("message/rfc822", mail.getType());
		assertEquals(app.getString(R.string.aboutuscontactsubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(a, R.id.rl_back);
		assertTrue(a.isFinishing());

		Activity f = Robolectric.buildActivity(FAQ.class).setup().get();
		click(f, R.id.rl_back);
		assertTrue(f.isFinishing());
	}
}
