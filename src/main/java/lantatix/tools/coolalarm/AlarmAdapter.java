/*
 * Builds one row view per alarm for a list, showing title, alarm time in 12- or 24-hour form, a
 * repeat summary, a countdown and an on/off icon. Rows are greyed when an alarm is inactive. The
 * countdown reads "snoozing" instead of "remaining" when the current date differs from the
 * original one. Tapping the icon sends the row position to the hosting MainActivity, and sort()
 * reorders the shared alarm list in place by trigger time.
 */
package lantatix.tools.coolalarm;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lantatix.tools.coolalarm.util.MyUtility;

/**
 * adapter for the alarm list
 */
public class AlarmAdapter extends ArrayAdapter<AlarmItem> {
	private Context context;
	/**
	 * These view fields are overwritten on every getView call, so they only ever refer to the most
	 * recently built row.
	 */
	private TextView tv_title;
	private TextView tv_time;
	private TextView tv_timeleft;
	private TextView tv_repeat;
	private ImageView iv_activated;
	private Resources res;
	private ArrayList<AlarmItem> alarms;
	private RelativeLayout rl_parent;
	private boolean is24;
	private MyUtility myUtil;

	public AlarmAdapter(Context context, int textViewResourceId,
			List<AlarmItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		res = context.getResources();
		// The cast throws ClassCastException unless the caller passes an ArrayList. This field and
		// the adapter share that same list object, so sort() reorders the backing data in place.
		alarms = (ArrayList<AlarmItem>) objects;
		myUtil = new MyUtility(context);
	}

