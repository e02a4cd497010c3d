/*
 * Runs the main screen of an alarm app: a clock, a date line, optional cached weather, the list of
 * alarms from DBHandler shown through AlarmAdapter, and a side drawer menu. onResume rebuilds the
 * screen every time it comes back. If a preference says an alarm is ringing, it sends the ids of
 * due alarms to AlarmReceiver and stops there; otherwise it reloads the menu and alarms, binds
 * listeners and starts a clock refresh aligned to the minute. onPause nulls res, db and myUtil and
 * stops the handlers, so code using them must run while the screen is resumed. Every alarm change
 * updates both the adapter and the database, then calls myUtil.callService().
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

/**
 * Most fields are filled lazily in onResume, because onPause clears several of them and they must
 * be rebuilt on return.
 */
public class MainActivity extends Activity
{
	/********************************************************************************************************************************************
	 * 
	 * LOCAL VARIABLES
	 * 
	 ********************************************************************************************************************************************/
	
	private Context context;
	
	/**
	 * The custom-minutes field of the second quick-nap dialog; setQuickNap reads its text as the
	 * nap length.
	 */
	private EditText et_quicknap2;
	
	/**
	 * quicknapDialog offers preset nap lengths and quicknapDialog2 asks for custom minutes; both
	 * are built anew each time they are opened.
	 */
	private Dialog quicknapDialog,quicknapDialog2;
	
	/**
	 * True from onPause until the next onResume; weatherTask checks it so it does not update views
	 * while the screen is paused.
	 */
	private boolean onPause=false;
	
	/**
	 * Error-report dialog created by sendErrorMail and dismissed in onDestroy.
	 */
	private AlertDialog errorD;
	
	private String provider;
	private Location location;
	private LocationManager locationManager;
	private Criteria criteria=new Criteria();
	
	private int weatherCondition;
	private float temperatureValue;
	
	/**
	 * db and myUtil are recreated in onResume when null, because onPause sets them to null.
	 */
	private DBHandler db;
	private MyUtility myUtil;
	
	/**
	 * Chooses 24-hour time; taken from myUtil.detect1224() when that returns non-null, otherwise
	 * from the sp_24 preference, which defaults to false.
	 */
	private boolean is24;
	
	/**
	 * Chooses Celsius for the temperature; read from sp_c, which defaults to true.
	 */
	private boolean isC;
	
	/**
	 * Backing list given to aAdapter when the adapter is first built; the ringing path in onResume
	 * also reassigns it.
	 */
	private List<AlarmItem> alarms;
	
	/**
	 * Drawer entries; their order must match the positions handled in menuItemClick.
	 */
	private List<MenuItem> myMenu;
	
	private XmlPullParser xpp;
	
	private ImageView iv_15,iv_30,iv_60,iv_90,iv_120,iv_custom;
	private ImageView iv_settings,iv_addalarm,iv_lighting,iv_weather;
	
	private TextView tv_dayofweek,tv_time,tv_date,tv_temperature;
	
	private RelativeLayout rl_content,rl_main;

	private LinearLayout ll_navigation;
	private DrawerLayout dl_main;
	private ListView lv_menu,lv_alarm;
	
	private Resources res;
	
	private MenuItemAdapter mAdapter;
	private AlarmAdapter aAdapter;
	
	/**
	 * weatherHandler exists only while weather display is on and is set to null when it is turned
	 * off; timeHandler lives as long as the activity.
	 */
	private Handler weatherHandler,timeHandler=new Handler();
	
	private ActionBarDrawerToggle mDrawerToggle;
	
	private weatherTask wt;
	
	private MenuState currentMenuState=MenuState.CLOSED;
	
	/**
	 * Nap length in minutes chosen in the last setQuickNap call.
	 */
	private int quicknapminutes;
	
	/**
	 * Offset, from the first visible row, of the next row that alarmRunnable fades in;
	 * animateAlarms resets it to 0.
	 */
	private int alarmAnimationHelper=0;
	private Handler alarmHandler=new Handler();
	/**
	 * Each row fades for ANIMATIONDURATION and the next row starts after the same gap, so one fade
	 * begins as the previous ends.
	 */
	private static final long ANIMATIONDURATION = 250;
	private static final long ANIMATIONGAP = ANIMATIONDURATION;
	
	/**
	 * Adapter position of the quick alarm being modified; set before preparelightingDialog(false)
	 * and read by quicknapModifyClick and the custom-minutes dialog.
	 */
	private int quicknapPosition;
	
	/**
	 * While true, dispatchTouchEvent swallows every touch and long clicks are refused;
	 * animateAlarms sets it and the last alarmRunnable pass clears it.
	 */
	private boolean animating=false;
	private boolean alarmAnimationHelper2=false;
	/**
	 * Argument array passed to weatherTask.execute.
	 */
	private String []dummy;
	
	/**
	 * Last drawer slide fraction reported by onDrawerSlide; starts at Float.MIN_VALUE until the
	 * drawer first moves.
	 */
	private float mySlideOffset=Float.MIN_VALUE;
	

	@Override
	public void onLowMemory()
	{
		// myUtil may have been nulled by onPause, so it is rebuilt before its memory is cleared.
		if(myUtil==null)
		{
			myUtil=new MyUtility(context);
		}
		
		myUtil.clearMemory();
	}

	/**
	 * Handles intents sent to the running instance: a set-alarm request adds an alarm, and a
	 * "killNow" extra set to true sends the task to the back and finishes the activity.
	 */
	@Override
	public void onNewIntent(Intent i)
	{
		
		context = this;
		
		if (i.getAction()!=null && i.getAction().equals(
				AlarmClock.ACTION_SET_ALARM))
		{
			
			this.setAlarmIntentReceived(i);
		}
		else if(i.getExtras()!=null && i.getExtras().containsKey("killNow"))
		{
			Bundle data=i.getExtras();
			
			if(data.getBoolean("killNow",false))
			{
				moveTaskToBack(true);
				finish();
			}
		}
	}

