/*
 * Wraps a Baidu LocationClient and passes each location fix on to registered receivers. init must
 * run before any other call: it configures the client, registers this object as its listener and
 * creates the receiver lists. locate asks the client for a fix. The SDK later delivers the fix to
 * onReceiveLocation, which first drops receivers queued by removeReceiver and then calls each
 * remaining one.
 */
package com.neusoft.agiledroid.map;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 百度定位管理
 */
public class BdLocationManager implements BDLocationListener {
	private static final String TAG = "BdLocationManager";
	private LocationClient locClient;
	private Context context = null;
	
	/**
	 * Both lists are static, so all instances share them, and each call to init replaces them with
	 * empty lists.
	 */
	private static List<LocationReceiver> receivers = null;
	private static List<LocationReceiver> removeReceivers = null;
	
	/**
	 * 初始化百度定位API
	 */
	public void init(Context context){
		this.context = context;
		locClient = new LocationClient(context);
		
		LocationClientOption locClientOption = new LocationClientOption();
		locClientOption.disableCache(false);
		locClientOption.setOpenGps(true); 	// 打开GPS
		locClientOption.setAddrType("all");
		locClientOption.setCoorType("bd09ll"); 
		locClientOption.setProdName("AgileDroid");
		locClientOption.setPriority(LocationClientOption.GpsFirst);
		
		locClient.setLocOption(locClientOption);
		locClient.registerLocationListener(this); 	// 注册监听函数
		this.receivers = new ArrayList<LocationReceiver>(1);
		removeReceivers = new ArrayList<LocationReceiver>(0);
	}

	/**
	 * 启动定位服务
	 */
	public void start(){
		Log.d(TAG, "locClient start");
		locClient.start();
	}
	
	public void stop(){
		Log.d(TAG, "locClient stop");
		locClient.stop();
	}
	
	/**
	 * 注册位置接收者
	 */
	public void addReceiver(LocationReceiver receiver){
		// A receiver is added at most once, and adding it cancels a pending removal:
		// removeReceiver(r) followed by addReceiver(r) before the next fix leaves r registered.
		if (!this.receivers.contains(receiver)){
			this.receivers.add(receiver);
		} 
		if(removeReceivers.contains(receiver)){
			removeReceivers.remove(receiver);
		}
	}
	
	/**
	 * 删除位置接收者，在下次收到定位时移除
	 * @param receiver
	 */
	public void removeReceiver(LocationReceiver receiver){
		// This only queues the receiver, which stays in receivers until resetReceives runs at the
		// next fix. A receiver can therefore call this from inside its own callback without
		// changing the list being iterated.
		removeReceivers.add(receiver);
	}
	
	/**
	 * 请求定位
	 */
	public boolean locate(){
		boolean locating = false;
		String errMsg = "定位失敗！"; 
		// Codes 0, 1, 2 and 6 get their own message, and any other code keeps the default failure
		// text. Only code 0 returns true.
		switch (locClient.requestLocation()) {
		case 1:
			errMsg = "定位服务没有正常启动！"; 
			break;
		case 2:
			errMsg = "无定位监听函数！！"; 
			break;
		case 6:
			errMsg = "定位请求时间间隔过短，请稍后再试！"; 
			break;
		case 0:
			errMsg = "请求定位成功，正在定位……"; 
			locating = true;
			break;
		}
		// The toast shows on every outcome, so the context from init must already be set.
		Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
		Log.d(TAG, "requestLocation : " + errMsg);
		
		return locating;
	}
	
	private void resetReceives(){
		BdLocationManager.receivers.removeAll(BdLocationManager.removeReceivers);
		BdLocationManager.removeReceivers.clear();
	}
	
	@Override
	public void onReceivePoi(BDLocation location) {
		
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		resetReceives();
		if(BdLocationManager.receivers != null){
			Iterator<LocationReceiver> iter = BdLocationManager.receivers.iterator();
			while(iter.hasNext()){
				LocationReceiver receiver = iter.next();
				if(receiver != null){
					receiver.onLocationReceive(location);
				}
			}
		}
		Log.d(TAG, "receivers size:" + BdLocationManager.receivers.size() + ";sendBroadcast at " + System.currentTimeMillis());
	}

	/**
	 * 位置接收者
	 */
	public interface LocationReceiver {
		/**
		 * 当接收到定位信息时触发方法。
		 * @param location
		 */
		public void onLocationReceive(BDLocation location);
	}
}
