/*
 * Shows, replaces and cancels status bar notifications for JS. execute reads id, title, message
 * and flag arguments; showNotification builds the notification through the static
 * buildNotification and posts it, and the clear methods cancel by id or all at once. The string id
 * is mapped to its hashCode, used both as the notification number and as the PendingIntent request
 * code, so notifying twice with the same id replaces the first and clearNotify with that id
 * removes it. Tapping a notification opens the app's launch activity with the id in a
 * "notificationTag" extra.
 */
package com.neusoft.maf.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 在状态栏 FLAG_AUTO_CANCEL 类型的消息通知,可定义消息号,打开后可以将相关数据传入至值打开Activity中 
 * 
 */
public class StatusBarNotification extends CordovaPlugin {
	private final String TAG = StatusBarNotification.class.getName();
	
	/**
	 * Fetched on first use by any of the three actions and then reused.
	 */
	private NotificationManager mNotificationManager;
    public static final String NOTIFY = "notify";
    public static final String CLEAR = "clearNotify";
    public static final String CLEAR_ALL = "clearAllNotify";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(NOTIFY.equals(action)) {
	        String id = args.getString(0);
	        String title = args.getString(1);
	        String message = args.getString(2);
            // Arguments are positional: 0 id, 1 title, 2 message, 3 flag string.
            String flag = args.getString(3);                      
            Log.d(TAG,"Notification: "+id+", "+title+", "+message);
            int iFlag=getFlagValue(flag);
            this.showNotification(id,title,message,iFlag);
        } else if(CLEAR.equals(action)) {
            String id = args.getString(0);
            Log.d(TAG,"Notification cancel: "+id);
            this.clearNotification(id);
        } else if(CLEAR_ALL.equals(action)) {
            this.clearAllNotifications();
        } else {
            return false;
        }

        // Every handled action reports success right after posting or cancelling.
        callbackContext.success();
        return true;
    }

    /**
     * 从传入的字符串中获取消息的Flag标志
     * @param num FLAG的整数值字符串,为空时使用FLAG_AUTO_CANCEL
     * @return int Flag影射值
     */
    private int getFlagValue(String num){
        // An empty string keeps FLAG_AUTO_CANCEL; otherwise the text must be a decimal integer,
        // e.g. "0" adds no flag, while non-numeric text makes parseInt throw
        // NumberFormatException.
        int iFlag=Notification.FLAG_AUTO_CANCEL;
        if(!num.isEmpty()){
            iFlag=Integer.parseInt(num);
        }
        return iFlag;
    }

    /*******************************************************************
    * mainly used methods
    ********************************************************************/
	/**
	 * 在状态栏中显示消息通知
	 * @param id 消息ID
	 * @param title 消息标题(在下拉状态栏最上方)
	 * @param message 消息内容
	 * @param iFlag 消息类型
	 */
    public void showNotification(CharSequence id, CharSequence title, CharSequence message,int iFlag) {
    	Context context = this.cordova.getActivity().getApplicationContext();
		// Different id strings with equal hashCode values share one notification slot and replace
		// each other.
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);			
		
        // 通过静态方法创建一个通知实例
		Notification noti = buildNotification(context, id, title, message,iFlag);
						
		// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
		mNotificationManager.notify(id.hashCode(), noti);
    }

    /**
	 * 清除主状态栏某消息类型ID的Noti信息
	 * @param id 消息类型ID
	 */
    public void clearNotification(String id) {
    	if (mNotificationManager == null) {
    		mNotificationManager = (NotificationManager)this.cordova.getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	}
    	mNotificationManager.cancel(id.hashCode());
    }

    /**
	 * 清除所有通知
	 */
    public void clearAllNotifications() {
    	if (mNotificationManager == null) {
    		mNotificationManager = (NotificationManager)this.cordova.getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	}
    	mNotificationManager.cancelAll();
    }

    public static Notification buildNotification(Context context, CharSequence id, CharSequence title, CharSequence message, int iFlag) {
    	int icon = ResourceUtil.getDrawableIDByName(context,"notification"); // 系统状态栏Icon
    	// 增加消息通知在系统状态栏上
		long when = System.currentTimeMillis(); // 此消息的时间
		
		// 创建通知
		Notification noti = new Notification(icon, title, when);
		// The value is ORed into flags, so it can only add bits to the notification.
		noti.flags |= iFlag;
		// Replaces the defaults with sound only.
		noti.defaults = Notification.DEFAULT_SOUND;

		PackageManager pm = context.getPackageManager();
		// The launch intent of this package, marked single top, so an activity already on top
		// receives the tap instead of a new instance being started.
		Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
    	// Used to make sure we don't launch a new activity if one is already running
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The id reaches the opened activity as the "notificationTag" extra.
		notificationIntent.putExtra("notificationTag", id);
		
		// 每个消息ID使用自己的requestCode,否则后一个通知会沿用前一个PendingIntent的旧extras
		PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(), notificationIntent, 0);

		// 最后设置事件说明并创建描述此通知的PendingIntent事件
		noti.setLatestEventInfo(context, title, message, contentIntent);
		return noti;
    }
}