	private final View.OnClickListener iv_activatedClick = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// The tag is the Integer position set in getView, which is only done for rows that
			// also get this listener. The context must be a MainActivity or the cast fails.
			int position = (Integer) v.getTag();
			((MainActivity) context).toggleActivated(position);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on each call rather than reusing convertView, so no state from a
		// previous row carries over.
		View rowView = inflater.inflate(R.layout.alarmlayout, parent, false);
		// set 24/12 hours mode
		if (myUtil.detect1224() != null) {
			is24 = myUtil.detect1224();
		} else {
			is24 = myUtil.loadSPBoolean("sp_24", false);
		}
		// parent rl
		rl_parent = (RelativeLayout) rowView.findViewById(R.id.rl_parent);
		rl_parent.setBackgroundColor(alarms.get(position)
				.getBackgroundColor());
		// title
		tv_title = (TextView) rowView.findViewById(R.id.tv_title);
		if (alarms != null && alarms.get(position).getTitle() != null) {
			if (!alarms.get(position).isActivated()) {
				tv_title.setTextColor(res.getColor(R.color.inactivealarmwordings));
			} else {
				tv_title.setTextColor(res.getColor(android.R.color.white));
			}
			tv_title.setText(alarms.get(position).getTitle());
		}
		// date
		tv_time = (TextView) rowView.findViewById(R.id.tv_time);
		if (alarms != null && alarms.get(position).getDate() != null) {
			SimpleDateFormat sdf;
			// For example, 14:05 renders as "14:05" in 24-hour mode and as "02:05" plus the
			// locale's AM/PM marker otherwise.
			if (is24) {
				sdf = new SimpleDateFormat("HH:mm",
						Locale.getDefault());
			} else {
				sdf = new SimpleDateFormat("hh:mma",
						Locale.getDefault());
			}
			if (!alarms.get(position).isActivated()) {
				tv_time.setTextColor(res.getColor(R.color.inactivealarmwordings));
			} else {
				tv_time.setTextColor(res.getColor(android.R.color.white));
			}
			tv_time.setText(sdf.format(alarms.get(position).getDate().getTime()));
		}
		// time left
		tv_timeleft = (TextView) rowView.findViewById(R.id.tv_timeleft);
		// The countdown is shown only for active alarms. INVISIBLE keeps its space in the layout
		// so the other views do not shift.
		if (alarms.get(position).isActivated()) {
			tv_timeleft.setVisibility(View.VISIBLE);
			if (!alarms.get(position).isActivated()) {
				tv_timeleft.setTextColor(res.getColor(R.color.inactivealarmwordings));
			} else {
				tv_timeleft.setTextColor(res.getColor(android.R.color.white));
			}
			tv_timeleft.setText(showtime(alarms.get(position)));
		} else {
			tv_timeleft.setVisibility(View.INVISIBLE);
		}
		// repeat
		tv_repeat = (TextView) rowView.findViewById(R.id.tv_repeat);
		if (alarms != null && alarms.get(position).getAlarmDay() != null) {
			if (!alarms.get(position).isActivated()) {
				tv_repeat.setTextColor(res.getColor(R.color.inactivealarmwordings));
			} else {
				tv_repeat.setTextColor(res.getColor(android.R.color.white));
			}
			tv_repeat.setText(tv_repeatHelper(alarms.get(position)
					.getAlarmDay()));
		}
		// activated
		iv_activated = (ImageView) rowView.findViewById(R.id.iv_activated);
		// Matching dates mean the alarm is not snoozed, so the toggle icon is shown. Otherwise the
		// icon is hidden and the countdown text is rewritten, which makes showtime use the
		// snoozing prefix.
		if (alarms.get(position).getDate()
				.equals(alarms.get(position).getOriginalDate())) {
			iv_activated.setTag(position);
			if (alarms != null) {
				iv_activated
						.setImageResource(alarms.get(position).isActivated() ? (alarms
								.get(position).isQuickAlarm() ? R.drawable.alarm_on
								: R.drawable.alarm_on)
								: (alarms.get(position).isQuickAlarm() ? R.drawable.alarm_off
										: R.drawable.alarm_off));
				// Inactive alarms draw the icon at alpha 100 of 255, so it looks dimmed.
				iv_activated.setAlpha(alarms.get(position).isActivated() ? 255
						: 100);
				// Quick alarms never show the icon, so they cannot be toggled from the list.
				if (alarms.get(position).isQuickAlarm()) {
					iv_activated.setVisibility(View.GONE);
				}

				iv_activated.setOnClickListener(iv_activatedClick);
			}
		} else {
			iv_activated.setVisibility(View.GONE);
			tv_timeleft.setText(showtime(alarms.get(position)));
		}
		// While the "ANIMATING" preference is true, rows are built invisible but still take up
		// their space.
		if (myUtil.loadSPBoolean("ANIMATING", false)) {
			rowView.setVisibility(View.INVISIBLE);
		} else {
			rowView.setVisibility(View.VISIBLE);
		}
		return rowView;
	}

	/**
	 * help tv_repeat to calculate the formatted string
	 * 
	 * @param array seven flags, Monday first
	 * @return the repeat text, or null if the array is not seven days long
	 */
	private String tv_repeatHelper(boolean[] array) {
		Resources res = context.getResources();
		String result = null;
		// A null array or one whose length is not seven returns null.
		if (array != null && array.length == 7) {
			// The named patterns are checked first: all seven days, Monday to Friday only,
			// Saturday and Sunday only, and no days at all.
			if (array[0] && array[1] && array[2] && array[3] && array[4]
					&& array[5] && array[6]) {
				result = res.getString(R.string.everyday);
			} else if (array[0] && array[1] && array[2] && array[3]
					&& array[4] && !array[5] && !array[6]) {
				result = res.getString(R.string.weekday);
			} else if (!array[0] && !array[1] && !array[2] && !array[3]
					&& !array[4] && array[5] && array[6]) {
				result = res.getString(R.string.weekend);
			} else if (!array[0] && !array[1] && !array[2] && !array[3]
					&& !array[4] && !array[5] && !array[6]) {
				result = res.getString(R.string.norepeat);
			} else {
				// Mixed days are listed in week order, each followed by a space. For example,
				// flags for Monday and Wednesday give the monday string, a space, the wednesday
				// string, and a trailing space.
				result = "";
				if (array[0]) {
					result += res.getString(R.string.monday);
					result += " ";
				}
				if (array[1]) {
					result += res.getString(R.string.tuesday);
					result += " ";
				}
				if (array[2]) {
					result += res.getString(R.string.wednesday);
					result += " ";
				}
				if (array[3]) {
					result += res.getString(R.string.thursday);
					result += " ";
				}
				if (array[4]) {
					result += res.getString(R.string.friday);
					result += " ";
				}
				if (array[5]) {
					result += res.getString(R.string.saturday);
					result += " ";
				}
				if (array[6]) {
					result += res.getString(R.string.sunday);
					result += " ";
				}
			}
		}
		return result;
	}

	/**
	 * show string of time remaining
	 * 
	 * @param curr
	 * @return the result in string format, just for tv
	 */
	private String showtime(AlarmItem curr) {
		StringBuffer sb = new StringBuffer();
		if (curr.getOriginalDate().equals(curr.getDate())) {
			sb.append(res.getString(R.string.alarmadapterremaining) + " ");
		} else {
			sb.append(res.getString(R.string.alarmadaptersnoozing) + " ");
		}
		// A past date makes difference negative, so it falls through to the less-than-a-minute
		// text.
		Calendar c = Calendar.getInstance();
		long difference = curr.getDate().getTimeInMillis()
				- c.getTimeInMillis();
		// thresholds in milliseconds: 364 days, week, day, hour, minute
		if (difference > 31449600000L) {
			// A snoozed alarm more than a year away returns the bare phrase with no prefix.
			if (!curr.getOriginalDate().equals(curr.getDate())) {
				return res
						.getString(R.string.alarmadaptermorethanayear);
			} else {
				sb.append(res
						.getString(R.string.alarmadaptermorethanayear));
			}
		} else if (difference > 604800000L) {
			// Integer division truncates. For example, 13 days (1123200000 ms) divided by
			// 604800000 gives 1 week.
			sb.append((int) (difference / 604800000L) + " "
					+ res.getString(R.string.alarmadapterweek));
		} else if (difference > 86400000L) {
			sb.append((int) (difference / 86400000L) + " "
					+ res.getString(R.string.alarmadapterday));
		} else if (difference > 3600000L) {
			// The hour branch also shows the leftover minutes. For example, 5400000 ms gives 1
			// hour and (5400000 % 3600000) / 60000 = 30 minutes.
			sb.append((int) (difference / 3600000L) + " "
					+ res.getString(R.string.alarmadapterhour) + " "
					+ ((int) ((difference % 3600000L) / (60000L))) + " "
					+ res.getString(R.string.alarmadapterminute));
		} else if (difference > 60000L) {
			sb.append((int) (difference / 60000L) + " "
					+ res.getString(R.string.alarmadapterminute));
		} else {
			sb.append(res.getString(R.string.alarmadapterlessthanaminute));
		}
		return sb.toString();
	}

	/**
	 * sort the objects in the adapter
	 */
	public void sort() {
		Comparator<AlarmItem> comp = new Comparator<AlarmItem>() {
			@Override
			public int compare(AlarmItem result1, AlarmItem result2) {
				// Earlier trigger times sort first. Calendar.compareTo orders by the time in
				// milliseconds.
				if (!(result1.getDate().equals(result2.getDate()))) {
					return result1.getDate().compareTo(result2.getDate());
				} else {
					// lastModified
					if (result1.getLastModified() < result2.getLastModified()) {
						return -1;
					} else if (result1.getLastModified() == result2
							.getLastModified()) {
						return 0;
					} else {
						return 1;
					}
				}
			}
		};
		// Collections.sort is stable, so items the comparator ranks as equal keep their current
		// order.
		Collections.sort(alarms, comp);
	}
}
