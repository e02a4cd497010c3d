package lantatix.tools.coolalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import lantatix.tools.coolalarm.NavigationFragment.NavigationChoice;
import lantatix.tools.coolalarm.util.Constants;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.FileWritingRecorder.class)
public class MusicTest {

	/** The host's recorder: like a device's, it has written the output file once stopped. */
	@Implements(MediaRecorder.class)
	public static class FileWritingRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// The normal shadow stop runs first, then an empty file is created at the path the app
			// set, so the recordings folder lists it; an IOException is rethrown unchecked and
			// fails the test.
			super.stop();
			try {
				new File(getOutputPath()).createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The host's media store: two internal sounds (ringtones) and two external ones (music). */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The first path segment of a MediaStore audio URI is the volume, so the internal
			// query yields "internal one"/"internal two" at /sdcard/internal1.ogg and
			// /sdcard/internal2.ogg, and the external query yields the same for "external".
			String volume = uri.getPathSegments().get(0);
			// Only TITLE and DATA are offered, whatever projection, selection or order is asked
			// for.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA });
			c.addRow(new Object[] { volume + " one", "/sdcard/" + volume + "1.ogg" });
			c.addRow(new Object[] { volume + " two", "/sdcard/" + volume + "2.ogg" });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Grows in creation order across the whole test, so lastPlayer is always the newest preview.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private AddAlarmActivity activity;

	@Before
	public void setUp() {
		// Every data source reports 1000 ms duration and no preparation delay, so prepare and
		// start succeed for any picked path.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * idleFor advances the main looper clock by millis and runs what falls due; idle(0) runs only
	 * tasks already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens the add-alarm screen as MainActivity's + button does (or with an alarm to edit) on its music tab. */
	private void openMusicTab(Integer alarmId) {
		Intent intent = new Intent(app, AddAlarmActivity.class);
		// A null id means a new alarm and sends the extras for a new alarm; otherwise alarmid
		// makes the screen load that stored alarm.
		if (alarmId == null) {
			intent.putExtra("modifyalarmbkgcolor", 0xFF1E6FB0);
			intent.putExtra("tppopup", true);
		} else {
			intent.putExtra("alarmid", alarmId.intValue());
		}
		// setup drives create, start and resume; the idle lets posted work finish before the tab
		// switch, and the second idle does the same after it.
		activity = Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
		idle(0);
		activity.onNavigationChanged(NavigationChoice.MUSIC);
		idle(0);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle(0);
	}

	private ListView list() {
		return (ListView) view(R.id.lv_music);
	}

	private void pick(int position) {
		list().performItemClick(null, position, position);
		idle(0);
	}

	/**
	 * Builds a fresh row from the adapter, so the result follows the adapter's current selection
	 * and not a recycled view.
	 */
	private boolean marked(int position) {
		return list().getAdapter().getView(position, null, list()).findViewById(R.id.tv_select)
				.getVisibility() == View.VISIBLE;
	}

	private MediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	private File recordFolder() {
		return new File(Environment.getExternalStorageDirectory(), "media/audio/lantatix/alarmplus");
	}

	@Test
	public void aSoundOfEachKindIsPreviewedAndSavedWithTheAlarmAndShownWhenEdited() {
		// Registered under the MediaStore authority so both volume queries reach
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		int[] tabs = { R.id.tv_navigation1, R.id.tv_navigation2, R.id.tv_navigation3 };
		int[] types = { Constants.TYPERINGTONE, Constants.TYPEMUSIC, Constants.TYPERECORD };
		// The last row of each two-row store list; the recording's path is only known once it is
		// made.
		String[] paths = { "/sdcard/internal2.ogg", "/sdcard/external2.ogg", null };
		DBHandler db = new DBHandler(app);
		for (int i = 0; i < 3; i++) {
			openMusicTab(null);
			click(tabs[i]);
			// The record button must show only on the record kind; a 3 s recording is long enough
			// to be kept.
			if (types[i] == Constants.TYPERECORD) {
				assertEquals(View.VISIBLE, view(R.id.iv_record).getVisibility());
				click(R.id.iv_record);
				idle(3000);
				click(R.id.iv_record);
				assertEquals(1, list().getCount());
				paths[i] = recordFolder().listFiles()[0].getPath();
			} else {
				assertEquals(View.GONE, view(R.id.iv_record).getVisibility());
			}
			// 1 for the two store lists, 0 for the single recording.
			int position = list().getCount() - 1;
			pick(position);
			assertTrue(marked(position));
			assertTrue(lastPlayer().isPlaying());
			assertEquals(DataSource.toDataSource(paths[i]), shadowOf(lastPlayer()).getDataSource());
			click(tabs[(i + 1) % 3]); // browsing another kind keeps the pick
			click(R.id.iv_yes);

			// Each pass saves one more alarm, so the newest is the one with the highest id,
			// whatever order getAllAlarms returns.
			AlarmItem saved = db.getAllAlarms().get(0);
			for (AlarmItem a : db.getAllAlarms()) {
				if (a.getId() > saved.getId()) {
					saved = a;
				}
			}
			assertEquals(paths[i], saved.getMusicPath());
			assertEquals(types[i], saved.getMusicLastType());
			assertEquals(position, saved.getMusicLastPosition());
		}

		// The music alarm edited: its kind's tab opens with its sound marked.
		openMusicTab(2);
		// Id 2 is the alarm saved in the second pass, the music one, so the second tab must show
		// as selected.
		assertEquals(activity.getResources().getColor(R.color.samsungblue),
				((ColorDrawable) view(R.id.tv_navigation2).getBackground()).getColor());
		assertTrue(marked(1));
		assertTrue(!marked(0));
	}

	@Test
	public void aTooShortRecordingIsDroppedWithAToast() {
		openMusicTab(null);
		click(R.id.tv_navigation3);
		click(R.id.iv_record);
		// 300 ms is short enough that the recording must be dropped.
		idle(300);
		click(R.id.iv_record);
		assertEquals(app.getString(R.string.addalarmmusicrecordingtooshort), ShadowToast.getTextOfLatestToast());
		assertEquals(0, recordFolder().list().length);
		assertEquals(View.VISIBLE, view(R.id.rl_empty1).getVisibility());
		assertEquals(app.getString(R.string.musicemptytext3), ((TextView) view(R.id.tv_empty3)).getText().toString());
	}

	@Test
	public void thePreviewStopsOnStopMusicAKindChangeAndATabChange() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		openMusicTab(null);
		// No kind tab is clicked first, so this picks from the kind the tab opens on.
		pick(0);
		click(R.id.tv_navigation2);
		// Changing kind releases the preview player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
		pick(0);
		activity.onNavigationChanged(NavigationChoice.GENERAL);
		idle(0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
		activity.onNavigationChanged(NavigationChoice.MUSIC);
		idle(0);
		// After the round trip through GENERAL a new pick starts a new player, which the back
		// press must then end.
		pick(1);
		assertTrue(lastPlayer().isPlaying());
		activity.onBackPressed();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
	}
}
