/*
 * Robolectric tests for the splash start, which opens the tutorial, the main screen or the ring
 * screen depending on preferences and stored alarms. nextAfterSplash builds a SplashActivity and
 * keeps it in a static field. It then polls until an activity is started. ScreensTest uses this
 * helper too.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import lantatix.tools.coolalarm.util.Constants;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Static so that a test can check after the call whether the last splash is finishing.
	 */
	private static SplashActivity splash;

	/** Runs the splash screen until it starts the next screen, and returns that intent. */
	static Intent nextAfterSplash() throws InterruptedException {
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return waitForNextScreen();
	}

	private static Intent waitForNextScreen() throws InterruptedException {
		Intent next = null;
		// Up to 50 rounds, each sleeping 20 ms of real time and advancing the main looper by 500
		// ms. That lets work on real background threads finish and lets delayed posts fire, for
		// about 1 s of real time and 25 s of looper time. It gives null if nothing starts.
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void firstRunShowsTheTutorialThenTheMainScreen() throws Exception {
		assertEquals(MyTutorial.class.getName(), nextAfterSplash().getComponent().getClassName());
		// The start also has SystemAlarm schedule the alarms.
		assertEquals(SystemAlarm.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
		// commit writes at once, so the next splash reads the flag.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Constants.SP_HASRUNTUTORIAL, true).commit();
		assertEquals(MainActivity.class.getName(), nextAfterSplash().getComponent().getClassName());
		// Back from the main screen leaves the app: the splash is gone.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSplashClosedBeforeItsWorkEndsOpensNoScreen() throws Exception {
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTask work now waits in the paused executor until runAll, so the splash is destroyed
		// before that work ends.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
		background.runAll();
		assertNull(waitForNextScreen());
	}

	@Test
	public void whileAnAlarmRingsTheStartOpensTheRingScreenWithIt() throws Exception {
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		Calendar c = Calendar.getInstance();
		// One hour ahead keeps both alarms in the future.
		c.add(Calendar.HOUR_OF_DAY, 1);
		int ringing = db.addAlarm(new AlarmItem("Up", null, c, c, 0, false, false, true, true, false,
				new boolean[7], null, 0, 0, null, 0, 10, 0, 0, true));
		db.addAlarm(new AlarmItem("Later", null, c, c, 0, true, false, true, true, false,
				new boolean[7], null, 0, 0, null, 0, 10, 0, 0, false));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Constants.SP_ISRINGING, true).commit();
		Intent next = nextAfterSplash();
		assertEquals(AlarmReceiver.class.getName(), next.getComponent().getClassName());
		// Only the first alarm's id must be passed on. The second, stored with other flags, must
		// be left out.
		assertEquals(Arrays.asList(ringing), next.getIntegerArrayListExtra(Constants.ALARMIDS));
	}
}
