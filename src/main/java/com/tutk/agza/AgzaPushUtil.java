/*
 * Sends push requests to the TPNS server as GET URLs built on AgzaConfig.TPNS_URI, each handed to
 * HttpGetTool: client registration, UID binding, unbinding and batch binding sync. registerAgza
 * saves appID, udid and language, listens for BROADCAST_TO_ACTIVITY events, then broadcasts
 * BROADCAST_TO_RECEIVER with START_WITH_APP set. An onServiceStart event reads those saved values
 * back and calls regPush. An onNewTokenReconnect event unregisters the listener.
 */
package com.tutk.agza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.HttpGetTool;

public final class AgzaPushUtil {

	/**
	 * The action myBroadcastReceiver is registered for; the event kind travels in the
	 * EXTRA_NAME_SERVICE_EVENTTYPE extra.
	 */
	static final String BROADCAST_TO_ACTIVITY = "com.tutk.agza.AgzaDispatcher.action.broadcast.activity";
	/**
	 * Sent by registerAgza with START_WITH_APP true; BaseAgzaReceiver reads that flag to choose
	 * its app-start path.
	 */
	static final String BROADCAST_TO_RECEIVER = "com.tutk.agza.AgzaDispatcher.action.broadcast.receiver";

	/**
	 * Keys BaseAgzaReceiver reads into a NotifyInfo; it takes the file name from EXTRA_NAME_FILE.
	 */
	static final String EXTRA_NAME_UID = "uid";
	static final String EXTRA_NAME_ALERT = "alert";
	static final String EXTRA_NAME_SOUND = "sound";
	static final String EXTRA_NAME_MIME = "mime";
	static final String EXTRA_NAME_FILE = "file";
	static final String EXTRA_NAME_FILENAME = "filename";
	static final String EXTRA_NAME_EVENTTIME = "eventTime";
	static final String EXTRA_NAME_EVENTTYPE = "eventType";
	
	private final static String TAG = "AgzaPushUtil";
	private static final String TPNS_OS = "agza";
	// app启动时注册app
	static final String START_WITH_APP = "startWithApp";
	
	/**
	 * Set by regPush and never cleared in this class, so onServiceStart sends the registration at
	 * most once while the class stays loaded.
	 */
	private static boolean isRegister = false;
	

	static final String EXTRA_NAME_SERVICE_EVENTTYPE = "eventType";
	static final String EVENTTYPE_ONSERVICESTART = "onServiceStart";
	static final String EVENTTYPE_ONNEWTOKENRECONNECT = "onNewTokenReconnect";

	/**
	 * 向TPNS Server注册
	 * 
	 * @param context
	 * @param appID
	 *            AppID
	 * @param udid
	 *            UDID
	 * @param language
	 *            语言
	 */
	public static void registerAgza(Context context, String appID, String udid, String language) {
		Log.i(TAG, "!!!!!!! send broadcast to start service ");
		Log.d("Agza", " send broadcast to start service");


		// Registered before the broadcast below so that events sent in reply to it can reach
		// myBroadcastReceiver.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(BROADCAST_TO_ACTIVITY);
		context.registerReceiver(myBroadcastReceiver, mFilter);
		
		{
			// Saved first because onServiceStart gets appID, udid and language from preferences,
			// not as arguments.
			SharedPreferencesUtils.putAgzaRegisterInfo(context, appID, udid, language);
			Log.d("Agza", "registerAgza: " + "appID: "+" " + appID + "udid: "+" " + udid + "language: "+" " + language);
			
		}
		
		{
			Intent intent = new Intent();
			// 启动APP
			Bundle bundle = new Bundle();
			// With this flag, BaseAgzaReceiver skips notification parsing. It then starts
			// AgzaDispatcher through actionStartWithApp, or calls notifyAppConnected if the
			// dispatcher is already connected.
			bundle.putBoolean(START_WITH_APP, true);
			intent.putExtras(bundle);

			intent.setAction(BROADCAST_TO_RECEIVER);
			context.sendBroadcast(intent);
			
			Log.d("Agza", "registerAgza");
			Log.d("Agza", "intent: "+" " + intent + "appID: "+" " + appID + "udid: "+" " + udid + "language: "+" " + language);
			
		}
	}
	
