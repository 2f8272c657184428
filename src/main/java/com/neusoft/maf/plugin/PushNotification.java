/*
 * Bridges JS calls to the JPush SDK: execute dispatches actions that stop or resume the service,
 * set tags or an alias, or register one long-lived JS callback for incoming messages. Registering
 * that callback also installs a BroadcastReceiver on the application context, and each message
 * broadcast is turned into a title/msg/extras JSON object and sent through the callback, which
 * stays open until stopPush closes it. The receiver and the stored callback are shared state,
 * cleared by stopPush and onReset, while onDestroy removes only the receiver.
 */
package com.neusoft.maf.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送通知Plugin, 配合极光推送平台使用
 * 
 */
public class PushNotification extends CordovaPlugin {
	/**
	 * Filled lazily from the application context on the first execute call; every JPush call,
	 * toast and receiver registration uses it, so none of them can run before execute has run
	 * once.
	 */
	private Context context;
	private final String TAG = PushNotification.class.getName();
	/**
	 * Set only by the first registerMsgCallback and kept open with keepCallback; while it is null,
	 * sendUpdate drops every message.
	 */
	private CallbackContext pushCallbackContext; // 本次Cloudpush操作的JS回调

	private final String STOP_PUSH = "stopPush";
	private final String RESUME_PUSH = "resumePush";
	private final String REGISTER_TAGS = "registerTags";
	private final String REGISTER_ALIAS = "registerAlias";
	private final String REGISTER_MSG_CALLBACK = "registerMsgCallback";
	private final String PUSH_MSG_TITLE="title"; // JS回调中心传递的msg的title字段
	private final String PUSH_MSG_CONTENT="msg"; // JS回调中msg姐的内容的字段
	private final String PUSH_MSG_EXTRAS = "extras"; // JS回调中msg的附属信息

	private final String PACKAGE_NAME = "com.neusoft.maf"; 

	/**
	 * Non-null once registered on context; registerPushService and removePushListener both test it
	 * so only one receiver is registered at a time.
	 */
	private BroadcastReceiver receiver = null; // 用于接收推送通知的类

