/*
 * Gathers helpers the alarm app shares: preference storage through one cached SharedPreferences
 * and Editor, bitmap decoding that first reads only image bounds and then decodes a downsampled
 * copy, device queries for network, clock format, memory and installed version, and a rotating
 * color choice kept in preferences. Instance methods need the Context given to the constructor,
 * which also loads the preferences and editor that every save, load and delete call relies on; the
 * static methods need no instance. nextColor and assignColor share the "sp_colorpicker" key, one
 * advancing it and the other reading it.
 */
package lantatix.tools.coolalarm.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lantatix.tools.coolalarm.AlarmItem;
import lantatix.tools.coolalarm.R;
import lantatix.tools.coolalarm.SystemAlarm;

public class MyUtility {
	
	// DEFINE VARIABLES
	private SharedPreferences sp; //Multifunction object to do sp actions with ease
	/**
	 * One Editor is reused by every save and delete method; each call commits at once, so writes
	 * are synchronous and visible to the next load.
	 */
	private SharedPreferences.Editor edit; //Multifunction object to do sp actions with ease
	
	public static AlarmManager am; //single instance AlarmManager for ease 
	
	private Context context;

	//Constructor
	public MyUtility(Context c) {
		super();
		context = c;
		// Order matters: getSharedPreferences also stores into sp, so getEditor then builds the
		// editor from that same instance rather than fetching it again.
		sp = MyUtility.this.getSharedPreferences(context); 
		edit = MyUtility.this.getEditor(context);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } 
        return false;
	} 

    //-----------------------------------------------------------------------------------------------------------------	
	public void callService(){
		// Starts SystemAlarm as a started service; if it is already running, Android hands it this
		// intent again instead of creating a second instance.
		Intent serviceIntent = new Intent(context, SystemAlarm.class);
		context.startService(serviceIntent);
	}
	
	//-----------------------------------------------------------------------------------------------------------------	
    public static int todayHelper(int today){ //Since Calendar returns SUNDAY=1 while in application MONDAY=0 and SUNDAY=6
		// Example: Calendar.WEDNESDAY (4) maps to 2. Any value outside Calendar's 1 to 7 falls
		// through to Integer.MIN_VALUE.
		switch (today) {
		case Calendar.SUNDAY: 
			return 6;
		case Calendar.MONDAY:
			return 0;
		case Calendar.TUESDAY:
			return 1;
		case Calendar.WEDNESDAY:
			return 2;
		case Calendar.THURSDAY:
			return 3;
		case Calendar.FRIDAY:
			return 4;
		case Calendar.SATURDAY:
			return 5;
		}
		return Integer.MIN_VALUE;
	}
	
