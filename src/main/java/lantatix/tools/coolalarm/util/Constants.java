/*
 * Static final values shared across the app: request codes, weather icon codes, shared-preference
 * keys with their defaults, database column suffixes, intent extra keys, weather request pieces
 * and small state codes. Callers pair a key with its default when reading preferences; for
 * example, SystemAlarm reads SP_NOTIFICATION with DEFAULTNOTIFICATION, and SplashActivity reads
 * SP_ISRINGING with DEFAULTISRINGING. Id lists move between components under ALARMIDS and EXPIRED.
 * Java inlines static final primitives and strings into the classes that use them, so changing a
 * value needs those classes recompiled too.
 */
package lantatix.tools.coolalarm.util;

import android.location.LocationManager;

public class Constants {
	
	// constants for server
	public final static int VERSIONNUMBER = 66;
	public final static String CHECKVERSIONURL = "http://appserver.example/versions.html";
	
	
	// basic constants
	public final static String PACKAGENAME = "lantatix.tools.coolalarm";
	public final static int ADID = 30624700;
	public final static int FLID = 30624770;
	/**
	 * The value is the highest index, so 7 means eight colours, numbered 0 to 7.
	 */
	public final static int MAXCOLOR = 7;				// 0 base, no. of colors - 1

	// REQ CODES 
	public final static int WAKEUPCODE = 1;
	public final static int MAINCODE = 11;
	public final static int NOTIFLASHCODE = 12;
	public final static int QUICKNAPCODE = 10;
	/**
	 * SplashActivity passes this both as the PendingIntent request code and as the result code
	 * given to send.
	 */
	public final static int CALLLISTENERCODE = 13;
	public final static int PIC_CODE = 1;
	public final static int CAM_CODE = 2;
	public final static int PREVIEW_CODE = 3;
	/**
	 * SystemAlarm uses this both as the PendingIntent request code and as the notification id, so
	 * the wakeup and its notification are replaced and cancelled as a pair.
	 */
	public final static int ALARMPENDINGID = 1;
	
	
	
	// weather icon codes
	public final static String TEND = "10d";
	public final static String TENN = "10n";
	public final static String ELEVEND = "11d";
	public final static String ELEVENN = "11n";
	public final static String THIRTEEND = "13d";
	public final static String THIRTEENN = "13n";
	public final static String FIFTYD = "50d";
	public final static String FIFTYN = "50n";
	public final static String ONED = "01d";
	public final static String ONEN = "01n";
	public final static String TWOD = "02d";
	public final static String TWON = "02n";
	public final static String THREED = "03d";
	public final static String THREEN = "03n";
	public final static String FOURD = "04d";
	public final static String FOURN = "04n";
	public final static String NINED = "09d";
	public final static String NINEN = "09n";

	
	public final static String SP_RINGINGID = "sp_ringingid";
	
	
	
	// other constants
	public final static float CRESENDOFACTOR = 1.1f;
	public final static long CRESENDOINTERVAL = 1000;		// milliseconds
	public final static long MYLOWMEMORYTHRESHOLD = 100;
	

	// SHARED PREFERENCES NAMES
	public final static String SP_24 = "sp_24";
	public final static String SP_SNOOZETIME = "sp_snoozetime";
	public final static String SP_VIBRATE = "sp_vibrate";
	public final static String SP_POPUP1 = "sp_popup1";
	public final static String SP_SOUND = "sp_sound";
	public final static String SP_VOLUME = "sp_volume";
	public final static String SP_ISRINGING = "sp_isringing";
	public final static String SP_CRESENDO = "sp_cresendo";
	public final static String SP_C = "sp_c";
	public final static String SP_WEATHER = "sp_weather";
	public final static String SP_TEMPERATURE = "sp_temperature";
	public final static String SP_TEMPERATUREMIN = "sp_temperatureMin";
	public final static String SP_TEMPERATUREMAX = "sp_temperatureMax";
	public final static String SP_WEATHERCODE = "sp_weatherCode";
	public final static String SP_WEATHERSHOW = "sp_weathershow";
	public final static String SP_WEATHERSTRING = "sp_weatherString";
	public final static String SP_WEATHERLASTUPDATE = "sp_weatherlastupdate";
	public final static String SP_NOTIFICATION = "sp_notification";
	public final static String SP_HASRUNTUTORIAL = "sp_hasRunTutorial";
	public final static String SP_COLORPICKER = "sp_colorpicker";
	public final static String SP_MAINWIDGETON = "sp_mainWidgetOn";
	
	
	// DEFAULT VARIABLES
	public final static boolean DEFAULT24 = false;
	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	public final static long defaultsnooze = 5 * 60 * 1000;
	public final static boolean defaultvibrate = true;
	public final static boolean defaultsound = true;
	public final static String defaultmusicpath = null;
	public final static String defaultpicpath = null;
	public final static boolean defaultrepeat1 = false;
	public final static boolean defaultrepeat2 = false;
	public final static boolean defaultrepeat3 = false;
	public final static boolean defaultrepeat4 = false;
	public final static boolean defaultrepeat5 = false;
	public final static boolean defaultrepeat6 = false;
	public final static boolean defaultrepeat7 = false;
	public final static int defaultscreenfirst = 0;
	public final static int defaultscreensecond = 0;
	public final static boolean defaultactivated = true;
	public final static int defaultcurrentrotation = 0;		
	public final static int defaultvolume = 10;
	public final static boolean DEFAULTPOPUP1 = false;
	public final static boolean DEFAULTC = true;
	public final static boolean DEFAULTWEATHERSHOW = false;
	public final static boolean DEFAULTISRINGING = false;
	public final static boolean DEFAULTCRESENDO = true;
	/**
	 * LocationManager's network provider.
	 */
	public final static String DEFAULTPROVIDER = LocationManager.NETWORK_PROVIDER;
	public final static int DEFAULTLOCATIONDISTANCE = 100;		// 100 meters
	public final static boolean DEFAULTNOTIFICATION = true;
	/**
	 * 90 × 60 × 1000 = 5400000 ms; each 15-minute value below is 900000 ms.
	 */
	public final static long AUTOWEATHERUPDATEINTERVAL = 90 * 60 * 1000;	// 90 minutes
	public final static long AUTOWEATHERUPDATEAR2INTERVAL = 15 * 60 * 1000;	// 15 minutes 
	public final static long WEATHERUPDATEINTERVAL = 15 * 60 * 1000;	// 15 minutes 
	public final static long INIT_DELAY = 100;
	
	
	
