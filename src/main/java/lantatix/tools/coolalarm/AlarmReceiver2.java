/*
 * Shows a page over the lock screen listing alarms that have gone off, each as a coloured box with
 * title and notes, with a clock and optional weather readout. onResume builds the alarm list from
 * the intent's "expired" ids or, without them, from stored alarms flagged as needing handling,
 * saves their handled state, and drawNotes turns the list into views. Two main-thread handlers
 * keep the page live: one redraws the clock each minute, the other re-reads stored weather and
 * rebuilds the boxes on a fixed interval. onPause stops and nulls both; onResume recreates them,
 * so a null handler means its cycle is stopped.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class AlarmReceiver2 extends Activity {

	private DBHandler db;
	private MyUtility myUtil;
	private Context context;
	private AdView adView;
	private ImageView iv_close;
	private Resources res;
	private RelativeLayout rl_content;
	private RelativeLayout rl_alarm;
	private TextView tv_alarm;
	private TextView tv_notes;
	private TextView tv_dayofweek;
	private TextView tv_time;
	private TextView tv_temperature;
	private TextView tv_date;
	private ImageView iv_weather;
	
	/**
	 * Alarms shown, in box order; onResume fills it and drawNotes reads it. On the "expired" path
	 * it still holds quick alarms already deleted from the database, whose boxes drawNotes hides.
	 */
	private ArrayList<AlarmItem> multipleAlarms;
	/**
	 * Taken once in onCreate, so onResume's choice of path and the exits chosen by back and close
	 * stay fixed for the activity's life.
	 */
	private Bundle extras;
	private Bundle storage;
	private AlarmItem curr;
	private boolean is24;
	private boolean isC;
	private boolean isPreview;
	private boolean isTaskRoot;
	private ScrollView sv;
	/**
	 * True from onPause until the next onResume; the weather task checks it to leave the weather
	 * views alone and stop rescheduling while the page is hidden.
	 */
	private boolean onPause = false;

	private Handler timeHandler;
	private Handler weatherHandler;

	private boolean isWeatherShow = false;
	private String[] dummy;
	
	
	/** ------------------------------------- Handlers ---------------------------------------*/

	private final Runnable timeRunnable = new Runnable() {
		public void run() {					
			displayTime();
			Calendar c = Calendar.getInstance();       
			c.set(Calendar.SECOND, 0); 
			c.add(Calendar.MINUTE, 1);            
			// Waits until the next whole minute, keeping the current milliseconds: at 10:15:42.300
			// the target is 10:16:00.300, a delay of about 18,000 ms, so each tick lands just
			// after the minute turns.
			timeHandler.postDelayed(timeRunnable, c.getTimeInMillis()-Calendar.getInstance().getTimeInMillis());
			}
		};
		
	private final Runnable weatherRunnable = new Runnable() {
		public void run() {			
			// Starts one refresh; the task posts the next one itself, so the cycle runs only while
			// weatherHandler stays non-null.
			new weatherTask().execute(dummy);
			}
		};

	private class weatherTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {		
				
			// The background step only makes sure the utility exists; all reading and drawing
			// happens in onPostExecute on the main thread.
			if (myUtil == null)
				myUtil = new MyUtility(context);
				
			return null;
			}
			
		@Override
		protected void onPostExecute(String result)  { 
				
			float temperatureValue;
			String weatherValue;	

			if (myUtil == null)
				myUtil = new MyUtility(context);
			
			// While paused the weather views are left untouched and no refresh is posted; the box
			// redraw below still runs.
			if (!onPause) {
			if (!myUtil.loadSPBoolean("sp_weathershow", false)) {
				tv_temperature.setVisibility(View.INVISIBLE);
				iv_weather.setVisibility(View.INVISIBLE);
				}

				else { 
					// Float.MIN_VALUE serves as the nothing-stored marker, so the temperature is
					// hidden when no reading was saved.
					temperatureValue = myUtil.loadSPFloat("sp_temperature", Float.MIN_VALUE);
					weatherValue = myUtil.loadSPString("sp_weather", null);

					if (temperatureValue != Float.MIN_VALUE) {

						DecimalFormat df = new DecimalFormat("0.0");

						if (isC) {
							tv_temperature.setText(df.format(temperatureValue)+"ºC");
						} else {
							// Stored values are Celsius: 20.0 becomes 20*9/5+32 = 68.0, shown as
							// "68.0ºF".
							temperatureValue = (temperatureValue*9/5)+32;
							tv_temperature.setText(df.format(temperatureValue)+"ºF");
						}
					} else {
						tv_temperature.setVisibility(View.INVISIBLE);
					}

					if (weatherValue != null)
						iv_weather.setImageResource(R.drawable.weather_empty);
					else 
						iv_weather.setVisibility(View.INVISIBLE);
							
					// Ends the refresh cycle once onPause, or onResume because weather display was
					// turned off, has nulled the handler.
					if (weatherHandler != null)
						weatherHandler.postDelayed(weatherRunnable, Constants.AUTOWEATHERUPDATEAR2INTERVAL);
					}
				}
			
			// Runs even while paused: the boxes are cleared and rebuilt each refresh, so the
			// weather box picks up newly stored text without views piling up.
			rl_alarm.removeAllViews();
			drawNotes(); 
			}

	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_receiver2);
		
		context = this;
		Window win= getWindow();
		// Lets the page show over the lock screen, dismiss the keyguard and switch the screen on
		// when it starts.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		res=getResources();
		
		db = new DBHandler(context);
		myUtil = new MyUtility(context);
		
		extras=getIntent().getExtras();

		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rl_alarm = (RelativeLayout) findViewById(R.id.rl_alarm);
		tv_dayofweek = (TextView) findViewById(R.id.tv_dayofweek);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		tv_date = (TextView) findViewById(R.id.tv_date);
		iv_weather = (ImageView) findViewById(R.id.iv_weather);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		sv = (ScrollView) findViewById(R.id.sv);
		
		adView = (AdView) findViewById(R.id.adView);
		}

	@Override
	public void onLowMemory() {
		if (myUtil == null)
			myUtil = new MyUtility(context);

		myUtil.clearMemory();     
         }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
		}

	@Override
	protected void onResume() {
		super.onResume();
		
		onPause = false;
		
		if (db == null)
			db = new DBHandler(context);
		
		// With no extras, multipleAlarms keeps its earlier value, which is null on first start, so
		// drawNotes draws no boxes.
		if (extras != null) {
			
			if (extras.containsKey("expired")) {
				ArrayList<Integer> expired = extras.getIntegerArrayList("expired");
				
				multipleAlarms = new ArrayList<AlarmItem>();
				
				// Ids with no stored alarm are skipped, so the list can be shorter than the id
				// list; order follows the ids.
				for (int i=0; i<expired.size(); i++) {
					AlarmItem toAdd = db.getAlarm(expired.get(i));
					if (toAdd != null) {
						multipleAlarms.add(toAdd);			
						
						if (i == 0)
							curr = toAdd;
						}
					}
				
				for (int i=0; i<multipleAlarms.size(); i++) {
					if (multipleAlarms.get(i).isQuickAlarm()) {
						// Quick alarms are deleted from the database but stay in the list, so
						// index positions remain valid; drawNotes hides their boxes.
						db.deleteAlarm(multipleAlarms.get(i));
					} else {
						multipleAlarms.get(i).setReqHandling(false);
						db.updateAlarm(multipleAlarms.get(i));
						
						// A repeating alarm whose date has passed is recomputed in the database
						// and the fresh copy replaces it at the same index, keeping box order.
						if (multipleAlarms.get(i).isRepeated()
								&& multipleAlarms.get(i).getDate().before(Calendar.getInstance())) {
							int id = multipleAlarms.get(i).getId();
							db.recomputeAlarm(id);
							multipleAlarms.remove(i);
							multipleAlarms.add(i, db.getAlarm(id));
							}
						}
					}
				
				} else {
					// Without an id list, every stored alarm flagged as needing handling is shown,
					// except quick ones, which are deleted instead.
					ArrayList<AlarmItem> alarms = db.getAllAlarms();
					multipleAlarms = new ArrayList<AlarmItem>();
		
					for (int i=0; i<alarms.size(); i++) {
						if (alarms.get(i).isReqHandling()) {
							if (alarms.get(i).isQuickAlarm()) {
								db.deleteAlarm(alarms.get(i));
								} else {
									alarms.get(i).setReqHandling(false);
									multipleAlarms.add(alarms.get(i));
									db.updateAlarm(alarms.get(i));
									}
								}
							}
					}
			}
		
		iv_close.setOnTouchListener(buttonOnTouch);
		
		// The detected 12/24-hour setting wins; the saved preference is used only when detection
		// returns null.
		if (myUtil.detect1224() != null)
			is24 = myUtil.detect1224();
		else
			is24 = myUtil.loadSPBoolean("sp_24", false);
		
		isC = myUtil.loadSPBoolean("sp_c", true);
		
		isWeatherShow = myUtil.loadSPBoolean("sp_weathershow", false);
		
		float temperatureValue;
		String weatherValue;
		
		if (isWeatherShow) {
			temperatureValue = myUtil.loadSPFloat("sp_temperature", Float.MIN_VALUE);
			weatherValue = myUtil.loadSPString("sp_weather", null);
			
			// onPause drops the handler, so each resume with weather on schedules the next refresh
			// 15 minutes on.
			if (weatherHandler == null) {
				weatherHandler = new Handler();
				weatherHandler.postDelayed(weatherRunnable, Constants.AUTOWEATHERUPDATEAR2INTERVAL);
				}
			} else {
				if (weatherHandler != null) {
					weatherHandler.removeCallbacks(weatherRunnable);
					weatherHandler = null;
					}
				
				temperatureValue = Float.MIN_VALUE;
				weatherValue = null;
				}
		
		if (isWeatherShow) {
			// Both stored values are needed to show the readout; if either is missing the
			// temperature is hidden and the unknown-weather icon is shown.
			if (weatherValue != null && temperatureValue != Float.MIN_VALUE) {
				tv_temperature.setVisibility(View.VISIBLE);
				iv_weather.setVisibility(View.VISIBLE);

			DecimalFormat df = new DecimalFormat("0.0");

			if (isC) {
				tv_temperature.setText(df.format(temperatureValue)+"ºC");
				} else {
					temperatureValue = (temperatureValue*9/5)+32;
					tv_temperature.setText(df.format(temperatureValue)+"ºF");
					}
			
				iv_weather.setImageResource(R.drawable.weather_empty);
				} else { 
					tv_temperature.setVisibility(View.INVISIBLE);
					iv_weather.setImageResource(R.drawable.weather_unknown);
					}
			} else { 
				tv_temperature.setVisibility(View.INVISIBLE);
				iv_weather.setVisibility(View.INVISIBLE);
				}
		
		//date & time
		displayTime();
		
	    // Null after onPause, so the clock cycle restarts here; posting at once runs displayTime
	    // again and schedules the next minute.
	    if (timeHandler == null) {
			timeHandler = new Handler();
	    	timeHandler.post(timeRunnable);
	    	}
		
		// Boxes survive pause and resume, so they are drawn only into an empty container,
		// preventing duplicates.
		if (rl_alarm.getChildCount() == 0)
			drawNotes();
		
		}

	@Override
	public void onBackPressed() {
		// Back leaves only in preview or when launched with an "expired" list; otherwise a toast
		// from the backdisabled string is shown.
		if (isPreview)
			finish();
		else {
			if (extras != null && extras.containsKey("expired")) {
				finish();
				} else {
					Toast.makeText(context, res.getString(R.string.backdisabled), Toast.LENGTH_SHORT).show();
					}
			}
		}

	@Override
	protected void onPause() {
		super.onPause();
		onPause = true;
		
		// The clock ticks and the weather refreshes stop; onResume starts both again.
		if (timeHandler != null)
			timeHandler.removeCallbacksAndMessages(null);
	    timeHandler = null;
		if (weatherHandler != null)
			weatherHandler.removeCallbacks(weatherRunnable);
		weatherHandler = null;
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		}
	
	private void drawNotes() {
		
		// A random id for the weather box, which the first alarm box is placed below.
		int WEATHERBOXID = (new Random()).nextInt();
		
		RelativeLayout weatherBox = null;
		
		RelativeLayout boxes[] = null;
		TextView titles[] = null;
		TextView notes[] = null;
		
		// The weather box is built only when weather display is on and a weather string is stored.
		if (myUtil.loadSPBoolean("sp_weathershow", false)) {
			if (myUtil.loadSPString("sp_weatherString", null) != null) {
				weatherBox = new RelativeLayout(this);
				weatherBox.setPadding((int)res.getDimension(R.dimen.normalgap),
						(int)res.getDimension(R.dimen.normalgap), 
						(int)res.getDimension(R.dimen.normalgap), 
						(int)res.getDimension(R.dimen.normalgap));
				weatherBox.setId(WEATHERBOXID);
				weatherBox.setBackgroundColor(res.getColor(R.color.transparentwhite));
				weatherBox.setGravity(Gravity.CENTER_HORIZONTAL);
				RelativeLayout.LayoutParams weatherParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
				weatherParams.bottomMargin = (int)res.getDimension(R.dimen.normalgap);
				weatherBox.setLayoutParams(weatherParams);
				
				TextView weatherTitle = new TextView(this);
				// Ids 10 and 11 repeat in every box; RelativeLayout resolves BELOW among children
				// of the same parent, so each box's notes line sits under its own title.
				weatherTitle.setId(10);
				RelativeLayout.LayoutParams weatherTitle_params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
				weatherTitle_params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
				weatherTitle.setLayoutParams(weatherTitle_params);
				weatherTitle.setGravity(Gravity.CENTER_HORIZONTAL);
				weatherTitle.setTextColor(res.getColor(R.color.darkgray));
				weatherTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				weatherTitle.setText("Weather today: "+myUtil.loadSPString("sp_weatherString"));
				
				TextView weatherNotes = new TextView(this);
				weatherNotes.setId(11);
				RelativeLayout.LayoutParams weatherNotes_params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
				weatherNotes_params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
				weatherNotes_params.addRule(RelativeLayout.BELOW, weatherTitle.getId());
				weatherNotes.setLayoutParams(weatherNotes_params);
				weatherNotes.setGravity(Gravity.CENTER_HORIZONTAL);
				weatherNotes.setTextColor(res.getColor(R.color.darkgray));
				weatherNotes.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				if (myUtil.loadSPString("sp_weatherCode", null) != null)
					weatherNotes.setText(myUtil.loadSPString("sp_weatherCode"));
				else
					weatherNotes.setText("");
				
				weatherBox.addView(weatherTitle);
				weatherBox.addView(weatherNotes);
				}
			}
		
		// The weather box is added only inside this block, so with no alarms the container stays
		// empty.
		if (multipleAlarms != null && multipleAlarms.size() > 0) {
			
			boxes = new RelativeLayout[multipleAlarms.size()];
			titles = new TextView[multipleAlarms.size()];
			notes = new TextView[multipleAlarms.size()];
			
			for (int i=0; i<multipleAlarms.size(); i++) {
				boxes[i] = new RelativeLayout(this);
				boxes[i].setPadding((int)res.getDimension(R.dimen.normalgap),
						(int)res.getDimension(R.dimen.normalgap), 
						(int)res.getDimension(R.dimen.normalgap), 
						(int)res.getDimension(R.dimen.normalgap));
				// The box takes the alarm's id so the next box can anchor below it by that same
				// id.
				boxes[i].setId(multipleAlarms.get(i).getId());
				// Subtracting Integer.MIN_VALUE wraps around and flips the highest bit, the top
				// alpha bit: 0x00FF0000 becomes 0x80FF0000 and 0x80FF0000 becomes 0x00FF0000.
				boxes[i].setBackgroundColor(multipleAlarms.get(i).getBackgroundColor()-Integer.MIN_VALUE);
				boxes[i].setGravity(Gravity.CENTER_HORIZONTAL);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
				params.bottomMargin = (int)res.getDimension(R.dimen.smallgap);
				params.topMargin = (int)res.getDimension(R.dimen.smallgap);
				
				if (i == 0) {
					// The first box goes under the weather box only when a weather string is
					// stored; otherwise it sits at the top.
					if (myUtil.loadSPString("sp_weatherString", null) != null)
						params.addRule(RelativeLayout.BELOW, WEATHERBOXID);
				} else {
					params.addRule(RelativeLayout.BELOW, multipleAlarms.get(i-1).getId());
					}
				boxes[i].setLayoutParams(params);
				
				titles[i] = new TextView(this);
				titles[i].setId(10);
				RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
				title_params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
				titles[i].setLayoutParams(title_params);
				titles[i].setGravity(Gravity.CENTER_HORIZONTAL);
				titles[i].setTextColor(res.getColor(R.color.darkgray));
				titles[i].setTextAppearance(this, R.style.mystyle_normal);
				titles[i].setTypeface(null, Typeface.BOLD);
				if (multipleAlarms.get(i).getTitle() == null || multipleAlarms.get(i).getTitle().length() == 0)
					titles[i].setText(res.getString(R.string.notitle));
				else
					titles[i].setText(multipleAlarms.get(i).getTitle());
				
				notes[i] = new TextView(this);
				notes[i].setId(11);
				RelativeLayout.LayoutParams notes_params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
				notes_params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
				notes_params.addRule(RelativeLayout.BELOW, titles[i].getId());
				notes[i].setLayoutParams(notes_params);
				notes[i].setGravity(Gravity.CENTER_HORIZONTAL);
				notes[i].setTextColor(res.getColor(R.color.darkgray));
				notes[i].setTextAppearance(this, R.style.mystyle_normal);
				if (multipleAlarms.get(i).getNotes() != null && multipleAlarms.get(i).getNotes().length() > 0)
					notes[i].setText(multipleAlarms.get(i).getNotes());
				else
					notes[i].setText(res.getString(R.string.nonotes));
				
				boxes[i].addView(titles[i]);
				boxes[i].addView(notes[i]);
				}
		
			if (weatherBox != null)
				rl_alarm.addView(weatherBox);
				
			for (int i=0; i<boxes.length; i++) {
				rl_alarm.addView(boxes[i]);
				
				// Quick-alarm boxes are still added, so the next box's BELOW rule finds its anchor
				// id, but are set GONE and take no space.
				if (multipleAlarms.get(i).isQuickAlarm())
					boxes[i].setVisibility(View.GONE);
				}
			}
		
		}
	
	private void displayTime() {	
			
		//day
		Date date = new Date();
		// Formats use the default locale, so day and month names follow the device language.
		SimpleDateFormat sdf =  new SimpleDateFormat("EEEE", Locale.getDefault());
		tv_dayofweek.setText(sdf.format(date));
			
		//date
		SimpleDateFormat sdf1 =  new SimpleDateFormat("MMMM dd", Locale.getDefault());
		// The leading newline starts the date on its second line; a suffix from the tv_date2
		// resource follows.
		tv_date.setText("\n"+sdf1.format(date)+getResources().getString(R.string.tv_date2));

		//time
		SimpleDateFormat sdf2;
		// At 14:05 this shows "14:05" in 24-hour mode or, in an English locale, "02:05PM".
		if (is24)
			sdf2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
		else
			sdf2 = new SimpleDateFormat("hh:mma", Locale.getDefault());
		tv_time.setText(sdf2.format(date));
	
		}
	
	private final View.OnTouchListener buttonOnTouch = new View.OnTouchListener()  {
		 
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	boolean isHandled = false;

			// Returning true for ACTION_DOWN is what makes the view receive the matching
			// ACTION_UP, where the exit happens.
			if (event.getAction() == MotionEvent.ACTION_DOWN)  {
				v.setBackgroundResource(R.drawable.iv_navigation_background);
				isHandled = true;
				}
			else if (event.getAction() == MotionEvent.ACTION_UP)  {
				v.setBackgroundColor(res.getColor(R.color.samsungblue));
				isHandled = true;
				
				// Exit route: preview finishes; an "expired" launch opens the splash screen first;
				// otherwise the app either exits or goes back to its main screen.
				if (isPreview) {
					finish();
					} else {
						if (extras != null && extras.containsKey("expired")) {
							Intent splash = new Intent (context, SplashActivity.class);
							startActivity(splash);
							finish();
							} else {
								// As task root, closing the page ends the whole process rather
								// than just this activity.
								if (isTaskRoot())
									System.exit(0);
								else {
									ActivityManager am =(ActivityManager)getSystemService(ACTIVITY_SERVICE);
									List<ActivityManager.RunningTaskInfo> tasks;
									// The first entry is the most recent task; if it holds only
									// this activity the page just finishes, otherwise MainActivity
									// starts with the same extras without this page finishing.
									tasks = am.getRunningTasks(10);
									if (tasks.get(0).numActivities == 1 && tasks.get(0).topActivity.getClassName().equals(getClass().getName())) {
										finish();
										} else {								
											Intent i = new Intent(context, MainActivity.class);
											if (extras != null)
												i.putExtras(extras);
											startActivity(i);						
											}
										}
								}
							}
				}
				return isHandled;
        	}
		};

}
