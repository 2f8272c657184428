package com.neusoft.saca.cloudpush.sdk.reconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * 
 * @ClassName: ReconnectService 
 *
 */
public class ReconnectService implements Runnable {

	/** The TAG */
	private static final String TAG = "ReconnectService";
	
	/** The Context object */
	private Context context;
	
	/** The flag of stoping or starting reconnect alam.*/
	private boolean stop = false;
	
	/** The flag of registered reconnect alam.*/
	private static boolean registered = false;
	
	/** The interval of reconnecting time in millionsecond, default 1 min.*/
	private int heartbeatInterval = 1000 * 60;
	
	/**
	 * The constructor public ReconnectService,
	 * and initial.
	 * 
	 * @param context The Context object
	 * @param stop The flag of stoping or starting reconnect alam, default value is false.
	 */
	public ReconnectService(Context context, boolean stop) {
		// Each instance does one fixed job: stop=true cancels the reconnect alarm, and false
		// (re)schedules it.
		this.context = context;
		this.stop = stop;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		if (stop) {
			unregister(context);
		} else {
			register(context);
		}
	}
	
	/**
	 * The method public void register,
	 * and initial.
	 * 
	 * @param context
	 */
	private synchronized void register(Context context){
		
		Log.d(TAG, "start ReconnectService alarm.");
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent();
		intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT");
		// Request code 0, the same action and no flags make register and unregister build equal
		// PendingIntents, which is what lets cancel find the alarm.
		PendingIntent sender = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, intent, 0);
		// cancel alarm.
		am.cancel(sender);
		
		// Cancelling first keeps at most one repeating alarm. With elapsedRealtime at 10,000 ms,
		// the first fire is at 70,000 ms and then every 60,000 ms. The alarm wakes the device.
		long firstime = SystemClock.elapsedRealtime() + heartbeatInterval;
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				firstime, heartbeatInterval, sender);
	}
	
	/**
	 * The method public void unregister, 
	 * 
	 * @param context
	 */
	private void unregister(Context context) {
		
		Log.d(TAG, "stop ReconnectService alarm.");
		Intent intent = new Intent();
		intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT");
		PendingIntent sender = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, intent, 0);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(sender);
	}

}