	/**
	 * 向TPNS Server发送Binding请求
	 * 
	 * @param context
	 * @param uid
	 *            UID
	 * @param sound
	 *            默认铃声名称
	 * @param appID
	 *            AppID
	 * @param udid
	 *            UDID
	 */
	public static void mappingPush(Context context, String uid, String sound, String appID, String udid) {
		String param =null;
		// A null or empty sound drops the sound parameter. Example: uid U1 with sound ring gives
		// ...?cmd=mapping&os=agza&appid=A&udid=D&uid=U1&sound=ring&interval=0, and with no sound
		// the same URL without &sound=ring.
		if (sound != null && sound.length() > 0) {
			param = String.format("%1$s?cmd=mapping&os=%2$s&appid=%3$s&udid=%4$s&uid=%5$s&sound=%6$s&interval=0", 
					AgzaConfig.TPNS_URI, TPNS_OS, appID, udid, uid, sound);
		}
		else {
			param = String.format("%1$s?cmd=mapping&os=%2$s&appid=%3$s&udid=%4$s&uid=%5$s&interval=0", 
					AgzaConfig.TPNS_URI, TPNS_OS, appID, udid, uid);
		}
		Log.i(TAG, param);
		Log.d("Agza", "mapping");
		Log.d("Agza","mapping"+" "+" " + "AgzaConfig:"+AgzaConfig.TPNS_URI+"TPNS_OS:"+TPNS_OS+"appID:"+appID+"udid:"+udid+"uid:"+uid);
		
		HttpGetTool getTool = new HttpGetTool(context, TPNS_OS);
		getTool.execute(param);
	}
	
	/**
	 * 批次同步UID Binding
	 * 
	 * @param context
	 * @param uidList
	 *            UID 列表
	 * @param appID
	 *            AppID
	 * @param udid
	 *            UDID
	 */
	public static void syncMapping(Context context, List<String> uidList, String appID, String udid){
		Log.d("Agza","syncMapping"+" ");
		try {
			// Wraps each non-null UID as an object with a uid field and skips null entries.
			// Example: [A, null, B] becomes [{"uid":"A"},{"uid":"B"}]. A null or empty list gives
			// an empty array, and the private overload then sends nothing.
			JSONArray uidArray = new JSONArray();
			if (uidList != null && uidList.size() > 0) {
				for (String uid : uidList) {
					if (uid != null) {
						JSONObject temp = new JSONObject();
						temp.put("uid", uid);
						uidArray.put(temp);
					}
				}
			}
			syncMapping(context, uidArray, appID, udid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向TPNS Server发送解除Binding请求
	 * 
	 * @param context
	 * @param uid
	 *            UID
	 * @param appID
	 *            AppID
	 * @param udid
	 *            UDID
	 */
	public static void unmappingPush(Context context, String uid, String appID, String udid) {
		// Same parameters as mappingPush without sound, but with cmd=rm_mapping to remove the
		// binding of this UID.
		String param = String.format("%1$s?cmd=rm_mapping&os=%2$s&appid=%3$s&udid=%4$s&uid=%5$s&interval=0",
				AgzaConfig.TPNS_URI, TPNS_OS, appID, udid, uid);
		Log.i(TAG, param);
		Log.d("Agza","unmapping"+" "+" " + param);
		
		HttpGetTool getTool = new HttpGetTool(context, TPNS_OS);
		getTool.execute(param);
	}
	
	/**
	 * Dispatches on the eventType extra. An intent with no extras, or with any other eventType, is
	 * ignored.
	 */
	private static BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				String eventType = intent.getExtras().getString(AgzaPushUtil.EXTRA_NAME_SERVICE_EVENTTYPE);
				if (null != eventType && eventType.equals(AgzaPushUtil.EVENTTYPE_ONSERVICESTART)) {
					onServiceStart(context);
					Log.d("Agza","onReceive");
					
				}
				else if (null != eventType && eventType.equals(AgzaPushUtil.EVENTTYPE_ONNEWTOKENRECONNECT)) {
					onNewTokenReconnect(context);
					Log.d("Agza","onReceive"+"    "+"onNewTokenReconnect" );
					
				}
			}
		}
	};
	
