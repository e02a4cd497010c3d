/*
 * Edits the general settings of an alarm as a working copy. onCreateView reads the activity's
 * storage Bundle into fields and views, and the listeners change only those fields and then redraw
 * through the show methods. packStorage writes the fields back into that same Bundle. Parallel
 * arrays, indexed by day or by snooze choice, tie each stored key or value to its view id and its
 * on and off images. Sound is a flag kept apart from the volume bar, so turning sound off keeps
 * the bar's position.
 */
package lantatix.tools.coolalarm;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

/**
 * The general tab of AddAlarmActivity: title, time, repeat days, snooze, sound and vibrate,
 * volume and notes. It shows the activity's storage and packStorage writes the edits back.
 */
public class AddAlarmGeneralFragment extends Fragment {

	/**
	 * Index 0 is Monday. DAYKEYS, DAYIDS, DAYON and DAYOFF must keep the same order and a length
	 * of 7 to match days and iv_repeat.
	 */
	private static final String[] DAYKEYS = { Constants.REPEAT1, Constants.REPEAT2,
			Constants.REPEAT3, Constants.REPEAT4, Constants.REPEAT5, Constants.REPEAT6,
			Constants.REPEAT7 };
	private static final int[] DAYIDS = { R.id.iv_repeatmonday, R.id.iv_repeattuesday,
			R.id.iv_repeatwednesday, R.id.iv_repeatthursday, R.id.iv_repeatfriday,
			R.id.iv_repeatsaturday, R.id.iv_repeatsunday };
	private static final int[] DAYON = { R.drawable.mon_on, R.drawable.tue_on,
			R.drawable.wed_on, R.drawable.thu_on, R.drawable.fri_on, R.drawable.sat_on,
			R.drawable.sun_on };
	private static final int[] DAYOFF = { R.drawable.mon_off, R.drawable.tue_off,
			R.drawable.wed_off, R.drawable.thu_off, R.drawable.fri_off, R.drawable.sat_off,
			R.drawable.sun_off };
	// iv_snooze1 is no snooze, iv_snooze2..4 are 5, 15 and 30 minutes.
	private static final int[] SNOOZEIDS = { R.id.iv_snooze1, R.id.iv_snooze2,
			R.id.iv_snooze3, R.id.iv_snooze4 };
	/**
	 * Snooze lengths in milliseconds, in the same order as SNOOZEIDS; for example 5 * 60000 is
	 * 300000 ms. showSnooze marks a choice only when the stored snooze equals one of these
	 * exactly, so any other stored value shows nothing selected.
	 */
	private static final long[] SNOOZES = { 0, 5 * 60000, 15 * 60000, 30 * 60000 };
	private static final int[] SNOOZEON = { R.drawable.snooze_on, R.drawable.snooze5_on,
			R.drawable.snooze15_on, R.drawable.snooze30_on };
	private static final int[] SNOOZEOFF = { R.drawable.snooze_off, R.drawable.snooze5_off,
			R.drawable.snooze15_off, R.drawable.snooze30_off };

	private EditText et_title, et_notes;
	private TextView tv_time2;
	private ImageView iv_vibrate, iv_sound;
	private final ImageView[] iv_repeat = new ImageView[7];
	private final ImageView[] iv_snooze = new ImageView[4];
	private SeekBar sb_volume;
	private Dialog tpDialog;

	private long time, snooze;
	private final boolean[] days = new boolean[7];
	/**
	 * hasPopped keeps the automatic time picker from opening again when this same fragment
	 * instance resumes later.
	 */
	private boolean vibrate, sound, is24, hasPopped = false;