	/**
	 * Looks up only the views that displayTime, displayWeather and the drawer runnables need; the
	 * rest are found in onResume. A set-alarm launch intent is handled right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		context=this;
		
		tv_dayofweek=(TextView)findViewById(R.id.tv_dayofweek);
		tv_time=(TextView)findViewById(R.id.tv_time);
		tv_date=(TextView)findViewById(R.id.tv_date);
		tv_temperature=(TextView)findViewById(R.id.tv_temperature);
		iv_weather=(ImageView)findViewById(R.id.iv_weather);
		
		rl_content=(RelativeLayout)findViewById(R.id.rl_content);
		
		dl_main=(DrawerLayout) findViewById(R.id.dl_main);
		
		ll_navigation=(LinearLayout)findViewById(R.id.ll_navigation);
		
		rl_main=(RelativeLayout)findViewById(R.id.rl_main);
		
		if(this.getIntent()!=null)
		{
			Intent i=this.getIntent();
			
			if (i.getAction()!=null && i.getAction().equals(
					AlarmClock.ACTION_SET_ALARM))
			{
				
				// At this point onResume has not run, so db and myUtil fields are still null;
				// setAlarmIntentReceived builds its own instances and skips aAdapter when it is
				// null.
				this.setAlarmIntentReceived(i);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The guards below rebuild the objects that onPause set to null, and create them on the
		// first resume.
		if(context==null)
		{
			context=this;
		}
		
		if(res==null)
		{
			res=getResources();
		}
		
		if(myUtil==null)
		{
			myUtil=new MyUtility(context);
		}
		
		if(db==null)
		{
			db=new DBHandler(context);
		}
		
		// While an alarm is ringing, the screen hands control to AlarmReceiver instead of showing
		// the list.
		if(myUtil.loadSPBoolean("sp_isringing"))
		{			
			Log.e("ALARMAPP", "ringing");
			
			Intent intent = new Intent(getApplicationContext(),AlarmReceiver.class);	
			ArrayList<Integer> ids = new ArrayList<Integer>();
			
			this.alarms = db.getAllAlarms();
			
			Log.e("ALARMAPP", "Alarm size: "+alarms.size());
			
			for(int r=0;r<alarms.size();r++)
			{
				myUtil.debugAlarm(alarms.get(r));
				
				// An id is sent if its alarm is flagged as needing handling, or if it is a quick
				// alarm whose time has passed; for example, a quick alarm set for 10:00 is
				// included at 10:05.
				if(alarms.get(r).isReqHandling() || (alarms.get(r).isQuickAlarm() && alarms.get(r).getDate().before(Calendar.getInstance())))
				{
					ids.add(alarms.get(r).getId());
				}
			}
			
			intent.putIntegerArrayListExtra("alarmids",ids);
				
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			// Returning here skips all list, drawer and clock setup for this resume.
			return;
		}
		
		onPause=false;
		
		populateMenu();
		
		populateAlarm();
		
		// detect1224 returns a nullable Boolean; null means the system setting could not be used,
		// so the saved preference decides.
		if(myUtil.detect1224()!=null)
		{
			is24=myUtil.detect1224();
		}
		else
		{
			is24=myUtil.loadSPBoolean("sp_24", false);
		}
		
		isC=myUtil.loadSPBoolean("sp_c", true);
		
		/*Menu*/
		
		if(mAdapter==null)
		{
			// The adapter is created once over the myMenu list; populateMenu refills that same
			// list in place, so the adapter shows new strings without being rebuilt.
			mAdapter=new MenuItemAdapter(context,R.layout.menulayout,myMenu);
		}
		
		if(lv_menu==null)
		{
			lv_menu=(ListView)findViewById(R.id.lv_menu);
			
		}
		
		lv_menu.setAdapter(mAdapter);
		lv_menu.setOnItemClickListener(menuItemClick);
		
		/*ALARMS*/
		
		lv_alarm=(ListView)findViewById(R.id.lv_alarm);
		
		// aAdapter was created or refilled by populateAlarm a few lines above.
		lv_alarm.setAdapter(this.aAdapter);
		lv_alarm.setOnItemLongClickListener(alarmItemLongClick);
		lv_alarm.setOnItemClickListener(alarmItemClick);
		lv_alarm.setItemsCanFocus(true);
		lv_alarm.requestFocus();
		lv_alarm.invalidateViews();
		
		final TextView emptyText = (TextView) findViewById(R.id.tv_empty);
		final TextView emptyText2 = (TextView) findViewById(R.id.tv_empty2);
		final ImageView view1 = (ImageView) findViewById(R.id.iv_empty);

		RelativeLayout emptylayout = (RelativeLayout) findViewById(android.R.id.empty);

		// The empty view shows two text parts, padded with spaces so they read as one sentence
		// around the image.
		emptyText.setText(res.getString(R.string.mainemptytext1) + " ");
		emptyText2.setText(" " + res.getString(R.string.mainemptytext2));
		
