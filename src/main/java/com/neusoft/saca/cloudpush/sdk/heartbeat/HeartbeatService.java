/*
 * Runnable that either schedules or cancels a repeating wakeup alarm that broadcasts the
 * ACTION_HEARTBEAT intent. The stop flag passed to the constructor picks which of the two happens.
 * Both paths build an equivalent PendingIntent with the same action and request code 0, so a
 * cancel matches the alarm set by an earlier register.
 */
package com.neusoft.saca.cloudpush.sdk.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class HeartbeatService implements Runnable{
	private static final String TAG = "HeartbeatService";
	/**
	 * Used both as the delay before the first heartbeat and as the repeat period.
	 */
	private int heartbeatInterval = 60000;  //  ms
	private boolean stop = false;
	
	private Context context;
	
	private static boolean registered = false;

	
    public HeartbeatService(Context context, boolean stop) {
		super();
		this.context = context;
		this.stop = stop;
	}
	

	@Override
	public void run() {
		if (stop) {
			unregister(context);
		} else {			
			register(context);
		}

	}
    

	private synchronized void register(Context context) {
        Log.d(TAG, "start Heartbeat alarm.");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT");
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        // Clears any alarm already scheduled with this PendingIntent before scheduling it again.
        am.cancel(sender);
        // elapsedRealtime counts from boot, including sleep, matching ELAPSED_REALTIME_WAKEUP. For
        // example, at 5000 ms uptime the first heartbeat fires at 65000 ms.
        long firstime = SystemClock.elapsedRealtime() + heartbeatInterval;
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, heartbeatInterval, sender);
        
    }
	   
    private void unregister(Context context){
        Log.d(TAG, "stop heartbeat alarm.");
        Intent intent = new Intent();
        intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT");
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(sender);

    }
	
}