	private static void onNewTokenReconnect(Context context) {
		Log.i(TAG, "!!!!!!! onNewTokenReconnect");
		Log.d("Agza","onNewTokenReconnect");
		
		// After this, onServiceStart events go unhandled until registerAgza registers the receiver
		// again.
		context.unregisterReceiver(myBroadcastReceiver);
	}
	
	private static void onServiceStart(Context context) {
		Log.i(TAG, "!!!!!!! onServiceStart");
		Log.d("Agza","onServiceStart");
		Log.d("Agza","isRegister"+""+!isRegister+isRegister);
		if (!isRegister) {
			Log.i(TAG, "!!!!!!! regAgza");
			Log.d("Agza","regAgza");
			
            
			String appID = SharedPreferencesUtils.getAppId(context);
			String udid = SharedPreferencesUtils.getUDID(context);
			String language = SharedPreferencesUtils.getLanguage(context);
			// If the app ID or UDID is null, no request is sent and isRegister stays false, so a
			// later onServiceStart can try again.
			if (appID == null || udid == null) {
				Log.i(TAG, "regPush param null. appid:" + appID + ", udid:" + udid + ", lang:" + language);
				Log.d("Agza","onServiceStart"+"regPush param null. appid:" + appID + ", udid:" + udid + ", lang:" + language);
				
			}
			else {
				regPush(context, appID, udid, language);
			}
		}
	}

	private static void regPush(Context context, String appID, String udid, String language) {
		// Set before the request goes out, so a repeated onServiceStart sends no second
		// registration, whatever this request's outcome.
		isRegister = true;
		// The token parameter is whatever AgzaDispatcher.loadTopic returns for this context.
		String param = String.format("%1$s?cmd=client&os=%2$s&appid=%3$s&udid=%4$s&token=%5$s&lang=%6$s&dev=0",
				AgzaConfig.TPNS_URI, TPNS_OS, appID, udid, AgzaDispatcher.loadTopic(context), language);
		HttpGetTool getTool = new HttpGetTool(context, TPNS_OS);
		getTool.execute(param);
		
		Log.i(TAG, param);
		Log.d("Agza","regPush"+"URL:"+ param + AgzaConfig.TPNS_URI+"TPNS_OS:"+TPNS_OS+"appID:"+appID+"udid:"+udid);
		
	}

	/**
	 * 同步UID Binding
	 * 
	 * @param context
	 * @param uidJsonObject
	 *            UID 列表
	 * @param appID
	 *            AppID
	 * @param udid
	 *            UDID
	 */
	private static void syncMapping(Context context, JSONArray uidJsonObject, String appID, String udid) {

		if (uidJsonObject == null || uidJsonObject.length() <= 0) {
			
			return;
		}
		Log.i(TAG, "uidJsonObject.toString() = " + uidJsonObject.toString());
		// NO_WRAP keeps the Base64 text free of line breaks, so the whole JSON array fits in the
		// single map query value.
		String uidList = Base64.encodeToString(uidJsonObject.toString().getBytes(), Base64.NO_WRAP);
		String param = String.format("%1$s?cmd=mapsync&interval=0&os=%2$s&appid=%3$s&udid=%4$s&map=%5$s", 
				AgzaConfig.TPNS_URI, TPNS_OS, appID, udid, uidList);
		
		Log.d("Agza","syncMapping"+AgzaConfig.TPNS_URI+"TPNS_OS:"+TPNS_OS+"appID:"+appID+"udid:"+udid+"uidList:"+uidList);
		
		HttpGetTool getTool = new HttpGetTool(context, TPNS_OS);
		getTool.execute(param);
	}
	
}
