/*
 * Lets the user pick the alarm sound from three kinds of source: system alarm and ringtone sounds,
 * music from the media store, or recordings made here with the microphone. showType refills the
 * shared names and paths lists for one kind, and the adapter redraws from them. Tapping a row
 * makes it the choice and plays a preview. The choice travels through the AddAlarmActivity storage
 * under _musicPath, _screenfirst and _screensecond; onCreateView reads these keys and packStorage
 * writes them. At most one MediaPlayer and one MediaRecorder are alive at a time, and onPause
 * releases both.
 */
package lantatix.tools.coolalarm;

import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import lantatix.tools.coolalarm.util.Constants;

public class AddAlarmMusicFragment extends Fragment {

	/**
	 * A recording shorter than this, in milliseconds, is dropped.
	 */
	private static final long MINRECORDTIME = 1000;

	private TextView[] tv_navigation;
	private ImageView iv_record;
	private ListView lv_music;
	private TextView tv_empty3;
	private Resources res;
	private MediaPlayer mp;
	private MediaRecorder recorder;
	/**
	 * Set by startRecording and read by stopRecording, which uses them to measure the recording's
	 * length and to delete a file that is too short.
	 */
	private String recordPath;
	private long recordStart;
	/**
	 * Parallel lists: index i of each describes the same row. names is the adapter's backing list,
	 * so both lists must be cleared and filled together before notifyDataSetChanged.
	 */
	private final ArrayList<String> names = new ArrayList<String>(),
			paths = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	// currentType is the kind whose list is shown; the chosen sound is kept apart from it, so
	// browsing another kind does not change the alarm's sound until a row is tapped.
	private int currentType, chosenType, chosenPosition;
	private String chosenPath;

