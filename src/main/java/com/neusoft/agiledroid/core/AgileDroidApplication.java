/*
 * Keeps one application-wide instance reachable through a static getter, plus two independent
 * string-keyed maps, data and cache, that any component can read, write and clear. The maps and
 * the static instance are all set in onCreate, so every accessor needs onCreate to have run first;
 * before that, getContext returns null.
 */
package com.neusoft.agiledroid.core;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;

public class AgileDroidApplication extends Application {
	private HashMap<String,Object> data=null;
	private HashMap<String,Object> cache=null;
	private String tag="AgileDroidApplication";
	private static AgileDroidApplication instance; 
	public static AgileDroidApplication getContext(){
		return instance;
	}
	public void onCreate() {
		super.onCreate();
		data=new HashMap<String,Object>();
		cache=new HashMap<String,Object>();
		instance=this;
	}
	public void onTerminate() {
		super.onTerminate();
	}
	/**
	 * The cast is unchecked and erased, so a wrong type is not caught here; it surfaces as a
	 * ClassCastException where the caller assigns the result. A missing key returns null.
	 */
	@SuppressWarnings("unchecked")
	public <E>E getData(String key){
		try {
			return (E)data.get(key);
		} catch (Exception e) {
			Log.i(tag,e.getMessage());
		}
		return null;
	}
	public void setData(String key,Object value){
		data.put(key,value);
	}
	@SuppressWarnings("unchecked")
	public <E>E removeData(String key){
		try {
			return (E)data.remove(key);
		} catch (Exception e) {
			Log.i(tag,e.getMessage());
		}
		return null;
	}
	/**
	 * Clears all data entries; cache is left untouched.
	 */
	public void removeData(){
		data.clear();
	}
	@SuppressWarnings("unchecked")
	public <E>E getCache(String key){
		try {
			return (E)cache.get(key);
		} catch (Exception e) {
			Log.i(tag,e.getMessage());
		}
		return null;
	}
	public void setCache(String key,Object value){
		cache.put(key,value);
	}
	@SuppressWarnings("unchecked")
	public <E>E removeCache(String key){
		try {
			return (E)cache.remove(key);
		} catch (Exception e) {
			Log.i(tag,e.getMessage());
		}
		return null;
	}
	public void removeCache(){
		cache.clear();
	}
}