//Preferences related methods //-----------------------------------------------------------------------------------------------------------------
	
	private SharedPreferences getSharedPreferences(Context mContext){
		// Always refetches the default preferences for the given context and caches them in sp as
		// a side effect.
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp;
	}
	
	private SharedPreferences.Editor getEditor(Context c){
		// Fetches only when sp is unset; each call returns a fresh Editor from sp.
		if (sp== null)
			sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.edit();
	}

	//-----------------------------------------------------------------------------------------------------------------
	//GETTER
	public Context getContext(){
		return context;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	//SAVE Methods
	public void savePrefs(String key, boolean value){
		edit.putBoolean(key, value);
		edit.commit();								
	}
	public void savePrefs(String key, int value){
		edit.putInt(key, value);
		edit.commit();								
	}
	public void savePrefs(String key, long value){
		edit.putLong(key, value);
		edit.commit();								
	}
	public void savePrefs(String key, float value){
		edit.putFloat(key, value);
		edit.commit();								
	}
	public void savePrefs(String key, String value){
		edit.putString(key, value);
		edit.commit();								
	}

	//-----------------------------------------------------------------------------------------------------------------
	//Load prefs 
	public boolean loadSPBoolean(String key){
		return sp.getBoolean(key, false);
	}
	
	public boolean loadSPBoolean(String key , boolean Default){
		return sp.getBoolean(key, Default);
	}
	
	public int loadSPInt(String key){
		// Integer.MIN_VALUE marks a missing key, so callers can tell it apart from a stored zero.
		return sp.getInt(key, Integer.MIN_VALUE);		
	}
	public int loadSPInt(String key, int Default){
		return sp.getInt(key, Default);
	}
	
	public long loadSPLong(String key){
		// The int sentinel widens to a long, so a missing key reads as -2147483648L, not
		// Long.MIN_VALUE.
		return sp.getLong(key, Integer.MIN_VALUE);
	}
	
	/**
	 * Default is a boxed Long that is unboxed for the call, so passing null throws
	 * NullPointerException.
	 */
	public long loadSPLong(String key, Long Default){
		return sp.getLong(key, Default);
	}
	
	public float loadSPFloat(String key){
		// A missing key reads as the int sentinel converted to float, -2.14748365E9.
		return sp.getFloat(key, Integer.MIN_VALUE);		
	}
	
	public float loadSPFloat(String key, float Default){
		return sp.getFloat(key, Default);
	}
	
	public String loadSPString(String key){
		// A missing key reads as an empty string rather than null.
		return sp.getString(key, "");		
	}
	
	public String loadSPString(String key, String Default){
		return sp.getString(key, Default);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	//DELETE Methods
	public void deletePrefs(String key){
		edit.remove(key);
		edit.commit();
	}
	
	public void deleteAll(){
		// Clears every key in the default preferences, including the stored color index, not only
		// keys written through this class.
		edit.clear();
		edit.commit();
	}

//Bitmap related methods //-----------------------------------------------------------------------------------------------------------------
	//Decode the needed dimensions of the image and return it
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    // Doubles the factor while halving once more still leaves both sides at or above the
	    // request, so the result is a power of two and stays 1 when the image is already small.
	    // Example: 2000x1500 with a 400x300 request goes 1 to 2 to 4, then 2000/4/2 = 250 < 400
	    // stops it, giving a 500x375 decode.
	    while (width/inSampleSize/2 >= reqWidth
		&& (height/inSampleSize)/2 >= reqHeight) {
	    	inSampleSize *= 2;
		}

	    return inSampleSize;
	}
	
	public static Pair<Integer, Integer> getDimensionsFromResource(Resources res, int resId){
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // Bounds-only decode fills outWidth and outHeight without allocating pixels, which is why
	    // the decode's return value is ignored.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);

	   return Pair.create(options.outWidth, options.outHeight);
	}
	
	public static Pair<Integer, Integer> getDimensionsFromFile(Resources res, String path){
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // A missing path reports the size of the default background drawable instead, so callers
	    // always get the dimensions of some image.
	    if (new File(path).exists()){
			BitmapFactory.decodeFile(path,options);
			return Pair.create(options.outWidth, options.outHeight);
	    }else{
			return MyUtility.getDimensionsFromResource(res, R.drawable.default_background);
	    } 
	}
	
	public static Pair<Integer, Integer> getDimensionsFromByteArray(byte[]array){
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    
	    // array must be non-null, since its length is read before decoding.
	    BitmapFactory.decodeByteArray(array, 0 , array.length, options);

	   return Pair.create(options.outWidth, options.outHeight);
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		// Decode the needed dimensions of the image
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the size that calculateInSampleSize needs.
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = MyUtility.calculateInSampleSize(options, reqWidth, reqHeight);
		
		// The second pass must turn bounds-only off, or the call would again return no bitmap.
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		
		return BitmapFactory.decodeResource(res, resId, options);
	}
	
	//Bitmap related methods
	public static Bitmap decodeSampledBitmapFromFile(String filepath, int reqWidth, int reqHeight) {
		Bitmap b = null;
		File f= new File(filepath);
		// When the file does not exist, b stays null and null is returned.
		if (f.exists()){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, options);  // only decode, so get through reference
		
		    //Get Size
			File test = new File(filepath);  
			Log.e("LANTATIX", " test length is: " + test.length());
			// Integer division of the byte length by 1048576 gives whole megabytes. Example: a
			// 5,500,000-byte file gives 5, which selects sample size 4, so each side is decoded at
			// a quarter and the pixel count at a sixteenth.
			int l = (int) test.length()/1048576; //get mb 
			//sample size depends on the file size in mb
			if (l>=20)
				options.inSampleSize = 16;
			else if (l< 20 && l>= 10)
				options.inSampleSize = 8;
			else if (l< 10 && l>= 2)
				options.inSampleSize = 4;
			else if (l< 2 && l >= 1)
				options.inSampleSize = 2;
			else options.inSampleSize = 1;
			Log.e("LANTATIX","inSampleSize: " + options.inSampleSize);

			options.inJustDecodeBounds = false;
			
			options.inPurgeable = true;
			b = BitmapFactory.decodeFile(filepath, options);  //getting with instance of the image
		}
		
		return b;
	}
	
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] array, int reqWidth, int reqHeight) {
		// Decode the needed dimensions of the image
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(array, 0, array.length, options);

		// Calculate inSampleSize
		options.inSampleSize = MyUtility.calculateInSampleSize(options, reqWidth, reqHeight);
		
		// Same two-pass scheme as the resource version, but this full decode leaves inPurgeable
		// unset.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(array, 0, array.length, options);
	}
	