		lv_alarm.setEmptyView(emptylayout);
		lv_alarm.setSelector(R.drawable.myselector);
		
		
		// Rows are redrawn once scrolling stops, so any time-dependent content in rows that
		// scrolled into view is current.
		lv_alarm.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
						lv_alarm.invalidateViews();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
			{
			}
		});

		
		Drawable d = res.getDrawable(android.R.drawable.divider_horizontal_bright);
		// Alpha 100 out of 255 makes the divider faint.
		d.setAlpha(100);
		lv_alarm.setDivider(d);
		
		/*SETTINGS*/
		
		iv_settings=(ImageView)findViewById(R.id.iv_settings);
		// Both listeners are needed: onTouch changes the background and itself calls performClick
		// on ACTION_UP, which runs this click listener.
		iv_settings.setOnClickListener(toggleMenuClick);
		iv_settings.setOnTouchListener(this.onTouch);
		
		iv_addalarm=(ImageView)findViewById(R.id.iv_addAlarm);
		iv_addalarm.setOnClickListener(addAlarmClick);
		iv_addalarm.setOnTouchListener(this.onTouch);
		
		iv_lighting=(ImageView)findViewById(R.id.iv_lighting);
		iv_lighting.setOnClickListener(lightingClick);
		iv_lighting.setOnTouchListener(this.onTouch);
		
		/*DRAWER STUFF*/
		
		if(mDrawerToggle==null)
		{
			
			// The toggle is created once; its callbacks keep currentMenuState in step when the
			// user drags the drawer instead of using toggleMenu.
			mDrawerToggle = new ActionBarDrawerToggle(this, dl_main,
					android.R.drawable.star_big_on,
					R.string.Open, R.string.Closed)
			{
				
				@Override
				public void onDrawerClosed(View view)
				{
					currentMenuState = MenuState.CLOSED;
				}
			
				@Override
				public void onDrawerOpened(View drawerView)
				{
					currentMenuState = MenuState.OPEN;
				}
				
				@Override
				public void onDrawerSlide(View drawerView,float slideOffset)
				{
					mySlideOffset=slideOffset;
				}
			};
		}
		
		dl_main.setDrawerListener(mDrawerToggle);
		// Posted so the drawer closes after the layout pass, when closeDrawer has a laid-out
		// drawer view to act on.
		dl_main.post(new Runnable()
		{
			@Override
			public void run()
			{
				dl_main.closeDrawer(lv_menu);
			}
		});
		
		/*OTHERS*/
		displayWeather();

		if(myUtil.loadSPBoolean("sp_weathershow", false))
		{
			if(weatherHandler==null)
			{
				weatherHandler=new Handler();
				// The first refresh comes 90 minutes on. The handler is only created
				// while it is null, so repeated resumes do not queue extra first runs.
				weatherHandler.postDelayed(weatherRunnable, Constants.AUTOWEATHERUPDATEINTERVAL);
			}
		}
		else
		{
			if(weatherHandler!=null)
			{
				weatherHandler.removeCallbacks(weatherRunnable);
				weatherHandler=null;
			}
		}
		
		// displayTime fills the clock at once; timeRunnable then runs right away and reschedules
		// itself for each following minute.
		displayTime();
		timeHandler.post(timeRunnable);
		
		// True while the screen is resumed; onPause sets it back to false.
		if(alarmAnimationHelper2==false)
		{
			alarmAnimationHelper2=true;
		}
	}
	
	@Override
	protected void onPause()
	{
		// Clears the helpers and marks the pause before stopping callbacks, so a weatherTask
		// finishing later sees onPause as true.
		super.onPause();
		
		onPause=true;
		alarmAnimationHelper2=false;
		res=null;
		db=null;
		myUtil=null;
		wt=null;
		currentMenuState = MenuState.CLOSED;
		
		// Closes the drawer through dl_mainRunnable, which retries until lv_menu exists.
		dl_main.post(this.dl_mainRunnable);
		
		if(timeHandler!=null)
		{
			timeHandler.removeCallbacks(timeRunnable);
		}
		
		if(weatherHandler!=null)
		{
			// Removes the pending weather refresh and any other queued messages on that handler.
			weatherHandler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Dismissal failures are ignored, for example when the dialog's window is already gone;
		// errorD is cleared either way.
		if(errorD!=null)
		{
			try
			{
				errorD.dismiss();
			}
			catch(Exception e)
			{
			}
			finally
			{
				errorD=null;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true with no items added keeps an empty options menu.
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes an open drawer; otherwise it asks for confirmation before quitting.
		if (currentMenuState!=MenuState.CLOSING && currentMenuState!=MenuState.OPENING)
		{
			if (currentMenuState==MenuState.OPEN)
			{
				this.toggleMenu();
			}
			else
			{
				// The integer resource myDialog is used as the dialog theme id here and in the
				// other dialogs.
				Dialog quitd = new Dialog(context, res.getInteger(R.integer.myDialog));
				quitd.setContentView(R.layout.quitdialog);
				quitd.setCancelable(false);
				quitd.setTitle(this.res.getString(R.string.quitdialogtitle));
				quitd.setCanceledOnTouchOutside(false);
				
				ImageView quit_yes = (ImageView) quitd.findViewById(R.id.yes);
				ImageView quit_no = (ImageView) quitd.findViewById(R.id.no);
				
				quit_yes.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Ends the whole process rather than finishing the activity.
						System.exit(0);
					}
				});
				
				quit_no.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						quitd.dismiss();
					}
				});
				
				quitd.show();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware menu key toggles the drawer and is always consumed, even when no toggle
		// happens.
		if(keyCode==KeyEvent.KEYCODE_MENU)
		{
			if (currentMenuState!=MenuState.CLOSING && currentMenuState!=MenuState.OPENING)
			{
				this.toggleMenu();
			}
			
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// onPostCreate runs before onResume, which creates mDrawerToggle, so on a first launch the
		// toggle is still null here.
		if (mDrawerToggle!=null)
		{
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While the alarm rows are animating, every touch is consumed so the list cannot be used
		// mid-animation.
		return animating ? true : super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Adds an alarm from an external set-alarm intent. It uses local MyUtility and DBHandler
	 * instances because the fields may be null when called from onCreate.
	 */
	public void setAlarmIntentReceived(Intent data)
	{
		String message = this.getResources().getString(R.string.addalarmtitledefault);

		MyUtility myUtil = new MyUtility(context);
		DBHandler db = new DBHandler(context);

		if (data != null)
		{

			if (data.hasExtra(AlarmClock.EXTRA_MESSAGE))
			{
				message = data.getExtras().getString(AlarmClock.EXTRA_MESSAGE);

				 // Long titles are cut to 19 characters: a 25-character message becomes its first
				 // 16 characters plus "...", while a message of 19 or fewer characters is kept
				 // whole.
				 if(message.length()>19)
				 {
					 message=message.substring(0, 16).concat("...");
				 }
			}
			
			// An alarm is created only when both hour and minutes are supplied; a message alone
			// only changes the title.
			if (data.hasExtra(AlarmClock.EXTRA_HOUR)
					&& data.hasExtra(AlarmClock.EXTRA_MINUTES))
			{
				// Uses the requested hour and minute today, or tomorrow once that time has passed,
				// with seconds and milliseconds zeroed.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, data.getExtras().getInt(AlarmClock.EXTRA_HOUR));
				c.set(Calendar.MINUTE, data.getExtras().getInt(AlarmClock.EXTRA_MINUTES));
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				// An exact match counts as passed: a request for 07:00 received at 07:00:00.000 is
				// scheduled for tomorrow.
				if(!c.after(Calendar.getInstance()))
				{
					c.add(Calendar.DATE, 1);
				}
				
				// All seven days false, so the alarm does not repeat.
				boolean[] dummyRepeatingDays = new boolean[7];
				
				// The same Calendar serves as both current and original date, which keeps
				// alarmItemClick from treating the alarm as changed.
				AlarmItem alarm=new AlarmItem(message, null, c, c, Constants.defaultsnooze, true, false, myUtil.loadSPBoolean("sp_vibrate", true), myUtil.loadSPBoolean("sp_sound", true), false, dummyRepeatingDays, null, 0, 0, null, 0, myUtil.loadSPInt("sp_volume", Constants.defaultvolume), Calendar.getInstance().getTimeInMillis(),myUtil.assignColor(),false);
				
				// addAlarm returns the new row id, which must be set on the item before the later
				// updateAlarm can target that row.
				int id=db.addAlarm(alarm);
				alarm.setId(id);
				
				// aAdapter is null before the first onResume; populateAlarm will then load the new
				// alarm from the database.
				if(aAdapter!=null)
				{
					aAdapter.add(alarm);
				}
				
				// Advances the color sequence only after assignColor's color has been used.
				myUtil.nextColor();
				db.updateAlarm(alarm);
				if(aAdapter!=null)
				{
					aAdapter.sort();
				}
				
				// Rescheduling runs after the database holds the new alarm.
				myUtil.callService();
				SimpleDateFormat sdf;

				if(is24)
				{
					sdf = new SimpleDateFormat("EEE MMM dd, HH:mm",Locale.getDefault());
				}
				else
				{
					sdf = new SimpleDateFormat("EEE MMM dd, hh:mma",Locale.getDefault());
				}

				String x=sdf.format(alarm.getDate().getTime());

				Toast.makeText(context,this.getResources().getString(R.string.alarmaddedsuccess)+" "+x,Toast.LENGTH_LONG).show();
			}
			
			// When the caller asks to skip the UI, the activity finishes after saving the alarm.
			if (data.hasExtra(AlarmClock.EXTRA_SKIP_UI)
					&& data.getExtras().getBoolean(AlarmClock.EXTRA_SKIP_UI))
			{
				this.finish();
			}
		}
	}
	
	/********************************************************************************************************************************************
	 * 
	 * LISTENERS
	 * 
	 ********************************************************************************************************************************************/
	
	private final AdapterView.OnItemLongClickListener alarmItemLongClick=new AdapterView.OnItemLongClickListener()
	{
		// Position captured by onItemLongClick for the dialog handler, which runs later.
		private int pos;
		private AlertDialog d;
		
		// Maps the chosen row to an action: 0 modifies, 1 deletes, 2 skips once. Row 2 exists only
		// in the list shown for repeating alarms.
		private final DialogInterface.OnClickListener alarmitemlongclickHelper = new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				AlarmItem curr;
				
				switch(which)
				{
					case 0: //Modify
						
						// Quick alarms are changed through the nap dialog in modify mode; other
						// alarms open the editor with their id.
						if(aAdapter.getItem(pos).isQuickAlarm()) //Quick Alarm
						{
							quicknapPosition=pos;
							preparelightingDialog(false);
						}
						else //Modify Alarm
						{
							Intent intent=new Intent(context,AddAlarmActivity.class);
							intent.putExtra("alarmid", aAdapter.getItem(pos).getId());
							
							startActivity(intent);
						}
						
						
						break;
					
					case 1: //Delete
						// The item is kept before removal so the database delete still has it.
						curr=aAdapter.getItem(pos);
						aAdapter.remove(aAdapter.getItem(pos));
						db.deleteAlarm(curr);
						aAdapter.notifyDataSetChanged();
						
						myUtil.callService();
						break;
						
					// Skip once removes the item, has the database recompute its next time, then
					// re-adds the reloaded copy.
					case 2: //Skip Once
						AlarmItem skiponce=aAdapter.getItem(pos);
						aAdapter.remove(skiponce);
						
						db.forceRecomputeAlarm(skiponce.getId());
						
						aAdapter.add(db.getAlarm(skiponce.getId()));
						
						aAdapter.notifyDataSetChanged();
						myUtil.callService();
						break;
				}
				
				dialog.dismiss();
			}
		};
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			// Returning false leaves the long click unconsumed while rows are animating.
			if(animating)
			{
				return false;
			}
			
			pos=position;
			
			AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(context,res.getInteger(R.integer.myDialog)));
			
			if(aAdapter.getItem(position).isRepeated())
			{
				builder.setItems(R.array.alarmitemlongclickwithskiponce, alarmitemlongclickHelper);
			}
			else
			{
				builder.setItems(R.array.alarmitemlongclick, alarmitemlongclickHelper);
			}
			
			builder.setTitle(aAdapter.getItem(position).getTitle());
			
			d=builder.create();
			d.setCanceledOnTouchOutside(true);
			d.show();
			
			return true;
		}
	};
	
	private final AdapterView.OnItemClickListener alarmItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
		{
			// When the alarm's date differs from its original date, a tap flags it for handling,
			// saves it and opens AlarmReceiver with FROMUSER set; otherwise the tap opens the
			// right editor.
			if(!(aAdapter.getItem(pos).getDate().equals(aAdapter.getItem(pos).getOriginalDate())))
			{
				aAdapter.getItem(pos).setReqHandling(true);
				
				db.updateAlarm(aAdapter.getItem(pos));
				
				Intent intent = new Intent(context, AlarmReceiver.class);
				
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ids.add(aAdapter.getItem(pos).getId());
				
				intent.putIntegerArrayListExtra("alarmids", ids);
				intent.putExtra("FROMUSER", true);
				
				startActivity(intent);
			}
			else 
			{
				if(aAdapter.getItem(pos).isQuickAlarm()) //Quick alarm
				{
					quicknapPosition=pos;
					preparelightingDialog(false);
				}
				else //Normal alarm
				{
					Intent intent=new Intent(context,AddAlarmActivity.class);
					
					intent.putExtra("alarmid", aAdapter.getItem(pos).getId());					
					
					startActivity(intent);
				}
			}
		}
	};
	
	private final AdapterView.OnItemClickListener menuItemClick=new AdapterView.OnItemClickListener()
	{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Intent intent;
			
			// Positions match the order of populateMenu: 0 settings, 1 tutorial, 2 share, 3 rate,
			// 4 about, 5 FAQ, 6 exit.
			switch(position)
			{
				case 0: //Settings
					
					Intent settingIntent = new Intent(context,SettingsActivity.class);
					startActivity(settingIntent);
					break;
					
				case 1: //Tutorial
					
					Intent tutorialIntent = new Intent(context,MyTutorial.class);
					startActivity(tutorialIntent);
					break;
					
				case 2: //Share
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);  
					shareIntent.setType("text/plain");
					// The share text ends with a newline and a store web address built from this
					// package name.
					shareIntent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.shareText)+'\n'+ "http://play.google.com/store/apps/details?id=" + getPackageName());
					startActivity(Intent.createChooser(shareIntent, res.getString(R.string.menuShare)));
					break;
					
				case 3: //Rate
					
					try
					{
						// The market: scheme opens the store app; when no activity handles it, the
						// web page is opened instead.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					}
					catch (android.content.ActivityNotFoundException anfe)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+ getPackageName())));
					}
					
					break;
					
				case 4: //About Us
					
					intent = new Intent(context, AboutUs.class);
					startActivity(intent);
					break;
					
				case 5: //FAQ
					
					intent = new Intent(context, FAQ.class);
					startActivity(intent);
					break;
					
				// Exit ends the process, so the toggleMenu below never runs for this case.
				case 6: //Exit
					System.exit(0);
					break;
			}
			
			// Closes the drawer after an item is chosen, since the drawer was open to make the
			// choice.
			toggleMenu();
		}
	};
	
	private final View.OnClickListener addAlarmClick=new View.OnClickListener()
	{			
		@Override
		public void onClick(View v)
		{
			Intent intent=new Intent(context,AddAlarmActivity.class);
			
			// Passes the color the next alarm would receive; the sequence is not advanced here.
			intent.putExtra("modifyalarmbkgcolor", myUtil.assignColor());
			intent.putExtra("tppopup", true);
			
			startActivity(intent);
		}
	};
	
	private final View.OnClickListener toggleMenuClick=new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			toggleMenu();
		}
	};
	
	private final View.OnTouchListener onTouch=new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
        	final int action = event.getAction();
    		
        	// On press the background switches and false is returned, so the view still gets the
        	// event.
        	if (action == MotionEvent.ACTION_DOWN)
            {
        		v.setBackgroundResource(R.drawable.iv_navigation_background); 
        		
        		return false;
            }
        	else if (action == MotionEvent.ACTION_UP) 
            {
        		// On release the colour is restored and performClick is called directly; returning
        		// true stops the view's own handling, which would otherwise click a second time.
        		v.setBackgroundColor(res.getColor(R.color.samsungblue));
        		
        		v.performClick();
        		
        		return true;
            }
        	
        	return false;
		}
	};
	
	private final View.OnClickListener quicknapAddClick=new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Adds a new quick nap whose length comes from the tapped icon.
			setQuickNap(v,true,0);
		}
	};
	
	private final View.OnClickListener quicknapModifyClick=new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Replaces the quick alarm at quicknapPosition using the tapped icon's length.
			setQuickNap(v,false,quicknapPosition);
		}
	};
	
	private final View.OnClickListener lightingClick=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			preparelightingDialog(true);
		}
	};
	
	/********************************************************************************************************************************************
	 * 
	 * HANDLERS
	 * 
	 ********************************************************************************************************************************************/
	
	private final Runnable lv_alarmRunnable=new Runnable()
	{
		
		@Override
		public void run()
		{
			// Polls every 100 ms, keeping the list hidden, until it has child views to animate.
			if(lv_alarm==null)
			{
				return;
			}
			
			if(lv_alarm.getChildCount()>0)
			{
				animateAlarms();
			}
			else
			{
				lv_alarm.setVisibility(View.INVISIBLE);
				lv_alarm.postDelayed(lv_alarmRunnable, 100);
			}
		}
	};
	
	
	private final Runnable timeRunnable=new Runnable()
	{
		
		@Override
		public void run()
		{
			displayTime();
			displayWeather();
			
			if(lv_alarm!=null)
			{
				lv_alarm.invalidateViews();
			}
			
			// Re-run at the start of the next minute
			Calendar c = Calendar.getInstance();
			c.set(Calendar.SECOND,0);
			c.set(Calendar.MILLISECOND,0);
			c.add(Calendar.MINUTE, 1);
			
			timeHandler.postDelayed(this, c.getTimeInMillis()-Calendar.getInstance().getTimeInMillis());
		}
	};
	
	private final Runnable alarmRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			if(lv_alarm==null)
			{
				return;
			}
			
			// Runs once per visible row: with rows 0 to 3 visible, helper values 0 to 3 fade in
			// four rows 250 ms apart, and the fifth run goes to the else branch.
			if(alarmAnimationHelper<=(lv_alarm.getLastVisiblePosition()-lv_alarm.getFirstVisiblePosition()))
			{
				final RelativeLayout rl_parent = ((RelativeLayout)lv_alarm.getChildAt(lv_alarm.getFirstVisiblePosition()+alarmAnimationHelper));
				
				rl_parent.setVisibility(View.INVISIBLE);
				
				final AlphaAnimation fadeIn=new AlphaAnimation(0f, 1f);
				final TranslateAnimation trans=new TranslateAnimation(-1*rl_parent.getMeasuredWidth(), 0, 0, 0);
				
				final AnimationSet as=new AnimationSet(true);
				as.addAnimation(fadeIn);
				
				as.setInterpolator(new AccelerateInterpolator());
				
				as.setAnimationListener(new Animation.AnimationListener()
				{
					
					@Override
					public void onAnimationStart(Animation animation)
					{
						// The list itself is made visible when the first row starts fading in.
						lv_alarm.setVisibility(View.VISIBLE);
						rl_parent.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						rl_parent.setVisibility(View.VISIBLE);
					}
				});
				
				as.setDuration(ANIMATIONDURATION);
				
				// Keeps the final, fully opaque state after the animation ends.
				as.setFillAfter(true);
				rl_parent.startAnimation(as);
				
				alarmAnimationHelper++;
				alarmHandler.postDelayed(alarmRunnable, ANIMATIONGAP);
			}
			else
			{
				// After the last row, pending runs are removed, listeners are bound again and
				// touches are allowed once animating is false.
				alarmHandler.removeCallbacksAndMessages(null);
				lv_alarm.setOnItemLongClickListener(alarmItemLongClick);
				lv_alarm.setOnItemClickListener(alarmItemClick);
				lv_alarm.setItemsCanFocus(true);
				lv_alarm.requestFocus();
				lv_alarm.invalidateViews();
				animating=false;
			}
			
		}
	};
	
	private Runnable weatherRunnable=new Runnable()
	{
		
		@Override
		public void run()
		{
			// Each run starts a weatherTask; its onPostExecute posts this runnable again, which
			// forms the periodic weather loop.
			new weatherTask().execute(dummy);
		}
	};
	
	private Runnable dl_mainRunnable=new Runnable()
	{
		
		@Override
		public void run()
		{
			if(lv_menu==null)
			{
				// Retries every 100 ms until lv_menu has been found in onResume.
				dl_main.postDelayed(this, 100);
			}
			else
			{
				dl_main.closeDrawer(lv_menu);
			}
		}
	};
	
	/********************************************************************************************************************************************
	 * 
	 * OTHER MEMBERS
	 * 
	 ********************************************************************************************************************************************/
	private void displayTime()
	{
		Date date = new Date();

		/*DAY OF WEEK*/
		
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE",
				Locale.getDefault());
		
		tv_dayofweek.setText(sdf.format(date));
		
		/*MONTH DAY*/
		
		 sdf=new SimpleDateFormat("MMMM dd",
				Locale.getDefault());
		
		// The date is placed on a new line and followed by a suffix string resource.
		tv_date.setText("\n" + sdf.format(date) + getResources().getString(R.string.tv_date2));
		
		/*TIME*/

		if (is24)
		{
			sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		}
		else
		{
			sdf = new SimpleDateFormat("hh:mma", Locale.getDefault());
		}
		
		tv_time.setText(sdf.format(date));

	}
	
	private void toggleMenu()
	{
		// Any state other than CLOSED is treated as open and closes the drawer.
		if (currentMenuState==MenuState.CLOSED)
		{
			dl_main.openDrawer(lv_menu);
			currentMenuState = MenuState.OPEN;
		}
		else
		{
			dl_main.closeDrawer(lv_menu);
			currentMenuState = MenuState.CLOSED;
		}
	}
	
	private void setQuickNap(View v,boolean isNewlyCreated,int quicknapposition)
	{
		// The custom dialog passes its EditText; its text must be a whole number for
		// Integer.valueOf. Preset icons are matched by id, and any other id, including iv_15,
		// means 15 minutes.
		if(v.getClass().toString().contains("EditText"))
		{
			quicknapminutes=Integer.valueOf((((EditText)v).getText().toString()));
		}
		else
		{
			switch(v.getId())
			{
				case R.id.iv_30:
					quicknapminutes=30;
					break;
					
				case R.id.iv_60:
					quicknapminutes=60;
					break;
				
				case R.id.iv_90:
					quicknapminutes=90;
					break;
					
				case R.id.iv_120:
					quicknapminutes=120;
					break;
					
				default:
					quicknapminutes=15;
			}
		}
		
		boolean[] array=new boolean[7];
		Calendar c=Calendar.getInstance();
		
		// Seconds are zeroed after the minutes are added: at 14:20:37 a 30-minute nap rings at
		// 14:50:00.
		c.add(Calendar.MINUTE, quicknapminutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		int color;
		
		// A modified nap keeps its existing color; a new one takes the next color, and the
		// sequence advances after the add.
		if(isNewlyCreated)
		{
			color=myUtil.assignColor();
		}
		else
		{
			color=aAdapter.getItem(quicknapposition).getBackgroundColor();
		}
		
		String quicknapname=res.getString(R.string.quicknap)+" "+quicknapminutes+" "+res.getString(R.string.quicknap_mins);
		
		AlarmItem nap=new AlarmItem(quicknapname, null, c, c, 0, true, false, myUtil.loadSPBoolean("sp_vibrate", true), myUtil.loadSPBoolean("sp_sound", true), true, array, null, 0, 0, null, 0, myUtil.loadSPInt("sp_volume", Constants.defaultvolume), Calendar.getInstance().getTimeInMillis(), color,false);
		
		// Modifying reuses the old id, so the updateAlarm below overwrites the existing row
		// instead of adding one.
		if(!isNewlyCreated)
		{
			int id=aAdapter.getItem(quicknapposition).getId();
			nap.setId(id);
			
			AlarmItem delete=aAdapter.getItem(quicknapposition);
			
			aAdapter.remove(delete);
			
			aAdapter.add(nap);
			
		}
		else
		{
			int id=db.addAlarm(nap);
			nap.setId(id);
			
			aAdapter.add(nap);
			myUtil.nextColor();
		}
		
		// Runs for both paths; for new naps it saves the fields after the id is set.
		db.updateAlarm(nap);
		
		aAdapter.sort();
	
		myUtil.callService();
		
		// Preset choices close the dialog here; the custom path closes both dialogs through no2.
		if(quicknapDialog!=null && quicknapDialog.isShowing())
		{
			quicknapDialog.dismiss();
		}
	}

	private void preparelightingDialog2(final boolean isNewlyCreated)
	{
		// Opened on top of dialog quicknapDialog; quicknapDialog stays open until no2 is clicked.
		quicknapDialog2=new Dialog(context,res.getInteger(R.integer.myDialog));
		quicknapDialog2.setContentView(R.layout.quicknapdialog2);
		quicknapDialog2.setTitle(res.getString(R.string.title_quicknap2));
		
		final ImageView yes2=(ImageView)quicknapDialog2.findViewById(R.id.yes2);
		final ImageView no2=(ImageView)quicknapDialog2.findViewById(R.id.no2);
		
		et_quicknap2=(EditText)quicknapDialog2.findViewById(R.id.et_quicknap2);
		
		yes2.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Clearing focus ends editing before the text is read.
				if(et_quicknap2.hasFocus())
				{
					et_quicknap2.clearFocus();
				}
				
				// Empty input shows an error and leaves both dialogs open.
				if(et_quicknap2.getText()==null || et_quicknap2.getText().length()<1)
				{
					Toast.makeText(context, res.getString(R.string.et_quicknap2error), Toast.LENGTH_LONG).show();
				}
				else
				{
					if(isNewlyCreated)
					{
						setQuickNap(et_quicknap2,true,0);
					}
					else
					{
						setQuickNap(et_quicknap2,false,quicknapPosition);
					}
					
					// Reuses the cancel button's handler to close both dialogs.
					no2.performClick();
				}
			}
		});
		
		no2.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(quicknapDialog2!=null && quicknapDialog2.isShowing())
				{
					quicknapDialog2.dismiss();
				}
				
				if(quicknapDialog!=null && quicknapDialog.isShowing())
				{
					quicknapDialog.dismiss();
				}
			}
		});
		
		quicknapDialog2.show();
	}
	
	/**
	 * Builds the preset-length dialog: true adds a new nap, and false modifies the quick alarm at
	 * quicknapPosition.
	 */
	private void preparelightingDialog(boolean isNewlyCreated)
	{
		quicknapDialog=new Dialog(context,res.getInteger(R.integer.myDialog));
		quicknapDialog.setContentView(R.layout.quicknapdialog);
		quicknapDialog.setTitle(res.getString(R.string.quicknap));
	
		iv_15=(ImageView)quicknapDialog.findViewById(R.id.iv_15);
		iv_30=(ImageView)quicknapDialog.findViewById(R.id.iv_30);
		iv_60=(ImageView)quicknapDialog.findViewById(R.id.iv_60);
		iv_90=(ImageView)quicknapDialog.findViewById(R.id.iv_90);
		iv_120=(ImageView)quicknapDialog.findViewById(R.id.iv_120);
		
		iv_custom=(ImageView)quicknapDialog.findViewById(R.id.iv_custom);
		
		// Each icon gets the add or modify listener, and the custom icon opens the second dialog
		// in the same mode.
		if(isNewlyCreated)
		{
			iv_15.setOnClickListener(quicknapAddClick);
			iv_30.setOnClickListener(quicknapAddClick);
			iv_60.setOnClickListener(quicknapAddClick);
			iv_90.setOnClickListener(quicknapAddClick);
			iv_120.setOnClickListener(quicknapAddClick);
			iv_custom.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					preparelightingDialog2(true);
				}
			});
		}
		else
		{
			iv_15.setOnClickListener(quicknapModifyClick);
			iv_30.setOnClickListener(quicknapModifyClick);
			iv_60.setOnClickListener(quicknapModifyClick);
			iv_90.setOnClickListener(quicknapModifyClick);
			iv_120.setOnClickListener(quicknapModifyClick);
			iv_custom.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					preparelightingDialog2(false);
				}
			});
		}
		
		quicknapDialog.setCancelable(true);
		quicknapDialog.setCanceledOnTouchOutside(true);
		
		quicknapDialog.show();
		Log.e("ALARMAPP", quicknapDialog.findViewById(R.id.rl_quicknap).getWidth()+" / "+quicknapDialog.findViewById(R.id.rl_quicknap).getHeight());
	}
	
	/**
	 * Flips an alarm's on/off state and clears its handling flag. Turning it on saves the alarm,
	 * recomputes its next time in the database, and copies the new date, original date and alarm
	 * time back into the adapter item. Turning it off only saves it.
	 */
	public void toggleActivated(int position)
	{
		AlarmItem curr=this.aAdapter.getItem(position);
		
		boolean newBoolean;
		
		if(curr.isActivated())
		{
			newBoolean=false;
		}
		else
		{
			newBoolean=true;
		}

		this.aAdapter.getItem(position).setActivated(newBoolean);
		this.aAdapter.getItem(position).setReqHandling(false);
		
		if(this.aAdapter.getItem(position).isActivated())
		{
			this.db.updateAlarm(this.aAdapter.getItem(position));
			this.db.recomputeAlarm(curr.getId());
			
			AlarmItem reget=this.db.getAlarm(curr.getId());
			// recomputeAlarm switches a passed one-time alarm off; switching on keeps it on.
			reget.setActivated(true);
			this.db.updateAlarm(reget);
			
			// The same recomputed date is used for both date and original date, so the alarm does
			// not count as changed in alarmItemClick.
			this.aAdapter.getItem(position).setDate(reget.getDate());
			this.aAdapter.getItem(position).setOriginalDate(reget.getDate());
			this.aAdapter.getItem(position).setAlarmTime(reget.getAlarmTime());
		}
		else
		{
			this.db.updateAlarm(curr);
		}
		
		this.aAdapter.notifyDataSetChanged();
		
		myUtil.callService();
	}
	
	/**
	 * Shows cached temperature and weather from preferences; nothing is fetched here.
	 */
	private void displayWeather()
	{
		if(myUtil==null)
		{
			myUtil=new MyUtility(context);
		}
		
		if(myUtil.loadSPBoolean("sp_weathershow", false))
		{
			float temperatureValue=myUtil.loadSPFloat("sp_temperature", Float.MIN_VALUE);
			myUtil.loadSPFloat("sp_temperatureMin", Float.MIN_VALUE);
			myUtil.loadSPFloat("sp_temperatureMax", Float.MIN_VALUE);
			
			String weatherValue=myUtil.loadSPString("sp_weather",null);
			
			// Float.MIN_VALUE marks that no temperature is stored, and then the text is hidden.
			if(temperatureValue!=Float.MIN_VALUE)
			{
				tv_temperature.setVisibility(View.VISIBLE);
				
				DecimalFormat df = new DecimalFormat("0.0");

				if (isC)
				{
					tv_temperature.setText(df.format(temperatureValue)+"\u00BAC");
				} 
				else
				{
					// Converts Celsius to Fahrenheit: 20.0 gives 68.0 and 21.5 gives 70.7, shown
					// with one decimal.
					temperatureValue=(temperatureValue*(9.0f/5.0f))+32.0f;
					
					tv_temperature.setText(df.format(temperatureValue)+"\u00BAF");
				}
			}
			else
			{
				tv_temperature.setVisibility(View.INVISIBLE);
			}
			
			if(weatherValue!=null)
			{
				iv_weather.setImageResource(R.drawable.weather_empty);
			}
			else
			{
				 iv_weather.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			tv_temperature.setVisibility(View.INVISIBLE);
			iv_weather.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Hides every visible row first, then alarmRunnable reveals them one per ANIMATIONGAP,
	 * starting from offset 0.
	 */
	private void animateAlarms()
	{
		animating=true;
		
		for(int i=0;i<=(lv_alarm.getLastVisiblePosition()-lv_alarm.getFirstVisiblePosition());i++)
		{
			final RelativeLayout rl_parent = ((RelativeLayout)lv_alarm.getChildAt(lv_alarm.getFirstVisiblePosition()+i));
			
			rl_parent.setVisibility(View.INVISIBLE);
		}
		
		alarmAnimationHelper=0;
		alarmHandler.post(alarmRunnable);
		
		return;
	}
	
	/**
	 * Rebuilds the seven drawer entries with ids 0 to 6, in the order menuItemClick expects; all
	 * entries share one icon view.
	 */
	private void populateMenu()
	{
		if(myMenu==null)
		{
			myMenu=new ArrayList<MenuItem>();
		}
		else
		{
			myMenu.clear();
		}
		
		ImageView iv_dummy=new ImageView(this);
		iv_dummy.setImageResource(android.R.drawable.ic_menu_share);
		
		myMenu.add(new MenuItem(0, res.getString(R.string.menusetting),iv_dummy));
		myMenu.add(new MenuItem(1, res.getString(R.string.menututorial),iv_dummy));
		myMenu.add(new MenuItem(2, res.getString(R.string.menushare),iv_dummy));
		myMenu.add(new MenuItem(3, res.getString(R.string.menurate),iv_dummy));
		myMenu.add(new MenuItem(4, res.getString(R.string.menuaboutus),iv_dummy));
		myMenu.add(new MenuItem(5, res.getString(R.string.menufaq),iv_dummy));
		myMenu.add(new MenuItem(6, res.getString(R.string.menuexit),iv_dummy));
	}
	
	/**
	 * The first call builds the adapter over the database list; later calls refill the same
	 * adapter in place, so the list view binding stays valid. The service is rescheduled after
	 * each load.
	 */
	private void populateAlarm()
	{
		if(alarms==null)
		{
			alarms=new ArrayList<AlarmItem>();
		}

		if(aAdapter==null)
		{
			alarms=db.getAllAlarms();
			
			aAdapter=new AlarmAdapter(context,R.layout.alarmlayout,alarms);
		}
		else
		{
			ArrayList <AlarmItem> temp=db.getAllAlarms();
			
			aAdapter.clear();
			
			for(int i=0;i<temp.size();i++)
			{
				aAdapter.add(temp.get(i));
			}
		}
		
		myUtil.callService();
	}
	
	/**
	 * Drawer states checked by onBackPressed and onKeyDown; only CLOSED and OPEN are set in this
	 * class.
	 */
	private enum MenuState
	{
		CLOSED,OPEN,CLOSING,OPENING
	};
	
	/********************************************************************************************************************************************
	 * 
	 * TASKS
	 * 
	 ********************************************************************************************************************************************/
	
	private class weatherTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			return null;
		}
		
		/**
		 * Updates the weather views only while not paused, then, when weather is still shown and
		 * the handler exists, posts the next refresh; when weather display is off no repost
		 * happens, so the loop ends.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			if(myUtil==null)
			{
				myUtil=new MyUtility(context);
			}
			
			if(onPause!=true)
			{
				if(!myUtil.loadSPBoolean("sp_weathershow",false))
				{
					tv_temperature.setVisibility(View.INVISIBLE);
					iv_weather.setVisibility(View.INVISIBLE);
				}
				else
				{
					float temperatureValue=myUtil.loadSPFloat("sp_temperature", Float.MIN_VALUE);
					
					String weatherValue=myUtil.loadSPString("sp_weather",null);
					
					if(temperatureValue!=Float.MIN_VALUE)
					{
						DecimalFormat df = new DecimalFormat("0.0");

						if (isC)
						{
							tv_temperature.setText(df.format(temperatureValue)+"\u00BAC");
						} 
						else
						{
							temperatureValue=(temperatureValue*(9.0f/5.0f))+32.0f;
							
							tv_temperature.setText(df.format(temperatureValue)+"\u00BAF");
						}
					}
					else
					{
						tv_temperature.setVisibility(View.INVISIBLE);
					}
					
					if(weatherValue!=null)
					{
						iv_weather.setImageResource(R.drawable.weather_empty);
					}
					else
					{
						 iv_weather.setVisibility(View.INVISIBLE);
					}
					
					if(weatherHandler!=null)
					{
						weatherHandler.postDelayed(weatherRunnable,Constants.AUTOWEATHERUPDATEINTERVAL);
					}
				
				}
			}
		}
	}
	
	/**
	 * Shows a non-cancelable error dialog: cancel exits the process, and report opens an email
	 * intent holding the error text, then exits. If building the dialog fails, the exception is
	 * logged.
	 */
	public void sendErrorMail(final StringBuilder errorContent)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(context);

		if(res==null)
		{
			res=getResources();
		}
		
		try
		{
			
		builder.setTitle(res.getString(R.string.errordialogtitle));
		builder.create();
		builder.setNegativeButton(res.getString(R.string.errordialogcancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				System.exit(0);
			}
		});
		
		builder.setPositiveButton(res.getString(R.string.errordialogreport),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				String subject = res.getString(R.string.errordialogsubject)+" "+res.getString(R.string.app_name);
				
				StringBuilder body = new StringBuilder("");
				// The body starts with two blank lines, followed by the error content.
				body.append('\n').append('\n');
				body.append(errorContent).append('\n').append('\n');
				
				// The message/rfc822 type restricts the intent to apps that handle email.
				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
			 	sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			 	sendIntent.setType("message/rfc822");
			 	
			 	Log.e("ALARMAPP",body.toString());
			 	context.startActivity(sendIntent);
			 	
			 	System.exit(0);
			}
		});
		
		builder.setMessage(res.getString(R.string.errordialogmessage));
		builder.setCancelable(false);
		errorD=builder.create();
		errorD.setCanceledOnTouchOutside(false);
		errorD.show();
		}
		catch(Exception e)
		{
			Log.e("ALARMAPP","Error at building dialog, "+e.getClass()+" : "+e.getMessage());
		}
	}
}
