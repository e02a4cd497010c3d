package lantatix.tools.coolalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import lantatix.tools.coolalarm.util.MyUtility;

/**
 * Each broadcast registers a listener, in place of the one before, that keeps a process-wide flag
 * up while a call rings or is active.
 */
public class CallReceiver extends BroadcastReceiver {
	 
    private Context context;
    private static MyPhoneStateListener mMPSL;
    
    /**
     * Being static, the flag lives only as long as the process and starts false.
     */
    public static boolean suppressed;
 
    @Override
    public void onReceive(Context context, Intent intent) {
            this.context = context;  
            TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // One listener at a time: the one an earlier broadcast registered is dropped.
            if (mMPSL != null) telephony.listen(mMPSL, PhoneStateListener.LISTEN_NONE);
            mMPSL = new MyPhoneStateListener(context);       
            telephony.listen(mMPSL, PhoneStateListener.LISTEN_CALL_STATE);
    	}
    
    private class MyPhoneStateListener extends PhoneStateListener {

    	private DBHandler db;
    	private MyUtility myUtil;
    	private Context context;
    	
    	public MyPhoneStateListener(Context context) {
    		this.context = context;
    		this.db = new DBHandler(context);
    		this.myUtil = new MyUtility(context);
    		}
    	
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber) {
    		super.onCallStateChanged(state, incomingNumber);
    		
    		switch(state) {
    		// Any unlisted state falls to default and clears the flag, the same as idle.
    		case TelephonyManager.CALL_STATE_IDLE:
    		default:
    			suppressed = false;
    			break;
    			
    		case TelephonyManager.CALL_STATE_OFFHOOK:
    			suppressed = true;
    			break;
    			
    		case TelephonyManager.CALL_STATE_RINGING:
    			suppressed = true;
    			break;
    		}	
    		
    		
    	}
    } 
}