	// DATABASE VARIABLES
	public final static String NOTES = "_et_notes";
	public final static String TIME = "_tv_time";
	public final static String TITLE = "_et_title";
	public final static String MUSICPATH = "_musicPath";
	public final static String PICPATH = "_picPath";
	public final static String PICROTATION = "_picRotation";
	public final static String REPEAT1 = "_iv_repeatmonday";
	public final static String REPEAT2 = "_iv_repeattuesday";
	public final static String REPEAT3 = "_iv_repeatwednesday";
	public final static String REPEAT4 = "_iv_repeatthursday";
	public final static String REPEAT5 = "_iv_repeatfriday";
	public final static String REPEAT6 = "_iv_repeatsaturday";
	public final static String REPEAT7 = "_iv_repeatsunday";
	public final static String SCREENFIRST = "_screenfirst";
	public final static String SCREENSECOND = "_screensecond";
	public final static String ACTIVATED = "_activated";
	public final static String VIBRATE = "_vibrate";
	public final static String SNOOZE = "_snooze";
	public final static String VOLUME = "_volume";
	
	
	
	// INTENT STRING CONSTANTS
	public final static String STOPSERVICE = "stopService";
	public final static String ALARMID = "alarmid";
	/**
	 * Carries an id list from SystemAlarm to CheckForegroundService and from SplashActivity to
	 * AlarmReceiver.
	 */
	public final static String ALARMIDS = "alarmids";
	public final static String ISPREVIEW = "ispreview";
	public final static String MODIFYALARMBKGCOLOR = "modifyalarmbkgcolor";
	public final static String POSITIONHELPER = "positionHelper";
	public final static String SAVEINSTANCETAG = "saveinstancetag";
	public final static String PREVIEWBACKGROUNDCOLOR = "previewBackgroundColor";
	/**
	 * RestartReceiver stores the expired ids under this key for AlarmReceiver2.
	 */
	public final static String EXPIRED = "expired";
	public final static String FROMUSER = "FROMUSER";
	public final static String TPPOPUP = "tppopup";
	public final static String QUICKNAPMINUTES = "quicknapminutes";
	public final static String PREVIEWPREVIOUSNAVIGATION = "previewPreviousNavigation";
	public final static String KILLNOW = "killNow";
	public final static String CRASHPICPATH = "crashPicPath";
	public final static String LASTRESORT = "lastresort";
	public final static String LASTPICPATH = "bundleLastPicPath";
	public final static String LASTPICROTATION = "bundleLastPicRotation";
	public final static String FILENAME = "filename";
	
	
	
	// CONSTANTS FOR WEATHER
	public final static String locationURL1 = "http://api.openweathermap.org/data/2.5/weather?lat=";
	public final static String locationURL2 = "&lon=";
	public final static String locationURL3 = "8&mode=xml&units=metric&APPID=YOUR_OPENWEATHERMAP_APP_ID&lang=";
	public final static String WEATHERACTION = "lantatix.tools.coolalarm.intent.action.weather";
	public final static String HONGKONGURL = "http://www.gov.hk/tc/weather.data.xml";
	public final static String HONGKONG = "Hong Kong";
	
	
	// CONSTANTS FOR MUSIC OR RECORD
	public final static int TYPERINGTONE = 0;			// for ringtone files
	public final static int TYPEMUSIC = 1;				// for audio files
	public final static int TYPERECORD = 2;				// for recorded files
	
	
	
	// MISC
	public final static int NOT_ASSIGNED = Integer.MIN_VALUE;
	
	/**
	 * Three distinct state codes, numbered 0 to 2.
	 */
	public final static int RUNNING = 0;
	public final static int PAUSED = 1;
	public final static int DESTROYED = 2;
	public final static int DEFAULT_COLORPICKER = 0;
}
