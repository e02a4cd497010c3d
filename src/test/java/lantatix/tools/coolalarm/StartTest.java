package lantatix.tools.coolalarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lantatix.tools.coolalarm.util.Constants;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Runs the splash screen until it starts the next screen, and returns that intent. */
	static Intent nextAfterSplash() throws InterruptedException {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && !next.getComponent().getClassName().endsWith("Activity")
					&& !next.getComponent().getClassName().endsWith("Tutorial")) {
				next = null;
			}
		}
		return next;
	}

	@Test
	public void firstRunShowsTheTutorialThenTheMainScreen() throws Exception {
		assertEquals(MyTutorial.class.getName(), nextAfterSplash().getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Constants.SP_HASRUNTUTORIAL, true).commit();
		assertEquals(MainActivity.class.getName(), nextAfterSplash().getComponent().getClassName());
	}
}
