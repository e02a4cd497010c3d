/*
 * Runs the screen for creating or editing an alarm, swapping three editor fragments (general,
 * music, photo) into frag_detail as the navigation fragment reports choices. A shared Bundle,
 * storage, carries the form values between them. It starts with defaults, or with an existing
 * alarm's values when the intent has "alarmid", and is re-packed from whichever fragment is
 * visible before switching, previewing or saving. Saving turns the bundle into an AlarmItem,
 * computes its next firing time with calculateDate, writes it through DBHandler and calls
 * myUtil.callService(). onResume builds the screen, and onPause records the visible fragment so
 * the next onResume can restore it.
 */
package lantatix.tools.coolalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

/**
 * Implements the navigation listener so the NavigationFragment can drive fragment swaps through
 * onNavigationChanged.
 */
public class AddAlarmActivity extends FragmentActivity implements
		NavigationFragment.OnNavigationChangedListener {

	private LinearLayout ll_navigation;
	private ImageView iv_preview, iv_yes, iv_no;
	private FrameLayout frag_detail;
	
	private Fragment frag_navigation;
	/**
	 * Created on the first onResume and reused on later resumes, so the arguments and fragment
	 * instances survive a pause.
	 */
	private Fragment addalarmgeneral, addalarmmusic, addalarmphoto;
	private FragmentTransaction ft;
	private Resources res;
	private Context context;
	private DBHandler db;
	private MyUtility myUtil;
	private AlarmItem curr;
	private AlertDialog dialog;
	private RelativeLayout rl_parent;
	
	/**
	 * Stays null until the first onResume. onPause and onNavigationChanged write it, and onResume
	 * and onBackPressed read it.
	 */
	private NavigationFragment.NavigationChoice currFrag = null;
	/**
	 * alarmId keeps the Integer.MIN_VALUE sentinel unless an "alarmid" extra puts the screen in
	 * edit mode. currentColor is only sent to the preview.
	 */
	private int alarmId = Integer.MIN_VALUE, currentColor;
	private boolean isModifying = false, is24;
	/**
	 * Holds the form values under underscore-prefixed keys such as "_et_title" and "_tv_time".
	 * getStorage() also returns it.
	 */
	public  Bundle storage = null;
	private Bundle extras;

	private final View.OnClickListener iv_noClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AddAlarmActivity.this.finish();
		}
	};
	private final View.OnClickListener iv_yesClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the visible fragment is packed. If none is visible, storage keeps the bundle
			// from presetStorage, fillStorage or the last switch.
			if (addalarmgeneral.isVisible()) {
				storage = ((AddAlarmGeneralFragment) addalarmgeneral)
						.packStorage();

			} else if (addalarmmusic.isVisible()) {
				storage = ((AddAlarmMusicFragment) addalarmmusic).packStorage();
			} else if (addalarmphoto.isVisible()) {
				storage = ((AddAlarmPhotoFragment) addalarmphoto).packStorage();
			}

			// Adding alarm
			boolean[] alarmdayToStore = new boolean[7];
			alarmdayToStore[0] = storage.getBoolean("_iv_repeatmonday");
			alarmdayToStore[1] = storage.getBoolean("_iv_repeattuesday");
			alarmdayToStore[2] = storage.getBoolean("_iv_repeatwednesday");
			alarmdayToStore[3] = storage.getBoolean("_iv_repeatthursday");
			alarmdayToStore[4] = storage.getBoolean("_iv_repeatfriday");
			alarmdayToStore[5] = storage.getBoolean("_iv_repeatsaturday");
			alarmdayToStore[6] = storage.getBoolean("_iv_repeatsunday");

			// Store into database
			if (db == null) {
				db = new DBHandler(context);
			}
			Calendar c = calculateDate();

			// The computed date goes into both date arguments and the alarm is stored as
			// activated. The sound flag is true whenever volume is nonzero. An edited alarm keeps
			// its existing color; a new one gets myUtil.assignColor().
			AlarmItem newAlarm = new AlarmItem(storage.getString("_et_title"),
					storage.getString("_et_notes"), c, c, storage
							.getLong("_snooze"), true, isRepeating(alarmdayToStore),
					storage.getBoolean("_vibrate"), storage
							.getInt("_volume") == 0 ? false : true, false,
					alarmdayToStore, storage.getString("_musicPath"),
					storage.getInt("_screenfirst"),
					storage.getInt("_screensecond"),
					storage.getString("_picPath"),
					storage.getInt("_picRotation"), storage.getInt("_volume"),
					Calendar.getInstance().getTimeInMillis(),
					isModifying && curr != null?curr.getBackgroundColor():myUtil.assignColor(), false);

			// A new alarm takes its id from addAlarm. Both paths then go through updateAlarm with
			// that id.
			if (isModifying) {
				newAlarm.setId(alarmId);
			} else {
				int id = db.addAlarm(newAlarm);
				newAlarm.setId(id);
			}
			db.updateAlarm(newAlarm);
			myUtil.callService();
			// The toast time follows the 24-hour setting resolved in onCreate, e.g. "HH:mm" gives
			// 19:05 where "hh:mma" gives 07:05PM.
			SimpleDateFormat sdf;
			if (is24) {
				sdf = new SimpleDateFormat("EEE MMM dd, HH:mm", Locale
						.getDefault());
			} else {
				sdf = new SimpleDateFormat("EEE MMM dd, hh:mma", Locale
						.getDefault());
			}
			String text = sdf.format(newAlarm.getDate().getTime());
			if (isModifying) {
				Toast.makeText(
						context,
						res.getString(R.string.alarmmodifiedsuccess) + " "
								+ text, Toast.LENGTH_LONG).show();
			} else {
				// Only adding a new alarm advances the color, so the next new alarm's
				// assignColor() can differ.
				myUtil.nextColor();
				Toast.makeText(
						context,
						res.getString(R.string.alarmaddedsuccess) + " " + text,
						Toast.LENGTH_LONG).show();
			}
			AddAlarmActivity.this.finish();
			addalarmmusic = null;
			addalarmgeneral = null;
			addalarmphoto = null;
		}
	};

	private final View.OnClickListener iv_previewClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Records the visible tab (0 general, 1 music, 2 photo) and sends it with the preview.
			int previewPreviousNavigation = 0;
			if (addalarmgeneral.isVisible()) {
				storage = ((AddAlarmGeneralFragment) addalarmgeneral)
						.packStorage();
				previewPreviousNavigation = 0;
			} else if (addalarmmusic.isVisible()) {
				storage = ((AddAlarmMusicFragment) addalarmmusic).packStorage();
				previewPreviousNavigation = 1;
			} else if (addalarmphoto.isVisible()) {
				storage = ((AddAlarmPhotoFragment) addalarmphoto).packStorage();
				previewPreviousNavigation = 2;
			}

			myUtil.clearMemory();
			// Opens AlarmReceiver as an activity with the packed form values as extras and
			// "ispreview" set to true.
			Intent intent = new Intent(AddAlarmActivity.this.context,
					AlarmReceiver.class);
			intent.putExtras(storage);
			intent.putExtra("previewBackgroundColor",currentColor);
			intent.putExtra("previewPreviousNavigation", previewPreviousNavigation);
			intent.putExtra("ispreview", true);
			startActivity(intent);
		}
	};
	/**
	 * On ACTION_DOWN it shows the pressed background. On ACTION_UP it restores the blue color,
	 * calls performClick(), and consumes the event so the click listener still runs. Other actions
	 * return false.
	 */
	private final View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.iv_navigation_background);
			} else if (action == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(res.getColor(R.color.samsungblue));
				v.performClick();
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_alarm);
		ll_navigation = (LinearLayout) findViewById(R.id.ll_navigation);
		frag_navigation = (NavigationFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frag_navigation);
		context = getApplicationContext();
		iv_yes = (ImageView) findViewById(R.id.iv_yes);
		iv_no = (ImageView) findViewById(R.id.iv_no);
		iv_preview = (ImageView) findViewById(R.id.iv_preview);
		rl_parent = (RelativeLayout) findViewById(R.id.rl_parent);
		frag_detail = (FrameLayout) findViewById(R.id.frag_detail);

		// Hide the navigation bar while the soft keyboard takes up the screen
		rl_parent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int heightDiff = rl_parent.getRootView().getHeight()
								- rl_parent.getHeight();
						if (Math.abs(heightDiff) > 100) {
							if(ll_navigation!=null){
							ll_navigation.setVisibility(View.GONE);
							}
						} else {
							if(ll_navigation!=null){
							ll_navigation.setVisibility(View.VISIBLE);
							}
						}
					}
				});

		res = getResources();
		myUtil = new MyUtility(context);
		if (extras == null) {
			extras = getIntent().getExtras();
		}

		// detect1224() can return null, and then the stored "sp_24" preference decides, defaulting
		// to 12-hour.
		if (myUtil.detect1224() != null) {
			is24 = myUtil.detect1224();
		} else {
			is24 = myUtil.loadSPBoolean("sp_24", false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs the new configuration.
		Log.e("LANTATIX","Configuration changed at activity: "+newConfig.toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While an alarm is ringing (sp_isringing is set and sp_ringingid is valid), the editor
		// hands over to AlarmReceiver for that alarm and closes itself.
		if (myUtil.loadSPBoolean("sp_isringing")
				&& (myUtil.loadSPInt("sp_ringingid", Integer.MIN_VALUE) != Integer.MIN_VALUE)) {
			Intent intent = new Intent(getApplicationContext(),
					AlarmReceiver.class);
			intent.putExtra("alarmid",
					myUtil.loadSPInt("sp_ringingid"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			iv_yes.setOnClickListener(iv_yesClick);
			iv_no.setOnClickListener(iv_noClick);
			iv_preview.setOnClickListener(iv_previewClick);
			iv_preview.setOnTouchListener(buttonOnTouch);
			iv_no.setOnTouchListener(buttonOnTouch);
			iv_yes.setOnTouchListener(buttonOnTouch);

			frag_detail.post(new Runnable() {
				@Override
				public void run() {

				}

			});

			if (addalarmgeneral == null) {
				addalarmgeneral = new AddAlarmGeneralFragment();

			}

			if (addalarmmusic == null) {
				addalarmmusic = new AddAlarmMusicFragment();

			}

			if (addalarmphoto == null) {
				addalarmphoto = new AddAlarmPhotoFragment();

			}

			// Extras are applied only to fragments without arguments, since a fragment's arguments
			// cannot be replaced once it is active.
			if (extras != null) {

				if (addalarmgeneral.getArguments() == null) {
					addalarmgeneral.setArguments(extras);
				}
				if (addalarmmusic.getArguments() == null) {
					addalarmmusic.setArguments(extras);
				}
				if (addalarmphoto.getArguments() == null) {
					addalarmphoto.setArguments(extras);
				}

				// An "alarmid" extra means edit mode: the alarm is loaded and keeps its own color.
				// The storage == null checks keep values already edited before a pause.
				if (extras.containsKey("alarmid")) {
					isModifying = true;
					db = new DBHandler(context);
					alarmId = extras.getInt("alarmid");
					curr = db.getAlarm(alarmId);
					currentColor = curr.getBackgroundColor();
					if (storage == null) {
						fillStorage(curr);
					}
				} else {
					isModifying = false;
					currentColor = myUtil.assignColor();
					if (storage == null) {
						presetStorage();
					}
				}
			} else {
				isModifying = false;
				currentColor = myUtil.assignColor();
				if (storage == null) {
					presetStorage();
				}
			}

			// Start the initial fragment, or restore the one shown before pausing
			ft = getSupportFragmentManager().beginTransaction();
			// A newly begun transaction has no operations, so this branch is taken exactly when
			// currFrag is still null, i.e. on the first resume.
			if (ft.isEmpty() && currFrag == null) {
				currFrag = NavigationFragment.NavigationChoice.GENERAL;
				ft.add(R.id.frag_detail, addalarmgeneral);
				ft.commit();
			} else {
				// Later resumes re-show the remembered tab with replace, skipping the transaction
				// when that fragment is already visible.
				Fragment targetFragment = null;
				switch (currFrag) {
				case GENERAL:
					if (!addalarmgeneral.isVisible()) {
						targetFragment = addalarmgeneral;
					}
					break;

				case MUSIC:
					if (!addalarmmusic.isVisible()) {
						targetFragment = addalarmmusic;
					}
					break;

				case PHOTO:
					if (!addalarmphoto.isVisible()) {
						targetFragment = addalarmphoto;
					}
					break;
				default:
					if (!addalarmgeneral.isVisible()) {
						targetFragment = addalarmgeneral;
					}
					break;
				}
				if (targetFragment != null) {
					ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frag_detail, targetFragment);
					ft.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Photo is checked first, then music, then general. The first visible one wins, and
		// currFrag is unchanged when none is visible.
		if (addalarmphoto != null && addalarmphoto.isVisible()) {
			currFrag = NavigationFragment.NavigationChoice.PHOTO;
		} else if (addalarmmusic != null && addalarmmusic.isVisible()) {
			currFrag = NavigationFragment.NavigationChoice.MUSIC;
		} else if (addalarmgeneral != null && addalarmgeneral.isVisible()) {
			currFrag = NavigationFragment.NavigationChoice.GENERAL;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the references; onLowMemory rebuilds myUtil if it runs afterwards.
		res = null;
		db = null;
		myUtil = null;

	}

	@Override
	public void onBackPressed() {
		// Leaving from the music tab stops its playback before the activity goes back.
		if (currFrag == NavigationFragment.NavigationChoice.MUSIC) {
			((AddAlarmMusicFragment) addalarmmusic).stopMusic();
		}
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onNavigationChanged(NavigationFragment.NavigationChoice choice) {
		currFrag = choice;
		Fragment targetFragment = null;
		// A choice whose fragment is already visible does nothing. The default case falls back to
		// the general tab.
		switch (choice) {
		case GENERAL:
			if (!addalarmgeneral.isVisible()) {
				targetFragment = addalarmgeneral;
			}
			break;

		case MUSIC:
			if (!addalarmmusic.isVisible()) {
				targetFragment = addalarmmusic;
			}
			break;

		case PHOTO:
			if (!addalarmphoto.isVisible()) {
				targetFragment = addalarmphoto;
			}
			break;
		default:
			if (!addalarmgeneral.isVisible()) {
				targetFragment = addalarmgeneral;
			}
			break;
		}
		// The outgoing fragment's values are packed into storage before replace, so the incoming
		// fragment can start from them.
		if (targetFragment != null) {
			if (addalarmgeneral.isVisible()) {
				storage = ((AddAlarmGeneralFragment) addalarmgeneral)
						.packStorage();
			}
			if (addalarmmusic.isVisible()) {
				storage = ((AddAlarmMusicFragment) addalarmmusic).packStorage();
			}
			if (addalarmphoto.isVisible()) {
				storage = ((AddAlarmPhotoFragment) addalarmphoto).packStorage();
			}
			ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frag_detail, targetFragment);
			ft.commit();
		}
	}

	@Override
	public void onLowMemory() {
		// onDestroy nulls myUtil, so it is recreated here before clearing memory.
		if (myUtil == null) {
			myUtil = new MyUtility(context);
		}
		myUtil.clearMemory();
	}

	/**
	 * Defaults for a new alarm: time is now with seconds zeroed, no repeat days, activated and
	 * vibrating. No "_et_notes" key is written, so saving reads it back as null.
	 */
	private void presetStorage() {
		storage = new Bundle();
		storage.putString("_et_title",
				res.getString(R.string.addalarmtitledefault));
		Calendar now = Calendar.getInstance();
		now.set(Calendar.SECOND, 0);
		storage.putLong("_tv_time", now.getTimeInMillis());
		storage.putBoolean("_iv_repeatmonday", false);
		storage.putBoolean("_iv_repeattuesday", false);
		storage.putBoolean("_iv_repeatwednesday", false);
		storage.putBoolean("_iv_repeatthursday", false);
		storage.putBoolean("_iv_repeatfriday", false);
		storage.putBoolean("_iv_repeatsaturday", false);
		storage.putBoolean("_iv_repeatsunday", false);
		storage.putLong("_snooze", Constants.defaultsnooze);
		storage.putBoolean("_activated", true);
		storage.putBoolean("_vibrate", true);
		storage.putInt("_volume", Constants.defaultvolume);
		storage.putString("_musicPath", Constants.defaultmusicpath);
		storage.putString("_picPath", Constants.defaultpicpath);
		storage.putInt("_picRotation", Constants.defaultcurrentrotation);
		storage.putInt("_screenfirst", Constants.defaultscreenfirst);
		storage.putInt("_screensecond", Constants.defaultscreensecond);

	}

	/**
	 * Mirrors presetStorage using the alarm's saved values. The screen keys come from the alarm's
	 * last music type and position.
	 */
	private void fillStorage(AlarmItem curr) {
		storage = new Bundle();
		storage.putString("_et_title", curr.getTitle());
		storage.putString("_et_notes", curr.getNotes());
		Calendar c = curr.getDate();
		c.set(Calendar.SECOND, 0);
		storage.putLong("_tv_time", c.getTimeInMillis());
		storage.putBoolean("_iv_repeatmonday", curr.getAlarmDay()[0]);
		storage.putBoolean("_iv_repeattuesday", curr.getAlarmDay()[1]);
		storage.putBoolean("_iv_repeatwednesday", curr.getAlarmDay()[2]);
		storage.putBoolean("_iv_repeatthursday", curr.getAlarmDay()[3]);
		storage.putBoolean("_iv_repeatfriday", curr.getAlarmDay()[4]);
		storage.putBoolean("_iv_repeatsaturday", curr.getAlarmDay()[5]);
		storage.putBoolean("_iv_repeatsunday", curr.getAlarmDay()[6]);
		storage.putLong("_snooze", curr.getSnoozeTime());
		storage.putBoolean("_activated", curr.isActivated());
		storage.putBoolean("_vibrate", curr.isVibrate());
		storage.putInt("_volume", curr.getVolume());
		storage.putString("_musicPath", curr.getMusicPath());
		storage.putString("_picPath", curr.getPicPath());
		storage.putInt("_picRotation", curr.getPicRotation());
		storage.putInt("_screenfirst", curr.getMusicLastType());
		storage.putInt("_screensecond", curr.getMusicLastPosition());

	}

	public Bundle getStorage() {
		return storage;
	}

	public Context getContext() {
		return context;
	}

	public void disableAd() {

	}

	public void enableAd() {

	}

	/**
	 * Keeps only the hour and minute from "_tv_time" and places them on today's date with seconds
	 * and milliseconds zeroed. A one-shot alarm that is not after now moves to tomorrow: at 14:00,
	 * a 09:30 alarm becomes tomorrow 09:30. A repeating alarm stays today only if today's slot is
	 * selected and the time is still ahead. Otherwise it moves forward to the next selected
	 * weekday.
	 */
	private Calendar calculateDate(){
		Date received = new Date(storage.getLong("_tv_time"));
		Log.e("LANTATIX","Date received: "+new SimpleDateFormat("yyyy MMM dd HH:mm").format(received));
		boolean[] alarmdaysReceived = { storage.getBoolean("_iv_repeatmonday"),
				storage.getBoolean("_iv_repeattuesday"),
				storage.getBoolean("_iv_repeatwednesday"),
				storage.getBoolean("_iv_repeatthursday"),
				storage.getBoolean("_iv_repeatfriday"),
				storage.getBoolean("_iv_repeatsaturday"),
				storage.getBoolean("_iv_repeatsunday") };

		Calendar newCalendar = Calendar.getInstance();
		
		Calendar now = Calendar.getInstance();
		newCalendar.setTime(received);
		newCalendar.set(Calendar.YEAR,now.get(Calendar.YEAR));
		newCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
		newCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
		newCalendar.set(Calendar.SECOND, 0);
		newCalendar.set(Calendar.MILLISECOND, 0);
		boolean isRepeating = isRepeating(alarmdaysReceived);
		
		if(!isRepeating){
			if(newCalendar.before(now)||newCalendar.equals(now)){

					newCalendar.add(Calendar.DAY_OF_MONTH, 1);

			}
		}else{
			int today = newCalendar.get(Calendar.DAY_OF_WEEK);
			// Converts the Calendar weekday into the Monday-first index used by the repeat array.
			today = MyUtility.todayHelper(today);
			if(alarmdaysReceived[today]&&newCalendar.after(now)){
				
			}else{
			// Count the days until the next selected weekday, wrapping around the week
			int token = 1;
			boolean hasFound = false;
			for (int i = today + 1; i < alarmdaysReceived.length; i++) {
				if (alarmdaysReceived[i]) {
					hasFound = true;
					break;
				} else {
					token++;
				}
			}
			if (!hasFound) {
				for (int i = 0; i < alarmdaysReceived.length; i++) {
					if (alarmdaysReceived[i]) {
						break;
					} else {
						token++;
					}
				}
			}
			newCalendar.add(Calendar.DAY_OF_MONTH, token);
			}
		}
		
		return newCalendar;
	}
	
	/**
	 * True when at least one day is selected; an empty or all-false array gives false.
	 */
	private boolean isRepeating(boolean[] days) {
		boolean result=false;// to be true if any of the days is in repeating
								// mode.
		for (int i = 0; i < days.length; i++) {
			if (days[i]) {
				result = true;
			}
		}
		return  result;
	}
}
