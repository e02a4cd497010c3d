/*
 * Starts from the package's launch intent and builds each activity in turn, for at most 10
 * screens. After each screen it waits up to 40 rounds for that screen to start another activity
 * with a component. Each round sleeps 25 ms of real time and advances the looper 250 ms, so a
 * splash delay of up to 10 seconds is covered. The last screen built is laid out at 480 by 800 and
 * drawn into the PNG.
 */
package lantatix.tools.coolalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app the way the phone's launcher does, with Robolectric as the phone.
 * Starts the manifest's LAUNCHER activity, follows each activity it starts, prints the screen
 * that shows and writes a PNG of it to target/screen.png. Kept out of the normal test run:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone knows its sound files; here the host tells the media player about them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity shown = null;
		for (int step = 0; launch != null && step < 10; step++) {
			Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			shown = Robolectric.buildActivity(screen, launch).setup().get();
			System.out.println("Screen: " + screen.getSimpleName());
			launch = null;
			for (int i = 0; i < 40 && launch == null; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				Intent next = shadowOf(app).getNextStartedActivity();
				// Started intents without a component, such as implicit ones, are skipped rather
				// than followed.
				if (next != null && next.getComponent() != null) launch = next;
			}
		}
		// The decor view is measured and laid out at a fixed 480 by 800 before drawing, so the
		// picture has that size and every view has bounds.
		View root = shown.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap png = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Shows " + shown.getClass().getSimpleName() + "; picture: target/screen.png");
	}
}