//Detect 12/24 Clock Representation //-----------------------------------------------------------------------------------------------------------------
	
	public Boolean detect1224(){ //Returns null if the setting is not available
		// null means the system setting has no value; "12" gives false and any other value, such
		// as "24", gives true, so true means 24-hour format.
		String clockType = Settings.System.getString(getContext().getContentResolver(), Settings.System.TIME_12_24);
        if (clockType == null) {
            return null; 

        } else if (clockType.equals("12")) { 
        		return false; 
        	}

        return true; 
	}

	//-----------------------------------------------------------------------------------------------------------------
	public void clearMemory(){
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    // Kills background processes of the other running packages only when free memory drops
		    // below a threshold; this app's own process is skipped.
		    List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		    Iterator<ActivityManager.RunningAppProcessInfo> processIterator = runningProcesses.iterator();
		    PackageManager pm = context.getPackageManager();
		    String processName = "";
		    ActivityManager.RunningAppProcessInfo pi;

		    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		    am.getMemoryInfo(mi);
		    long MyLowMemoryThreshold = Constants.MYLOWMEMORYTHRESHOLD;
		    // availMem is in bytes, so dividing by 1048576 gives whole megabytes. The threshold
		    // then adapts: if the constant is at least a total of 800 MB, it becomes 800 * 3 / 4 =
		    // 600; if the total reads as -1 or 0, the constant stays. getTotalMemory rereads
		    // /proc/meminfo on each of its calls.
		    long availableMegs = mi.availMem / 1048576L;
		    //If total memory is not above the threshold, use 3/4 of it (or 100 if unknown)
		    MyLowMemoryThreshold = (MyLowMemoryThreshold >= this.getTotalMemory()) ? ( this.getTotalMemory() <= 0) ? Constants.MYLOWMEMORYTHRESHOLD :( (this.getTotalMemory() * 3) / 4) : MyLowMemoryThreshold;
		    Log.e("LANTATIX", "MyLowMemoryThreshold is: " + availableMegs + "/" + MyLowMemoryThreshold);
		        if (availableMegs < MyLowMemoryThreshold ) { //MB // Clean android Processes below this line
		        	//clean other stuff
			    	while (processIterator.hasNext()) {
			            pi = processIterator.next();
			            try {
			                // Any failure here, such as a process name that is not a package name,
			                // is swallowed so the loop still reaches the kill step.
			                pm.getApplicationLabel(pm.getApplicationInfo(pi.processName, PackageManager.GET_META_DATA));
			            } catch (Exception e) {
			            }
			            processName = pi.processName;
			            // Comparing against the own package name keeps this app's process alive.
			            if (!processName.equals(context.getPackageName())) {
			               am.killBackgroundProcesses(processName); 
			            } 
			        }
		        } 
	}
	 
	 public long getTotalMemory() {
	        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
	        String firstLine;
	        String[] fields;
	        long totalMemory = -1;

	        try {
	            FileReader fileReader = new FileReader(memInfoPath);
	            BufferedReader bufferedReader = new BufferedReader(
	                    fileReader, 8192);
	            firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

	            // The first line of /proc/meminfo looks like "MemTotal:  2048000 kB"; splitting on
	            // whitespace puts the kilobyte count in fields[1].
	            fields = firstLine.split("\\s+");

	            totalMemory = Integer.parseInt(fields[1]) * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte
	            bufferedReader.close();

	        } catch (IOException e) {
	        	return -1 ;
	        }

	        // Example: 2048000 kB times 1024 is 2,097,152,000 bytes, which divides to 2000 MB. An
	        // IOException returns -1 before this point.
	        return (totalMemory / 1048576L);
	    }
	
	 //-----------------------------------------------------------------------------------------------------------------
	public boolean checkVersion() {
		 String result_code= null;
		 try{ 
	    // Blocking network read: on the main thread Android throws, and the catch turns that into
	    // false, so this must be called from a background thread.
	    URL u = new URL("http://app-updates.example/versions.html");
	    BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream()));
	    // Only the first line of the response is compared; an empty response returns false.
	    result_code = in.readLine(); 
	    in.close();
	    if (result_code == null) return false; 
		 } catch ( Exception e){
			 return false;
		 }
	    
	    String versionCode= null;
		try {  
		    PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		    versionCode= new String(packageInfo.versionCode + "");  
		} catch (PackageManager.NameNotFoundException e) {  
		}  
		
		Log.e("LANTATIX", versionCode + "/" + result_code);
		// True only when the remote line exactly equals the versionCode as decimal text, such as
		// "12" for versionCode 12; surrounding whitespace makes it false.
		return versionCode.equals(result_code);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	public void nextColor(){
		int colorPicker = loadSPInt("sp_colorpicker", Constants.DEFAULT_COLORPICKER);
		// Pre-increment then wrap keeps stored values in 0 to 6: 6 becomes 7, then 0.
		if (++colorPicker == 7)
			colorPicker= 0;
		savePrefs("sp_colorpicker", colorPicker);
	}
	
	public int assignColor(){
		Resources res= context.getResources();
		
		int colorPicker = loadSPInt("sp_colorpicker", Constants.DEFAULT_COLORPICKER);
		
		// The modulo also covers values stored outside 0 to 6; a negative stored value gives a
		// negative k and falls to the default c1.
		int k = colorPicker % 7;
		int color = res.getColor(R.color.c1);

		//==Designate color
		switch (k) {
			case 0: color = res.getColor(R.color.c1);	break;
			case 1: color = res.getColor(R.color.c2);	break;
			case 2: color = res.getColor(R.color.c3);	break;
			case 3: color = res.getColor(R.color.c4);	break;
			case 4: color = res.getColor(R.color.c5);	break;
			case 5: color = res.getColor(R.color.c6);	break;
			case 6: color = res.getColor(R.color.c7);	break;
			default: color = res.getColor(R.color.c1);
		}
		
		return color;
	}
	
	public void debugAlarm(AlarmItem ai){
		//**************** DEBUG
				if (ai!=null){
				Log.e("LANTATIX", "ID: " + ai.getId());
				Log.e("LANTATIX", "Title: " + ai.getTitle());
				Log.e("LANTATIX", "isActivated? " + ai.isActivated());
				
				Log.e("LANTATIX", "isReqHandling? " + ai.isReqHandling());
				Log.e("LANTATIX", "isquickAlarm? " + ai.isQuickAlarm());
				Log.e("LANTATIX", "alarmTime " + ai.getAlarmTime());
				// Each date is formatted in its own try, so a null or failing date logs its error
				// and the other date is still printed.
				try{
					Log.e("LANTATIX", "Calendar: " + (new SimpleDateFormat("MMM dd HH:mm", Locale.getDefault()))
					.format(ai.getDate().getTime()));
				} catch(Exception e){
					Log.e("LANTATIX", "Error at calendar: " + e.getClass() + " : " + e.getMessage());
				}
				
				try{
					Log.e("LANTATIX", "Original Calendar: " + (new SimpleDateFormat("MMM dd HH:mm", Locale.getDefault()))
					.format(ai.getOriginalDate().getTime()));
				} catch(Exception e){
					Log.e("LANTATIX", "Error at calendar: " + e.getClass() + " : " + e.getMessage());
				}
				}
	}

}
