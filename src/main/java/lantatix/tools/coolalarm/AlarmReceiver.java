package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class AlarmReceiver extends Activity{

	private Bundle extras;
	private LinearLayout rl_alarmreceiveparent;
	private ScrollView sv;
	private RelativeLayout rl_turnoffalarm;
	private TextView tv_top,tv_topmultiple,tv_top2,tv_top3,tv_top4,tv_turnoffalarm;
	private DBHandler db;
	private ImageView iv_background;
	private boolean is24,isPreview,isCresendo,onPause;
	private Resources res;
	private Bundle storage;
	private ArrayList<AlarmItem> multipleAlarms;
	private NotificationManager nm;
	private int height,width,netHeight;
	private AlarmItem curr;
	private Bitmap background;
	private AdView adView;
	private MyUtility myUtil;
	private boolean snoozing=false,fromUser;
	private ArrayList<AlarmItem> toHandle;
	private Context context;
	private int alarmId;
	private int count;
	private Handler cresendoHandler;
	private Intent mediaService;
	private PowerManager.WakeLock wl;
	private PowerManager pm;
	private boolean screenOffException;
	private int originalVolume;
	private AudioManager am;
	private float volumeHelper;
	private MediaPlayer mp;
	private Vibrator vibrator;
	
	/**
	 * The activity can be reused for a new alarm. onResume reads these extras, not the ones from
	 * the first launch.
	 */
	@Override  
	public void onNewIntent(Intent i){
		//take the extras of the new intent
		extras=i.getExtras();
		snoozing=false;//reset this flag
		onPause=false;//the new alarm's sound starts in onResume
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		am= (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
		originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		if(pm.isScreenOn()){
			screenOffException=false;
		}else{
			screenOffException=true;
		}
		// Extras set by onNewIntent take precedence over the launching intent.
		if(extras==null)
			extras=getIntent().getExtras();
		//set layout
		setContentView(R.layout.activity_alarm_receiver);

		context=this;
		
		//Window. flags
    	Window win = getWindow();
		// These flags let the alarm appear over the lock screen and turn on the display.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	//get objects from xml
		rl_alarmreceiveparent=(LinearLayout)findViewById(R.id.rl_alarmreceiverparent);
		sv=(ScrollView)findViewById(R.id.hsv);
		rl_turnoffalarm=(RelativeLayout)findViewById(R.id.rl_turnoffalarm);
		adView = (AdView) findViewById(R.id.adView);
		res=getResources();
		
		//get database and singleton
		myUtil=new MyUtility(context);
		db= new DBHandler(context);

		//Settings
		if(myUtil.detect1224()!=null){
			is24=myUtil.detect1224();//boolean depending if device supports natively 24hr
		}else{
			is24=myUtil.loadSPBoolean("sp_24", false);
		}
		isCresendo=myUtil.loadSPBoolean("sp_cresendo", true);

		//set listeners
		sv.setOnTouchListener(new View.OnTouchListener(){
			// Consuming every touch keeps the scaled background fixed, so the user cannot scroll
			// it.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//block scrolling by the user
				return true;
			}
		});
		rl_turnoffalarm.setOnTouchListener(disarmTouch);
		rl_turnoffalarm.setOnClickListener(disarmClick);
		
		//get background
		iv_background=(ImageView)findViewById(R.id.iv_background);
		// Posted so it runs after layout. It re-posts itself every 100 ms until the width and the
		// disarm bar height are known.
		iv_background.post(getBackgroundRunnable);
		
		//set this textview
		tv_top=(TextView)findViewById(R.id.tv_top);

		tv_topmultiple=(TextView)findViewById(R.id.tv_topmultiple);
		
		//set this text view correctly so that it shows the right time
		tv_top2=(TextView)findViewById(R.id.tv_top2);
		tv_top2.post(tv_top2Runnable);

		//set this tv to be invisible unless is coming from snoozed (via iv_bacgkround) or from user (by tapping ok)
		tv_top3=(TextView)findViewById(R.id.tv_top3);
		tv_top3.setVisibility(snoozing||fromUser?View.VISIBLE:View.INVISIBLE);
		
		tv_top4=(TextView)findViewById(R.id.tv_top4);
		tv_top4.setVisibility((snoozing||fromUser?View.INVISIBLE:View.VISIBLE));
		
		//set text to the disarm
		tv_turnoffalarm=(TextView)findViewById(R.id.tv_turnoffalarm);
	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// This wake lock is released in onPause, onDestroy and both click handlers.
		wl.acquire();
		//We need to build all alarms

		if(extras!=null){
			fromUser=extras.getBoolean("FROMUSER");
			if(extras.containsKey("alarmids")){
				ArrayList<Integer> ids=extras.getIntegerArrayList("alarmids");
				
				multipleAlarms=new ArrayList<AlarmItem>();

				// If the list has no ids, there is nothing to ring, so the user is sent to
				// MainActivity.
				if(ids==null||ids.size()<=0){
					Intent main=new Intent(context,MainActivity.class);
					startActivity(main);
					return;
				}
				for(int i=0;i<ids.size();i++){
					// An alarm deleted since, such as a quick alarm a snooze disarmed, is left out.
					AlarmItem alarm=db.getAlarm(ids.get(i));
					if(alarm!=null)multipleAlarms.add(alarm);
				}

				if(multipleAlarms==null||multipleAlarms.size()<=0){
					Intent main=new Intent(context,MainActivity.class);
					startActivity(main);
					return;
				}
				
				curr=multipleAlarms.get(0);//whichever
				
				nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				// This notification id is the same id cancelled by the disarm and snooze handlers.
				if(myUtil.loadSPBoolean("sp_notification", true)){//if notifications are on
					Intent intent = new Intent(this,this.getClass());
					intent.putExtras(extras);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pIntent = PendingIntent.getActivity(context,Constants.NOTIFLASHCODE, intent,PendingIntent.FLAG_CANCEL_CURRENT);
					Notification noti =new Notification(R.drawable.notification, null, 0);
					noti.flags |= Notification.FLAG_AUTO_CANCEL;
					noti.flags |= Notification.FLAG_SHOW_LIGHTS;
					noti.ledARGB = Color.WHITE;
					noti.ledOnMS = 500;
					noti.ledOffMS = 500;
					noti.setLatestEventInfo(this, res.getString(R.string.notificationalarmgoneoff), null,pIntent);
					nm.notify(Constants.NOTIFLASHCODE,noti);
				}else{//if not
					nm.cancel(Constants.NOTIFLASHCODE);
				}
				
				//the alarm is ringing now, unless the user opened it from the list or this is a resume after a pause
				if(!fromUser&&!onPause)myUtil.savePrefs("sp_isringing", true);
				
			}else if(extras.containsKey("ispreview")){
				if(extras.getBoolean("ispreview")){
					isPreview=true;
					Toast.makeText(context, res.getString(R.string.previewtext), Toast.LENGTH_SHORT).show();
					storage=extras;
					// Monday comes first, matching the index order used by calculateDate.
					boolean alarmdayToStore[]={
							storage.getBoolean("_iv_repeatmonday"),
							storage.getBoolean("_iv_repeattuesday"),
							storage.getBoolean("_iv_repeatwednesday"),
							storage.getBoolean("_iv_repeatthursday"),
							storage.getBoolean("_iv_repeatfriday"),
							storage.getBoolean("_iv_repeatsaturday"),
							storage.getBoolean("_iv_repeatsunday"),};
					//set the alarm time correctly
					Calendar c=calculateDate(storage);
					curr=new AlarmItem(storage.getString("_et_title"),//String title
							null,//String notes, we dont need this
							c,//Calendar date
							c,//Calendar originaldate, same
							storage.getLong("_snooze"),//long snooze
							true,//boolean activated
							isRepeating(alarmdayToStore),//boolean repeat
							storage.getBoolean("_vibrate"),//boolean vibrate
							storage.getInt("_volume")==0?false:true,//boolean sound
							false,//boolean quickAlarm
							alarmdayToStore,//boolean[] alarmdays
							storage.getString("_musicPath"),//String musicPath
							storage.getInt("_screenfirst"),//int screenfirst
							storage.getInt("_screensecond"),//int screensecond
							storage.getString("_picPath"),//String bitmap
							storage.getInt("_picRotation"),//int bitmaprotation
							storage.getInt("_volume"),//int volume
							Calendar.getInstance().getTimeInMillis(),//long lastModified
							extras.getInt("previewBackgroundColor", 0),
							false);//boolean reqhandling

				}else{
					Intent main=new Intent(context,MainActivity.class);
					startActivity(main);
					return;
				}
			}
			
			//set the color so it does not 'glitch'
			if(rl_alarmreceiveparent!=null)rl_alarmreceiveparent.setBackgroundColor(curr.getBackgroundColor());
			
			
			// The group is invalidated before callService, so the service schedules from the
			// updated database state. Previews and user-opened screens must not change stored
			// alarms, and a resume after a pause (a snooze, the screen going off) leaves them too.
			if(!isPreview&&!fromUser&&!onPause){//first of all we need to set all the active alarms to false, to avoid repetition in case of a snoozed event
				invalidateAlarms();
				myUtil.callService();//call to start the sercives to start the next alarm
			}

			//for the first textview
			tv_top.setText(curr.getTitle());
			
			ArrayList<AlarmItem> all=db.getAllAlarms();
			//use it to initialize the arraylist "toHandle"
			toHandle=new ArrayList<AlarmItem>();
			for(int i=0;i<all.size();i++){
				if(all.get(i).isReqHandling())//has not been shown yet
					toHandle.add(all.get(i));
			}
			
			//check if quick alarms need to be added
			int otherQuickAlarms=0;
			if(multipleAlarms!=null&&multipleAlarms.size()>1){			
				for(int i=0;i<multipleAlarms.size();i++){
					if(multipleAlarms.get(i).isQuickAlarm()&&multipleAlarms.get(i).getId()!=curr.getId()){//if it is a quick alarm
						otherQuickAlarms++;
					}
				}
			}
			
			if(toHandle!=null&&toHandle.size()>1){
				tv_topmultiple.setVisibility(View.VISIBLE);
				// The count is the other flagged alarms (size minus one for curr) plus the other
				// quick alarms in this group. For example, 3 flagged alarms and 1 other quick
				// alarm shows 3.
				tv_topmultiple.setText(res.getString(R.string.alarmreceivertvtopmultipletxt1)+" "+(toHandle.size()-1+otherQuickAlarms)+res.getString(R.string.alarmreceivertvtopmultipletxt2));
			}else{
				tv_topmultiple.setVisibility(View.GONE);
			}
			
			//set this tv to viisble if user has tapped ok
			if(fromUser){
				tv_top3.setVisibility(View.VISIBLE);
				if(is24){
					tv_top3.setText(res.getString(R.string.snoozeTxt1)+" "+new SimpleDateFormat("HH:mm").format(curr.getDate().getTime()));
				}else{
					tv_top3.setText(res.getString(R.string.snoozeTxt1)+" "+new SimpleDateFormat("hh:mma").format(curr.getDate().getTime()));
				}
			}
				
			
			
			
			//check if snoozing is allowed
			boolean canSnooze=false;
			// Snoozing is offered if at least one flagged alarm has a snooze time.
			if(toHandle!=null&&toHandle.size()>0){
				for(int i=0;i<toHandle.size();i++){
					if(toHandle.get(i).getSnoozeTime()>0){
						canSnooze=true;
						break;
					}
				}
			}
			
			if(!canSnooze||fromUser){
				iv_background.setOnClickListener(null);
				tv_top4.setVisibility(View.INVISIBLE);
			}else{
				//tapping the background snoozes
				iv_background.setOnClickListener(snoozeClick);
				tv_top4.setVisibility(View.VISIBLE);
			}
			
			
			//start playing the media
			if(!onPause&&!fromUser){
				mediaService=new Intent(context,MediaRenderer.class);
				// A preview alarm has no database row, so its sound settings are passed directly
				// instead of an id.
				if(!isPreview){
					mediaService.putExtra("alarmid", curr.getId());
				}else{
					mediaService.removeExtra("alarmid");
					mediaService.putExtra("PREVIEWMUSICPATH", curr.getMusicPath());
					mediaService.putExtra("PREVIEWVOLUME", curr.getVolume());
					mediaService.putExtra("PREVIEWVIBRATE", curr.isVibrate());
					mediaService.putExtra("PREVIEWSOUND", curr.isSound());
				}
				startService(mediaService);
			}

		}else{//no extras, direct the user to main activity
			Intent main=new Intent(context,MainActivity.class);
			startActivity(main);
			return;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onBackPressed(){
		// Back is allowed only for a preview or a screen opened by the user. A ringing alarm must
		// be disarmed or snoozed instead.
		if(isPreview){
			stopPreviewMedia();
			finish();
		}else if(fromUser){
			curr.setReqHandling(false);//this alarm does not need handling if is coming from user
			db.updateAlarm(curr);//save this information
			finish();
		}else{
			Toast.makeText(context, res.getString(R.string.backdisabled), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		if(wl!=null&&wl.isHeld()){
			wl.release();
		}
		Log.e("LANTATIX","onPause is called");
		if(isPreview){
			stopPreviewMedia();
		}else if(screenOffException){//started with the screen off, keep the media playing once
			screenOffException=false;
		}else{
			stopMediaService();
		}
		// Restores the music volume captured in onCreate, whatever the media service changed.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		snoozing=false;
		onPause=true;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(wl!=null&&wl.isHeld()){
			wl.release();
		}
		Log.e("LANTATIX","onDestroy is called");
	    // Frees the bitmap's pixel memory when the activity is destroyed.
	    if( background != null ){
	        background.recycle();
	    }
	}
	
	@Override
	public void onLowMemory(){//must be run in every activity
		if(myUtil==null){
			myUtil=new MyUtility(context);
		}
		myUtil.clearMemory();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	/************************************************************************************************
	 * POINTERS
	 ************************************************************************************************/
	
	private final Runnable getBackgroundRunnable=new Runnable(){
		@Override
		public void run(){
			// determine screen size
	        Display display = getWindowManager().getDefaultDisplay();
	        width = display.getWidth();
	        height = display.getHeight();
	        if(width!=0&&rl_turnoffalarm.getMeasuredHeight()!=0){
	        	Pair<Integer,Integer>dimens;
		        int ivwidth,ivheight;
		    	if(curr!=null&&curr.getPicPath()!=null){
		    		dimens=MyUtility.getDimensionsFromFile(res,curr.getPicPath());
		    		// For 90 and 270 degree rotations the width and height are swapped, so scaling
		    		// is computed for the image as it will be shown.
		    		if(curr.getPicRotation()==90||curr.getPicRotation()==270){
		    			ivwidth=dimens.second;
		    			ivheight=dimens.first;
		    		}else{
		    			ivwidth=dimens.first;
		    			ivheight=dimens.second;
		    		}
		    	}else{
		    		dimens=MyUtility.getDimensionsFromResource(res,R.drawable.default_background);
		    		ivwidth=dimens.first;
		    		ivheight=dimens.second;
		    	}
			    // The part of the screen left above the disarm bar, which the background must
			    // fill.
			    netHeight=height-rl_turnoffalarm.getHeight();//this is the new height without the turn off alarm view
			    
			    float scaley=(float)netHeight/(float)ivheight;
			    float scalex=(float)width/(float)ivwidth;
			    // Taking the larger factor covers both the width and the net height, and the
			    // excess is cropped. For example, a 1000x1000 image on a 720 x 1100 area gives
			    // scalex 0.72 and scaley 1.1, so it is scaled by 1.1.
			    float scaleFactor=scaley>scalex?scaley:scalex;
			    
		    	Matrix m=new Matrix();
		        	if(curr!=null&&curr.getPicPath()!=null){
			        	background =MyUtility.decodeSampledBitmapFromFile(curr.getPicPath(),(int)(ivwidth*scaleFactor),(int)(ivheight*scaleFactor));
			        	if(background ==null){
			        		// If the picture cannot be decoded, the default background is used and
			        		// the rotation is reset to 0, so the default image is not rotated.
			        		background =MyUtility.decodeSampledBitmapFromResource(res,R.drawable.default_background,res.getInteger(R.integer.addalarmphotowidth),res.getInteger(R.integer.addalarmphotoheight));
			        		curr.setPicRotation(0);
			        	}
			        	m.postRotate(curr.getPicRotation());
			        	if(curr.getPicRotation()==90||curr.getPicRotation()==270){
			    			ivwidth=background.getHeight();
			    			ivheight=background.getWidth();
			    		}else{
			    			ivwidth=background.getWidth();
			    			ivheight=background.getHeight();
			    		}
		        	}else{
		        		background =MyUtility.decodeSampledBitmapFromResource(res,R.drawable.default_background,(int)(ivwidth*scaleFactor),(int)(ivheight*scaleFactor));
		        		ivwidth=background.getWidth();
		        		ivheight=background.getHeight();
		        	}
		        	
				    // Scale factors are recomputed from the decoded bitmap, because a sampled
				    // decode can return a size different from the one requested.
				    scaley=(float)netHeight/(float)ivheight;
				    scalex=(float)width/(float)ivwidth;
				    scaleFactor=scaley>scalex?scaley:scalex;
		        	m.postScale(scaleFactor,scaleFactor);
		        try{
					// If createBitmap throws, the decoded bitmap is shown without the rotation and
					// scale.
					background=Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), m, false);
				}catch(Exception e){
				}
	        	iv_background.setAdjustViewBounds(true);
	        	iv_background.setImageBitmap(background);
	        	// Kept hidden until the scale runnable has zoomed it, to avoid showing an unscaled
	        	// frame.
	        	iv_background.setVisibility(View.INVISIBLE);
	        	iv_background.post(iv_backgroundScaleRunnable);
	        }else{
	        	iv_background.postDelayed(getBackgroundRunnable,100);
	        }
		}
	};

	private final Runnable iv_backgroundScaleRunnable=new Runnable(){
		@Override
		public void run(){
			if(iv_background.getWidth()==0){
				iv_background.postDelayed(iv_backgroundScaleRunnable,100);
			}else{
				//zoom out
				float factor=1;
				// When the bitmap is taller than the view, the view is zoomed by that ratio from
				// its centre. The 1 ms duration with fillAfter applies the scale at once and keeps
				// it.
				if(background.getHeight()>iv_background.getHeight()){
					factor=(float)background.getHeight()/(float)iv_background.getHeight();
				}
				// The ScrollView is limited to the area above the disarm bar.
				sv.setLayoutParams(new RelativeLayout.LayoutParams(width,netHeight));
				ScaleAnimation sc=new ScaleAnimation(1,factor,1,factor,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				sc.setInterpolator(new LinearInterpolator());
				sc.setDuration(1);
				sc.setFillAfter(true);
				iv_background.startAnimation(sc);
				
				iv_background.setVisibility(View.VISIBLE);
			}
		}
	};

	private final Runnable tv_top2Runnable=new Runnable(){
		@Override
		public void run(){
			Calendar c=Calendar.getInstance();
			SimpleDateFormat sdf;
			if(is24){
				sdf=new SimpleDateFormat("HH:mm",Locale.getDefault());
			}else{
				sdf=new SimpleDateFormat("hh:mma",Locale.getDefault());
			}
			tv_top2.setText(sdf.format(c.getTime()));
			Calendar nextMinute=Calendar.getInstance();
			nextMinute.add(Calendar.MINUTE, 1);
			nextMinute.set(Calendar.SECOND, 0);
			// The delay runs to the next whole minute, keeping the current milliseconds. For
			// example, at 10:15:42.300 the next run is at 10:16:00.300, a delay of 18000 ms, so
			// the clock changes close to the minute boundary.
			tv_top2.postDelayed(tv_top2Runnable,nextMinute.getTimeInMillis()-c.getTimeInMillis());
		}
	};

	private View.OnTouchListener disarmTouch=new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handledHere=true;
		    final int action=event.getAction();
		    switch (action){
		        // ACTION_DOWN must return true so the ACTION_UP that triggers the click is
		        // delivered. Other actions are passed on.
		        case MotionEvent.ACTION_DOWN:
	        		rl_turnoffalarm.setBackgroundResource(R.drawable.iv_navigation_background);
		        	break;
		        case MotionEvent.ACTION_UP:
		        	v.performClick();
		        	break;
		        default:
		        	handledHere=false;
		    }
		    return handledHere;			
		}
	};
	
	private View.OnClickListener disarmClick=new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			stopMediaService();
			if(wl!=null&&wl.isHeld()){
				wl.release();
			}
			if(!isPreview){
				if(nm!=null)
					nm.cancel(Constants.NOTIFLASHCODE);//cancel single notification
				//the alarm is no longer ringing
				myUtil.savePrefs("sp_isringing", false);

				//All alarms that were at this moment set to ReqHandling == TRUE are now being disarmed
				//This was done beforehand for all the active alarms and now we apply it to the passed alarm
				curr.setReqHandling(true);
				db.updateAlarm(curr);
				
				ArrayList<AlarmItem> all=db.getAllAlarms();
				toHandle=new ArrayList<AlarmItem>();
				for(int i=0;i<all.size();i++){
					if(all.get(i).isReqHandling())
						toHandle.add(all.get(i));
				}
				int i=0;
				//quick alarms are deleted, the others get their original date back and are recomputed
				for(i=0;i<toHandle.size();i++){
					if(toHandle.get(i).isQuickAlarm()){
						db.deleteAlarm(toHandle.get(i));
					}else{
						toHandle.get(i).setDate(toHandle.get(i).getOriginalDate());
						toHandle.get(i).setAlarmTime(toHandle.get(i).getOriginalDate().getTimeInMillis());
						db.updateAlarm(toHandle.get(i));
						db.recomputeAlarm(toHandle.get(i).getId());
					}
				}
				
				myUtil.callService();//call to start the sercives to start the next alarm
				
				Intent newIntent;
				newIntent=new Intent(context,MainActivity.class);
				// If any non-handled-quick alarm remains, the user goes to AlarmReceiver2 with the
				// same extras; if only quick alarms were handled, the user goes to MainActivity.
				for(i=0;i<toHandle.size();i++){
					if(!toHandle.get(i).isQuickAlarm()){
						newIntent=new Intent(context,AlarmReceiver2.class);
						newIntent.putExtras(extras);
						break;
					}
				}
				startActivity(newIntent);
				finish();
			}else{
				stopPreviewMedia();
				finish();
			}
		}
	};
	
	private final View.OnClickListener snoozeClick=new View.OnClickListener(){

		// The earliest snoozed alarm of this click.
		AlarmItem nextSnooze=null;
		
		@Override
		public void onClick(View v){
			nextSnooze=null;
			LinearLayout rl_alarmreceiverparent=(LinearLayout)findViewById(R.id.rl_alarmreceiverparent);
			rl_alarmreceiverparent.setKeepScreenOn(false);
			
			stopMediaService();
			if(wl!=null&&wl.isHeld()){
				wl.release();
			}
			if(!isPreview){
				if(nm!=null)
					nm.cancel(Constants.NOTIFLASHCODE);//cancel single notification
				
				ArrayList<AlarmItem> all=db.getAllAlarms();
				toHandle=new ArrayList<AlarmItem>();
				for(int i=0;i<all.size();i++){
					if(all.get(i).isReqHandling())
						toHandle.add(all.get(i));
				}
				
				if(toHandle!=null&&toHandle.size()>0){
					
					for(int i=0;i<toHandle.size();i++){
					    //the snooze time counts from now
						Calendar c=Calendar.getInstance();
						
						if(toHandle.get(i).getSnoozeTime()>0){ //has snooze
							// The snooze is stored in milliseconds and truncated to whole minutes;
							// for example, 90000 ms becomes 1 minute. Clearing the seconds makes
							// the alarm fire on a minute boundary.
							int minutes=(int)(toHandle.get(i).getSnoozeTime()/(1000*60));
							c.add(Calendar.MINUTE, minutes);
							c.set(Calendar.SECOND, 0);
							c.set(Calendar.MILLISECOND, 0);
							toHandle.get(i).setDate(c);
							toHandle.get(i).setAlarmTime(c.getTimeInMillis());
							toHandle.get(i).setActivated(true);
							toHandle.get(i).setReqHandling(false);
							if(nextSnooze==null){
								nextSnooze=AlarmItem.clone(toHandle.get(i));
							}else if(nextSnooze.getDate().after(toHandle.get(i).getDate())){
								nextSnooze=AlarmItem.clone(toHandle.get(i));
							}
							
							db.updateAlarm(toHandle.get(i));
						}else{//has no snooze, so it is disarmed
							// A repeating, non-quick alarm without snooze is rescheduled to its
							// next occurrence and reloaded from the database. Any other alarm is
							// deactivated, and quick alarms are deleted.
							if(toHandle.get(i).isRepeated()&&!toHandle.get(i).isQuickAlarm()){
								toHandle.get(i).setReqHandling(false);
								db.updateAlarm(toHandle.get(i));
								int id=toHandle.get(i).getId();
								db.recomputeAlarm(id);
								toHandle.remove(i);
								toHandle.add(i, db.getAlarm(id));
								
								//notify user because one of his alarms has been disarmed
								Toast.makeText(context, "One of your alarms ("+toHandle.get(i).getTitle()+") cannot be snoozed and has been disarmed", Toast.LENGTH_LONG).show();

							}else{
								toHandle.get(i).setActivated(false);
								if(toHandle.get(i).isQuickAlarm()){
									db.deleteAlarm(toHandle.get(i));
								}
							}
							db.updateAlarm(toHandle.get(i));
						}

						//keep the current alarm in sync with its handled copy
						if(curr.getId()==toHandle.get(i).getId()){
							curr.setDate(toHandle.get(i).getDate());
							curr.setAlarmTime(toHandle.get(i).getAlarmTime());
							curr.setActivated(true);
							curr.setReqHandling(false);
						}
					}
				}
				myUtil.callService();//call to start the sercives to start the next alarm
				
				iv_background.setOnClickListener(null);
				//show the time of the next snooze
				snoozing=true;
				if(is24){
					if(nextSnooze==null){
						nextSnooze=AlarmItem.clone(curr);
					}
					tv_top3.setText(res.getString(R.string.snoozeTxt1)+" "+new SimpleDateFormat("HH:mm").format(nextSnooze.getDate().getTime()));
				}else{
					if(nextSnooze==null){
						nextSnooze=AlarmItem.clone(curr);
					}
					tv_top3.setText(res.getString(R.string.snoozeTxt1)+" "+new SimpleDateFormat("hh:mma").format(nextSnooze.getDate().getTime()));
				}
				tv_top3.setVisibility(View.VISIBLE);
				tv_top4.setVisibility(View.INVISIBLE);

				toHandle=new ArrayList<AlarmItem>();
				for(int i=0;i<all.size();i++){
					if(all.get(i).isReqHandling()&&all.get(i).isActivated())
						toHandle.add(all.get(i));
				}
				
				//the ringing flag stays on while activated alarms still need handling
				if(toHandle!=null&&toHandle.size()>0){
					myUtil.savePrefs("sp_isringing", true);
				}else{
					myUtil.savePrefs("sp_isringing", false);
				}
			}else{
				stopPreviewMedia();
				finish();
			}
		}
	
	};
	/************************************************************************************************
	 * METHODS
	 ************************************************************************************************/
	private void invalidateAlarms(){
		if(multipleAlarms==null||multipleAlarms.size()<=0)
			return;
		
		for(int i=0;i<multipleAlarms.size();i++){
			multipleAlarms.get(i).setReqHandling(true);//whatever was requested to be handled and the user did not got to actually set it off, will be handled
			if(multipleAlarms.get(i).isRepeated()&&!multipleAlarms.get(i).isQuickAlarm()){
				db.updateAlarm(multipleAlarms.get(i));
				int id=multipleAlarms.get(i).getId();
				db.recomputeAlarm(id);
				// The entry is replaced at the same index with the recomputed copy, so the loop
				// index stays aligned with the list.
				multipleAlarms.remove(i);
				multipleAlarms.add(i, db.getAlarm(id));
			}else{
				multipleAlarms.get(i).setActivated(false);
				db.updateAlarm(multipleAlarms.get(i));
			}
		}
	}
	
	/**
	 * Builds the next ring time for a preview from the Bundle. The hour and minute come from
	 * "_tv_time" and the date is set to today, with seconds cleared. A one-shot alarm whose time
	 * is not after now moves to tomorrow.
	 */
	private Calendar calculateDate(Bundle storage){
		Date received = new Date(storage.getLong("_tv_time"));
		boolean alarmdaysReceived[] = {storage.getBoolean("_iv_repeatmonday"),
		    	storage.getBoolean("_iv_repeattuesday"),
		    	storage.getBoolean("_iv_repeatwednesday"),
		    	storage.getBoolean("_iv_repeatthursday"),
		    	storage.getBoolean("_iv_repeatfriday"),
		    	storage.getBoolean("_iv_repeatsaturday"),
		    	storage.getBoolean("_iv_repeatsunday")};//order is important as days go from monday to sunday

		Calendar newCalendar=Calendar.getInstance();
			Calendar now = Calendar.getInstance();//now
			newCalendar.setTime(received);
			newCalendar.set(Calendar.YEAR,now.get(Calendar.YEAR));
			newCalendar.set(Calendar.MONTH,now.get(Calendar.MONTH));
			newCalendar.set(Calendar.DATE,now.get(Calendar.DATE));
			newCalendar.set(Calendar.SECOND, 0);
			newCalendar.set(Calendar.MILLISECOND, 0);
			boolean isRepeating=isRepeating(alarmdaysReceived);
			if(!isRepeating){
				if(newCalendar.before(now)||newCalendar.equals(now)){//if time has passed today
					newCalendar.add(Calendar.DAY_OF_MONTH, 1);
				}
			}else{//repeats
				int today=newCalendar.get(Calendar.DAY_OF_WEEK);
				// todayHelper turns DAY_OF_WEEK into an index into alarmdaysReceived, which runs
				// Monday first.
				today=MyUtility.todayHelper(today);
				// If today is not a selected day or today's time is not in the future, x counts
				// the days to the next selected day. For example, with today at index 2 and only
				// index 0 selected, the first loop leaves x at 5 and the second stops at index 0,
				// giving 5 days. With only today selected, x reaches 7, which is the same day next
				// week.
				if(!alarmdaysReceived[today]||!newCalendar.after(now)){//not today, find the next repeat day
	    			boolean hasFound = false;
	    	    	int x = 1;
	    			for(int i=today+1;i<alarmdaysReceived.length;i++){//starting from tomorrow
	    				if(alarmdaysReceived[i]){
	    					hasFound=true;
	    					break;
	    				}else{
	    					x++;
	    				}
	    			}
	    			if(!hasFound){//roll over and compute from before today
	    				for(int i=0;i<alarmdaysReceived.length;i++){
	    					if(alarmdaysReceived[i]){
	    						break;
	    					}else{
	    						x++;
	    					}
	    				}
	    			}
	    			newCalendar.add(Calendar.DAY_OF_MONTH, x);
	    		}
	    	}
		return newCalendar;
	}
	
	/**
	 * Returns true if any day is selected; an all-false array means a one-shot alarm.
	 */
	private boolean isRepeating(boolean[] a){//helper function
		boolean result=false;
		for(int i=0;i<a.length;i++){
			if(a[i])
				result=true;
		}
		return result;
	}
	
	/**
	 * The stop is sent as a startService call with the "stopService" extra, and the volume is
	 * restored at the same time.
	 */
	private void stopMediaService(){
		//tell the media service to stop
		mediaService=new Intent(this,MediaRenderer.class);
		mediaService.putExtra("stopService", true);
		startService(mediaService);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
	
	}

	private void stopPreviewMedia(){
		stopMediaService();
	}
}