	/**
	 * 执行推送操作
	 * 
	 */
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(context==null){
			context = cordova.getActivity().getApplicationContext();
		}
        if(STOP_PUSH.equals(action)) {
        	// 关闭推送服务
        	this.stopPush(callbackContext);
        } else if(RESUME_PUSH.equals(action)) {
        	// 重新启动推送服务
        	this.resumePush(callbackContext);
        } else if(REGISTER_TAGS.equals(action)) {
        	// 注册标签推送
        	this.registerTags(args.getString(0));
        } else if(REGISTER_ALIAS.equals(action)) {
        	// 注册别名推送
        	this.registerAlias(args.getString(0));
        } else if (REGISTER_MSG_CALLBACK.equals(action)) {
        	// 响应推送rs的回调
        	if (this.pushCallbackContext == null) { // 只注册一次回调
        		// A second registerMsgCallback while one is held stores nothing and sends nothing
        		// to its own callback, so only the first JS caller gets messages until stopPush or
        		// onReset clears the field.
        		this.pushCallbackContext = callbackContext;
        		this.registerPushService(); // 注册监听Push消息广播的服务
        		// NO_RESULT with keepCallback tells Cordova to keep the JS callback alive without
        		// invoking it, so later sendUpdate calls can deliver each message to it.
        		PluginResult rs = new PluginResult(PluginResult.Status.NO_RESULT);
        		rs.setKeepCallback(true);
                pushCallbackContext.sendPluginResult(rs);
        	} 
        }
         else {
        	// Returning false lets Cordova report the action to JS as unknown.
        	return false;
        }
        // Reached for every handled action, including registerTags and registerAlias, which hand
        // nothing to callbackContext; their only feedback is a toast for rejected input.
        return true;
    }
	
	/**
     * 关闭推送服务,直到重启Action
     * @param cbContext 调用JS回调
     */
    public void stopPush(CallbackContext cbContext) {
    	// 停止推送服务
        JPushInterface.stopPush(context);
        // 清理推送消息的监听器
        this.removePushListener();
        // Ends the JS message listener with a final empty OK result and keepCallback false; this
        // must come before the field is nulled, because sendUpdate skips when no callback is held.
        this.sendUpdate(new JSONObject(),false); // 清理推送监听器的JS回调
        this.pushCallbackContext = null; // 重置推送回调
        cbContext.success();
    }
    
    /**
     * 关闭服务后重新开启
     * @param cbContext 调用JS回调
     */
    public void resumePush(CallbackContext cbContext) {
        // Only the JPush service is resumed; the receiver and JS callback removed by stopPush are
        // not restored, so JS must call registerMsgCallback again to receive messages.
        JPushInterface.resumePush(context);
        cbContext.success();
    }
    
    /**
     * 为当前用户设定标签(只有由中文、字母、数字、下划线、横线组成的标签才能生效)
     * @param tagsStr 多个标签用逗号隔开
     */
    public void registerTags(String tagsStr) {
    	if(!isEmpty(tagsStr)){
    		// Only the whole string is trimmed, so spaces around commas stay inside items and fail
    		// the pattern: "vip, beta,x-1" keeps "vip" and "x-1" and drops " beta".
    		String[] sArray  = tagsStr.trim().split(",");  
            // LinkedHashSet drops duplicate tags while keeping their input order.
            Set<String> tagSet = new LinkedHashSet<String>();  
            for(String sTagItme : sArray){  
               if(isValidTagAndAlias(sTagItme)){  
                   tagSet.add(sTagItme);  
               }
           }
           //调用JPush API设置Tag
           if(tagSet.size()==0){
           	// Every item was rejected, e.g. "ab c,d e", so a hint is shown and JPush is not
           	// called.
           	showHint("push_tag_hint");
           	return;
           }
           // A null alias together with the tag set asks JPush to set only the tags.
           JPushInterface.setAliasAndTags(context, null, tagSet);
    	}else{
          showHint("push_tag_null_hint");
    	}    
    }
    
    /**
     * 为当前用户设定别名(只支持中文、字母、数字、下划线、横线)
     * @param aliasName 需要注册的别名
     */
    public void registerAlias(String aliasName){
    	// isEmpty catches the empty string, which the pattern alone would accept because of its
    	// {0,} repeat.
    	if(isEmpty(aliasName) || !isValidTagAndAlias(aliasName)){
    		 showHint("push_alias_hint");
    	}else{
    		//此方法只支持别名，Tag传NULL
        	JPushInterface.setAliasAndTags(context, aliasName, null);
    	}
    }

    /**
     * 在UI线程显示提示(execute运行在JS桥的线程上,那里不能创建Toast)
     * @param name 提示的字符串资源名
     */
    private void showHint(final String name) {
    	cordova.getActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			// The hint name is resolved at run time to a string resource id in the app
    			// package, so every name passed in must exist as a string resource.
    			Toast.makeText(context, ResourceUtil.getStringIDByName(context, name), Toast.LENGTH_SHORT).show();
    		}
    	});
    }
    /**
     * 当Plugin被注销,接触推送服务的监听
     */
    @Override
    public void onDestroy() {
    	// Unregisters the broadcast receiver from the application context so it does not outlive
    	// the plugin.
    	this.removePushListener();
    	
    }

    /**
     * 当应用重载的时候,解除推送服务的监听
     */
    @Override
    public void onReset() {
    	this.removePushListener();
    	this.pushCallbackContext = null; // 新页面重新注册回调
    }
    
    /**
     * 注册推送通知监听器
     */
	private void registerPushService() {
    	// The guard keeps a single receiver even if registration is reached again.
    	if(receiver==null) {
    		// 创建广播事件过滤器
            IntentFilter pIntentFilter = new IntentFilter();
            pIntentFilter.addAction(JPushInterface.ACTION_REGISTRATION_ID);
            		pIntentFilter.addAction(JPushInterface.ACTION_MESSAGE_RECEIVED);
            pIntentFilter.addCategory(PACKAGE_NAME); // 只接收此应用类别的广播
            Log.d(TAG, "action为:"+JPushInterface.ACTION_MESSAGE_RECEIVED);
            // 创建广播接收器类
            receiver = new BroadcastReceiver() {
                @Override
            	public void onReceive(Context context, Intent intent) {
            		// Any broadcast other than the registration-ID one, that is a received
            		// message, is forwarded to JS with keepCallback true so the listener stays
            		// open.
            		if(intent.getAction().equals(JPushInterface.ACTION_REGISTRATION_ID)) {
            			// 注册ID，仅记录到日志
            			Log.d(TAG, "或得到的注册id为:"+intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
            		} else {
            			// 推送消息数据到JS
            			PushNotification.this.sendUpdate(getPushObject(intent), true);
            		}
            	}
            };
            
            // 注册广播监听器
            context.registerReceiver(receiver, pIntentFilter);
    	}
    }
    
    /**
     * 将推送的用的JS回调发送至来源JS
     * @param info Push消息内容
     * @param keepCallback 回调是否常驻
     */
    private void sendUpdate(JSONObject info, boolean keepCallback) {
    	// With no JS callback held, the update is dropped without error.
    	if (this.pushCallbackContext != null) {    		
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            // true keeps the JS listener for further messages; false delivers one last result and
            // lets Cordova release the callback.
            result.setKeepCallback(keepCallback);
            this.pushCallbackContext.sendPluginResult(result);    		
    	}
    }
    
    /**
     * 读取JPush消息内容
     * @param intent 消息广播intent
     * @return 推送的消息JSON
     */
    private JSONObject getPushObject(Intent intent) {
        //获取title 
        String title = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
        //获取消息
        String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
        //获取extra字段
        String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        
        JSONObject obj = new JSONObject();
		try {
			// org.json removes a key whose value is null, so a broadcast without a title, message
			// or extras yields an object lacking that key; extras stays a raw string and is not
			// parsed as JSON.
			obj.put(PUSH_MSG_TITLE,title);
			obj.put(PUSH_MSG_CONTENT,message);
			obj.put(PUSH_MSG_EXTRAS,extras);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return obj;
    }
    
    /**
     * 移除推送通知的回调监听
     */
    private void removePushListener() {
    	// Nothing happens when no receiver is registered.
    	if(receiver!=null) {
    		try {
        		context.unregisterReceiver(receiver);
        		// Cleared only after a successful unregister; if unregisterReceiver throws, the
        		// exception is logged and receiver stays set.
        		receiver = null;
        	} catch(Exception e) {
        		Log.e(TAG, "移除Push监听器发生异常: " + e.getMessage(), e);
        	}
    	}
    }
    //校验Tag Alias 只能是数字,英文字母,中文,下划线和横线
    private boolean isValidTagAndAlias(String s) {
       // Accepts only CJK ideographs from U+4E00 to U+9FA5, ASCII digits and letters, underscore
       // and hyphen; {0,} also lets the empty string match, such as the middle item of "a,,b".
       Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");
       Matcher m = p.matcher(s);
       return m.matches();
    }
    
    //判断字符串是否为空
    private boolean isEmpty(CharSequence str) {  
        if(str == null || str.length() == 0) { 
            return true; 
        } else 
            return false; 
    }   
}