	// --------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_add_alarm_music,
				container, false);
		res = getActivity().getResources();
		// Indexed by the kind: TYPERINGTONE, TYPEMUSIC, TYPERECORD.
		tv_navigation = new TextView[] {
				(TextView) view.findViewById(R.id.tv_navigation1),
				(TextView) view.findViewById(R.id.tv_navigation2),
				(TextView) view.findViewById(R.id.tv_navigation3) };
		for (TextView tv : tv_navigation) {
			tv.setOnClickListener(navigationClick);
		}// for
		iv_record = (ImageView) view.findViewById(R.id.iv_record);
		iv_record.setOnClickListener(iv_recordClick);
		tv_empty3 = (TextView) view.findViewById(R.id.tv_empty3);
		lv_music = (ListView) view.findViewById(R.id.lv_music);
		lv_music.setEmptyView(view.findViewById(R.id.rl_empty1));
		adapter = new MusicAdapter();
		lv_music.setAdapter(adapter);
		lv_music.setOnItemClickListener(lv_musicClick);

		// The storage holds the sound chosen so far: the edited alarm's own, or the last one
		// packed before a tab change.
		Bundle storage = ((AddAlarmActivity) getActivity()).getStorage();
		// When these keys are absent, getString gives null and getInt gives 0. A new alarm
		// therefore starts on type 0 at row 0 with no path chosen.
		chosenPath = storage.getString("_musicPath");
		chosenType = storage.getInt("_screenfirst");
		chosenPosition = storage.getInt("_screensecond");
		showType(chosenType);

		return view;
	}// onCreateView

	@Override
	public void onPause() {
		super.onPause();
		// Leaving stops the preview and ends any running recording, which stopRecording then keeps
		// or deletes.
		stopMusic();
		if (recorder != null) {
			stopRecording();
		}// if
	}// onPause

	// --------------------------------------------------------------------------------

	private final OnClickListener navigationClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A running recording is ended first. stopRecording refreshes the current list, and
			// the new kind then replaces it.
			if (recorder != null) {
				stopRecording();
			}// if
			switch (v.getId()) {
			case R.id.tv_navigation1:
				showType(Constants.TYPERINGTONE);
				break;
			case R.id.tv_navigation2:
				showType(Constants.TYPEMUSIC);
				break;
			default:
				showType(Constants.TYPERECORD);
				break;
			}// switch
		}// onClick
	};// navigationClick

	private final OnClickListener iv_recordClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A non-null recorder is the only sign that a recording is running, so this one button
			// both starts and stops.
			if (recorder == null) {
				startRecording();
			}// if
			else {
				stopRecording();
			}// else
		}// onClick
	};// iv_recordClick

	private final OnItemClickListener lv_musicClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The choice takes the kind shown now. MusicAdapter marks the row only while that kind
			// is on screen.
			chosenType = currentType;
			chosenPosition = position;
			chosenPath = paths.get(position);
			adapter.notifyDataSetChanged();

			// The tapped sound plays once as a preview.
			stopMusic();
			// A new player is made for each preview and released by stopMusic. A file that fails
			// to play is only logged, and the choice still stands.
			mp = new MediaPlayer();
			try {
				mp.setDataSource(chosenPath);
				mp.prepare();
				mp.start();
			}// try
			catch (Exception e) {
				Log.e("LANTATIX", "Preview of " + chosenPath + " failed: "
						+ (e.getClass()) + " : " + e.getMessage());
			}// catch
		}// onItemClick
	};// lv_musicClick

	// --------------------------------------------------------------------------------

	/**
	 * Fills the list with the sounds of one kind and marks its tab.
	 */
	private void showType(int type) {
		// Stopping the preview first means nothing keeps playing from a list that is no longer
		// shown.
		stopMusic();
		currentType = type;
		names.clear();
		paths.clear();
		switch (type) {
		case Constants.TYPERINGTONE:
			// Matches rows flagged as alarm or as ringtone. Each ? takes one argument, hence two
			// values of 1.
			queryAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
					MediaStore.Audio.Media.IS_ALARM + "=? OR "
							+ MediaStore.Audio.Media.IS_RINGTONE + "=?",
					new String[] { "1", "1" });
			break;
		case Constants.TYPEMUSIC:
			queryAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media.IS_MUSIC + "=?",
					new String[] { "1" });
			break;
		default:
			// listFiles gives null when the folder is missing or cannot be read, which leaves the
			// list empty.
			File[] files = new File(recordFolder()).listFiles();
			if (files != null) {
				// The names are timestamps, so this is the order of recording.
				Arrays.sort(files);
				for (File f : files) {
					names.add(f.getName());
					paths.add(f.getPath());
				}// for
			}// if
			break;
		}// switch

		int[] emptyTexts = { R.string.musicemptytext1,
				R.string.musicemptytext2, R.string.musicemptytext3 };
		// Indexing by type relies on the three kinds being 0, 1 and 2, in the same order as the
		// navigation views.
		tv_empty3.setText(emptyTexts[type]);
		for (int i = 0; i < tv_navigation.length; i++) {
			tv_navigation[i].setBackgroundColor(res
					.getColor(i == type ? R.color.samsungblue
							: R.color.darkgray));
		}// for
		iv_record.setVisibility(type == Constants.TYPERECORD ? View.VISIBLE
				: View.GONE);
		adapter.notifyDataSetChanged();
		// Scrolls to the chosen row only when its kind is shown, because chosenPosition indexes
		// that kind's list.
		if (type == chosenType) {
			lv_music.setSelection(chosenPosition);
		}// if
	}// showType

	private void queryAudio(Uri uri, String selection, String[] selectionArgs) {
		// Rows come sorted by title. Column 0 is the title and column 1 the file path, following
		// the order of the projection.
		Cursor cursor = getActivity().getContentResolver().query(
				uri,
				new String[] { MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DATA }, selection,
				selectionArgs, MediaStore.Audio.Media.TITLE);
		// Without a media store there is no cursor, and the list stays empty.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
				paths.add(cursor.getString(1));
			}// while
			cursor.close();
		}// if
	}// queryAudio

	private String recordFolder() {
		return Environment.getExternalStorageDirectory().getPath()
				+ "/media/audio/lantatix/alarmplus/";
	}// recordFolder

	private void startRecording() {
		stopMusic();
		File folder = new File(recordFolder());
		if (!folder.exists()) {
			folder.mkdirs();
		}// if
		// The name is the current time to the second, zero padded with Locale.US digits, so
		// sorting names by text sorts them by time.
		recordPath = recordFolder()
				+ new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
						.format(new Date()) + ".3gp";
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(recordPath);
		try {
			recorder.prepare();
			recorder.start();
		}// try
		catch (Exception e) {
			Log.e("LANTATIX", "Recording failed: " + (e.getClass()) + " : "
					+ e.getMessage());
			// On failure the recorder is released and cleared, so the button starts fresh next
			// time and no timing or toast follows.
			recorder.release();
			recorder = null;
			return;
		}// catch
		recordStart = SystemClock.elapsedRealtime();
		iv_record.setImageResource(R.drawable.mic_on);
		Toast.makeText(
				getActivity(),
				res.getString(R.string.addalarmmusicrecording) + " "
						+ res.getString(R.string.addalarmmusicrecording2),
				Toast.LENGTH_SHORT).show();
	}// startRecording

	private void stopRecording() {
		// For example, stopping 800 ms after the start gives 800 < 1000, so the file is deleted
		// below.
		boolean tooShort = SystemClock.elapsedRealtime() - recordStart < MINRECORDTIME;
		try {
			recorder.stop();
		}// try
		catch (RuntimeException e) {
			// stop() fails when no audio was recorded yet.
			tooShort = true;
		}// catch
		// Released in every case; a null recorder then marks that no recording is running.
		recorder.release();
		recorder = null;
		iv_record.setImageResource(R.drawable.mic_off);
		if (tooShort) {
			new File(recordPath).delete();
			Toast.makeText(getActivity(),
					res.getString(R.string.addalarmmusicrecordingtooshort),
					Toast.LENGTH_LONG).show();
		}// if
		// Refreshes the current list so that a kept recording appears.
		showType(currentType);
	}// stopRecording

	// --------------------------------------------------------------------------------

	public void stopMusic() {
		// Does nothing when there is no player. Otherwise it stops playback if needed, releases
		// the player and clears mp so a new preview can start.
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}// if
			mp.release();
			mp = null;
		}// if
	}// stopMusic

	public Bundle packStorage() {
		// Writes the chosen sound, not the kind currently shown, into the activity's shared
		// Bundle.
		Bundle b = ((AddAlarmActivity) getActivity()).getStorage();
		b.putString("_musicPath", chosenPath);
		b.putInt("_screenfirst", chosenType);
		b.putInt("_screensecond", chosenPosition);
		return b;
	}// packStorage

	// --------------------------------------------------------------------------------

	/**
	 * Rows of R.layout.musiclayout; the chosen sound's row is marked.
	 */
	private class MusicAdapter extends ArrayAdapter<String> {

		MusicAdapter() {
			super(getActivity(), R.layout.musiclayout, names);
		}// constructor

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.musiclayout, parent, false);
			}// if
			// A row is marked only when the shown kind is the chosen kind and its path equals
			// chosenPath. When chosenPath is null, no row is marked.
			boolean isUsed = currentType == chosenType
					&& paths.get(position).equals(chosenPath);
			((TextView) convertView.findViewById(R.id.tv_musicname))
					.setText(names.get(position));
			convertView.findViewById(R.id.iv_isUsed).setVisibility(
					isUsed ? View.VISIBLE : View.INVISIBLE);
			convertView.findViewById(R.id.tv_select).setVisibility(
					isUsed ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}// getView
	}// MusicAdapter
}