	private final View.OnClickListener dayClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finds the index of the tapped view. If its id matches none, nothing toggles, but the
			// days are still redrawn.
			for (int i = 0; i < DAYIDS.length; i++) {
				if (v.getId() == DAYIDS[i]) {
					days[i] = !days[i];
				}
			}
			showDays();
		}
	};

	private final View.OnClickListener snoozeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < SNOOZEIDS.length; i++) {
				if (v.getId() == SNOOZEIDS[i]) {
					snooze = SNOOZES[i];
				}
			}
			showSnooze();
		}
	};

	private final View.OnClickListener typeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.iv_vibrate) {
				vibrate = !vibrate;
			} else {
				sound = !sound;
				// Sound back on at volume 0 would still be silent.
				if (sound && sb_volume.getProgress() == 0) {
					sb_volume.setProgress(Constants.defaultvolume);
				}
			}
			showType();
		}
	};

	private final SeekBar.OnSeekBarChangeListener volumeChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user count, so the setProgress calls in onCreateView and typeClick
			// leave sound alone. Dragging to 0 turns sound off, and any other position turns it
			// on.
			if (fromUser) {
				sound = progress != 0;
				showType();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_alarm_general,
				container, false);
		MyUtility myUtil = new MyUtility(getActivity().getApplicationContext());
		// A non-null result from detect1224 decides the format. Only when it returns null does the
		// saved preference, with its default, choose between 12 and 24 hours.
		if (myUtil.detect1224() != null) {
			is24 = myUtil.detect1224();
		} else {
			is24 = myUtil.loadSPBoolean(Constants.SP_24, Constants.DEFAULT24);
		}

		// This Bundle belongs to AddAlarmActivity and is shared with the other tabs. This fragment
		// reads it here and writes it only in packStorage.
		Bundle storage = ((AddAlarmActivity) getActivity()).getStorage();
		et_title = (EditText) view.findViewById(R.id.et_title);
		et_notes = (EditText) view.findViewById(R.id.et_notes);
		tv_time2 = (TextView) view.findViewById(R.id.tv_time2);
		iv_vibrate = (ImageView) view.findViewById(R.id.iv_vibrate);
		iv_sound = (ImageView) view.findViewById(R.id.iv_sound);
		sb_volume = (SeekBar) view.findViewById(R.id.sb_volume);

		et_title.setText(storage.getString(Constants.TITLE));
		et_notes.setText(storage.getString(Constants.NOTES));
		time = storage.getLong(Constants.TIME);
		tv_time2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		for (int i = 0; i < DAYIDS.length; i++) {
			days[i] = storage.getBoolean(DAYKEYS[i]);
			iv_repeat[i] = (ImageView) view.findViewById(DAYIDS[i]);
			iv_repeat[i].setOnClickListener(dayClick);
		}
		snooze = storage.getLong(Constants.SNOOZE);
		for (int i = 0; i < SNOOZEIDS.length; i++) {
			iv_snooze[i] = (ImageView) view.findViewById(SNOOZEIDS[i]);
			iv_snooze[i].setOnClickListener(snoozeClick);
		}
		vibrate = storage.getBoolean(Constants.VIBRATE);
		int volume = storage.getInt(Constants.VOLUME);
		sound = volume != 0;
		// The bar's range is the music stream's maximum from AudioManager, so stored volumes are
		// on that scale.
		sb_volume.setMax(((AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// With no sound, the bar shows the default volume so that turning sound back on has a
		// position to start from. packStorage still writes 0 while sound is off.
		sb_volume.setProgress(sound ? volume : Constants.defaultvolume);
		sb_volume.setOnSeekBarChangeListener(volumeChange);
		iv_vibrate.setOnClickListener(typeClick);
		iv_sound.setOnClickListener(typeClick);

		showTime();
		showDays();
		showSnooze();
		showType();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new alarm starts with the time picker, once.
		if (!hasPopped && getArguments() != null
				&& getArguments().getBoolean(Constants.TPPOPUP)) {
			// Set before the picker opens, so a later resume does not open a second one.
			hasPopped = true;
			showTimePicker();
		}
	}

	public Bundle packStorage() {
		// Writes into the activity's own Bundle and returns it, so the caller gets back the object
		// it already holds.
		Bundle b = ((AddAlarmActivity) getActivity()).getStorage();
		b.putString(Constants.TITLE, et_title.getText().toString());
		b.putLong(Constants.TIME, time);
		for (int i = 0; i < DAYKEYS.length; i++) {
			b.putBoolean(DAYKEYS[i], days[i]);
		}
		b.putLong(Constants.SNOOZE, snooze);
		b.putBoolean(Constants.VIBRATE, vibrate);
		// 0 means no sound.
		b.putInt(Constants.VOLUME, sound ? sb_volume.getProgress() : 0);
		b.putString(Constants.NOTES, et_notes.getText().toString());
		return b;
	}

	private void showTimePicker() {
		tpDialog = new Dialog(getActivity(), getResources().getInteger(R.integer.myDialog));
		tpDialog.setContentView(R.layout.mytimepickerdialog);
		tpDialog.setTitle(getResources().getString(R.string.addalarmtimepickerdialog));
		final TimePicker tp_content = (TimePicker) tpDialog.findViewById(R.id.tp_content);
		// Only the hour and minute change; the date part of time stays as it was. For example, a
		// stored 07:30 becomes 08:15 on the same day when 8 and 15 are picked.
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		tp_content.setIs24HourView(is24);
		tp_content.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		tp_content.setCurrentMinute(c.get(Calendar.MINUTE));
		tpDialog.findViewById(R.id.iv_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes a value still being typed into the picker.
				tp_content.clearFocus();
				c.set(Calendar.HOUR_OF_DAY, tp_content.getCurrentHour());
				c.set(Calendar.MINUTE, tp_content.getCurrentMinute());
				time = c.getTimeInMillis();
				showTime();
				tpDialog.dismiss();
			}
		});
		tpDialog.findViewById(R.id.iv_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tpDialog.dismiss();
			}
		});
		tpDialog.show();
	}

	private void showTime() {
		// hh:mma gives a 12 hour time with the AM or PM marker, such as 08:15PM; HH:mm gives
		// 20:15.
		tv_time2.setText(new SimpleDateFormat(is24 ? "HH:mm" : "hh:mma", Locale
				.getDefault()).format(new Date(time)));
	}

	private void showDays() {
		for (int i = 0; i < iv_repeat.length; i++) {
			iv_repeat[i].setImageResource(days[i] ? DAYON[i] : DAYOFF[i]);
		}
	}

	private void showSnooze() {
		for (int i = 0; i < iv_snooze.length; i++) {
			// At most one snooze image is shown as on: the one whose value equals snooze.
			iv_snooze[i].setImageResource(snooze == SNOOZES[i] ? SNOOZEON[i] : SNOOZEOFF[i]);
		}
	}

	private void showType() {
		iv_vibrate.setImageResource(vibrate ? R.drawable.vibrate_on : R.drawable.vibrate_off);
		iv_sound.setImageResource(sound ? R.drawable.sound_on : R.drawable.sound_off);
	}
}
