/*
 * Static helpers for the push client: they build topic strings and per-type JSON payloads for
 * outgoing messages, and turn JSON system replies into Event objects with a success flag, an Error
 * and an EventType. Event handlers live in a caller-owned map from Context to handler list;
 * addEvent fills it and processEvent walks it to call every handler. Message ids come from one
 * static counter shared by all message types. Other methods scan the running Android services to
 * find the highest running version of the push service class and the package that runs it. The
 * rest give random wait times, random numbers and a simple HTTP GET.
 */
package com.netease.pushservice.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String LOGTAG = LogUtil.makeLogTag(Utils.class);
	/**
	 * Counter shared by every generateMsgId call, whatever the type; it grows by one per generated
	 * id and goes back to 0 once it reaches Long.MAX_VALUE.
	 */
	private static long id = 0;
	
	/**
	 * transform the topic form [product key]+"/"+[type]
	 * @param type :message type
	 * @param product_key: product key
	 * @return   "product_key"+"/"+"type"
	 */
	public static String transformTopic(MessageType type,String product_key){
		LogUtil.d(LOGTAG,"transformTopic()...");
		// The result is the key, a slash, then type.toString(); for example key "pk" and a type
		// whose toString is "bind" give "pk/bind".
		StringBuffer sb = new StringBuffer();
		sb.append(product_key);
		sb.append("/");
		sb.append(type.toString());
		return sb.toString();
	}
	
	/**
	 * transform the system message to Event
	 * @param type :message type
	 * @param msg : the system message
	 * @return:
	 * 			If there is JSONException or the type is not a system message type, return null
	 */
	public static Event transformEvent(MessageType type,String msg){
		LogUtil.d(LOGTAG,"transformEvent()...");
		Event event = new Event();
		int errorType = 0;
		try {
			// msg must be a JSON object with an integer "code"; malformed JSON or a missing or
			// non-integer code throws JSONException, and the method then returns null.
			JSONObject tempJsonObject = new JSONObject(msg);
			event.setMsg(tempJsonObject);
			errorType = tempJsonObject.getInt("code");
		} catch (JSONException e) {
			LogUtil.e(LOGTAG,"new JSONObject failed --> JSON exception ",e);
			return null;
		}
		// Code 200 alone counts as success; any other code becomes an Error whose description is
		// looked up through Code.getDes.
		if (errorType == 200) {
			event.setSuccess(true);
			event.setError(null);
		}else{
			com.netease.pushservice.event.Error error = new com.netease.pushservice.event.Error();
			error.setErrorType(errorType);
			error.setErrorDes(Code.getDes(errorType));
			event.setError(error);
		}
		// Only the ack and service_* types map to an EventType; any other type returns null, even
		// though the payload was already parsed.
		switch (type) {
		case registerack:
			event.setType(EventType.REGISTER);
			break;
		case bindack:
			event.setType(EventType.BIND_ACCOUNT);
			break;
		case cancel_bindack:
			event.setType(EventType.CANCEL_BIND_ACCOUNT);
			break;
		case reportInfoack:
			event.setType(EventType.REPORT_INFORMATION);
			break;
		case service_connect:
			event.setType(EventType.SERVICE_CONNECT);
			break;
		case service_disconnect:
			event.setType(EventType.SERVICE_DISCONNECT);
			break;
		case service_connect_failed:
			event.setType(EventType.SERVICE_CONNECT_FAILED);
			break;
		case service_send_failed:
			event.setType(EventType.SERVICE_SEND_FAILED);
			break;
		case service_heartbeat_failed:
			event.setType(EventType.SERVICE_HEARTBEAT_FAILED);
			break;
		default:
			LogUtil.e(LOGTAG,"error system message type");
			return null;
		}
		// getType() cannot be null here, because every branch that reaches this line has set it.
		LogUtil.d(LOGTAG,"event success is : "+event.isSuccess()+" event type: "+event.getType().toString());
		return event;
	}
	
	/**
	 * transform the message content to JSON format
	 * @param type: message type
	 * @param keys: key-value pairs for message content
	 * @param domains: values joined with ";" (domains, users or message ids, depending on the type)
	 * @param values: values for message according to the type
	 * @return : 
	 * 			all keys and values in JSON format
	 */
	public static String transformJSONData(MessageType type,Map keys,Set<String> domains,String...values){
		// Entries from keys are copied first, so a type-specific field with the same name
		// overwrites them. values are read by position through the index i, and each branch needs
		// at least as many entries as it reads. Only JSONException is caught, so a short values
		// array throws out of the method.
		LogUtil.d(LOGTAG, "transformJSONData()...");
		JSONObject tempJsonObject = new JSONObject();
		String domains_pkg = "";
		int i=0;
		if (keys != null) {
			// keys is a raw Map, and its entries are used as String pairs through an unchecked
			// cast; both key and value go through toString before they are stored.
			Iterator<Map.Entry<String, String>> it = keys.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> entry = it.next();
				try {
					// If one entry fails, only its stack trace is printed and the loop goes on
					// with the next entry.
					tempJsonObject.put(entry.getKey().toString(), entry.getValue().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String[] domainsArray = null;
		if (domains != null) {
			domainsArray = domains.toArray(new String[domains.size()]);
			// Joins the set with ";" and no trailing separator, in the set's iteration order;
			// {"a","b","c"} gives "a;b;c". An empty set gives "", and a null set leaves
			// domainsArray null.
			for (int j = 0; j < domainsArray.length; j++) {
				if (j!=domainsArray.length-1) {
					domains_pkg += domainsArray[j]+";";
				}else{
					domains_pkg += domainsArray[j];
				}
			}
		}
		switch (type) {
		case service_connect:
		case service_disconnect:
		case service_connect_failed:
		case service_send_failed:
		case service_heartbeat_failed:
			try {
				// Service events carry only "code", taken from values[0].
				tempJsonObject.put("code", values[i]);
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add service_event message failed --> JSON exception ",e);
			}
			break;
		case register:
		case bind:
			try {
				// register reads values[0..6] (seven values); bind also reads user, timestamp,
				// signature, nonce and expire_time from values[7..11].
				tempJsonObject.put("deviceId", values[i]);
				++i;
				tempJsonObject.put("deviceModel", values[i]);
				++i;
				tempJsonObject.put("osVersion", values[i]);
				++i;
				tempJsonObject.put("sdkVersion", values[i]);
				++i;
				tempJsonObject.put("productVersion", values[i]);
				++i;
				tempJsonObject.put("productKey", values[i]);
				++i;
				tempJsonObject.put("msgId", values[i]);
				if (type == MessageType.bind) {	
					++i;
					tempJsonObject.put("user", values[i]);
					++i;
					tempJsonObject.put("timestamp", values[i]);
					++i;
					tempJsonObject.put("signature", values[i]);
					++i;
					tempJsonObject.put("nonce", values[i]);
					++i;
					tempJsonObject.put("expire_time", values[i]);
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add register|bind message failed--> JSON exception ",e);
			}
			break;
		case reg_bind:
			try {
				// The index is raised before the first read, so values[0] is a flag that is never
				// written to the JSON, and the fields come from values[1..8]. If the flag is
				// "yes", the nonce that was just put is removed afterwards.
				++i;
				tempJsonObject.put("user", values[i]);
				++i;
				tempJsonObject.put("deviceId", values[i]);
				++i;
				tempJsonObject.put("timestamp", values[i]);
				++i;
				tempJsonObject.put("msgId", values[i]);
				++i;
				tempJsonObject.put("signature", values[i]);
				++i;
				tempJsonObject.put("productKey", values[i]);
				++i;
				tempJsonObject.put("nonce", values[i]);
				++i;
				tempJsonObject.put("expire_time", values[i]);
				// values[0] must be non-null here, or the equals call throws.
				if (values[0].equals("yes")&&tempJsonObject.has("nonce")) {						
					tempJsonObject.remove("nonce");
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add reg_bind message failed--> JSON exception ",e);
			}
			break;
		case cancel_bind:
			try {
				tempJsonObject.put("user", values[i]);
				++i;
				tempJsonObject.put("msgId", values[i]);
				++i;
				tempJsonObject.put("deviceId", values[i]);
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add cancel_bind message failed --> JSON exception ",e);
			}
			break;
		case reconnect:
			try {
				tempJsonObject.put("deviceId", values[i]);
				++i;
				tempJsonObject.put("broadcast", values[i]);
				++i;
				tempJsonObject.put("attachment", values[i]);
				// "users" is added only when a domains set was passed; an empty set still adds
				// "users" with the value "".
				if (domainsArray != null) {
					tempJsonObject.put("users", domains_pkg);
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add reconnect message failed --> JSON exception ",e);
			}
			break;
		case reconnect2:
			try {
				tempJsonObject.put("deviceId", values[i]);
				++i;
				// An empty string leaves out broadcast, attachment or users, but the index still
				// moves on, so each field keeps a fixed position across six values. Here users
				// comes from values[3], not from domains.
				if (!values[i].equals("")) {					
					tempJsonObject.put("broadcast", values[i]);
				}
				++i;
				if (!values[i].equals("")) {
					tempJsonObject.put("attachment", values[i]);
				}
				++i;
				if (!values[i].equals("")) {
					tempJsonObject.put("users", values[i]);
				}
				++i;
				tempJsonObject.put("mobile", values[i]);
				++i;
				tempJsonObject.put("ip", values[i]);
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add reconnect2 message failed --> JSON exception ",e);
			}
			break;
		case offline:
			try {
				tempJsonObject.put("deviceId", values[i]);
				++i;
				tempJsonObject.put("broadcast", values[i]);
				++i;
				tempJsonObject.put("attachment", values[i]);
				if (domainsArray != null) {
					tempJsonObject.put("users", domains_pkg);
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add offline message failed --> JSON exception ",e);
			}
			break;
		case uninstall:
			try {
				tempJsonObject.put("deviceId", values[i]);
				// "domains" is always written, as "" when domains is null or empty.
				tempJsonObject.put("domains", domains_pkg);
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add uninstall message failed --> JSON exception ",e);
			}
			break;
		case ack:
			try {
				// Needs three values, user, types and timestamp; msgIds is the ";"-joined domains
				// set, and a null values[2] leaves out the timestamp.
				tempJsonObject.put("user", values[i]);
				tempJsonObject.put("msgIds", domains_pkg);
				++i;
				tempJsonObject.put("types", values[i]);
				++i;
				if (values[i]!=null) {
					tempJsonObject.put("timestamp", values[i]);
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add ack message failed --> JSON exception ",e);
			}
			break;
		case verify:
			try {
				tempJsonObject.put("key", values[i]);
				++i;
				tempJsonObject.put("platform", values[i]);
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add verify message failed --> JSON exception ",e);
			}
			break;
		case ordinary:
			try {
				// ordinary and reportInfo build the same three fields, msgId, domain and deviceId,
				// from values[0..2].
				tempJsonObject.put("msgId", values[i]);
				++i;
				tempJsonObject.put("domain", values[i]);
				++i;
				tempJsonObject.put("deviceId", values[i]);
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add ordinary message failed --> JSON exception ",e);
			}
			break;
		case reportInfo:
			try {
				tempJsonObject.put("msgId", values[i]);
				++i;
				tempJsonObject.put("domain", values[i]);
				++i;
				tempJsonObject.put("deviceId", values[i]);
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,"add report information message failed --> JSON exception ",e);
			}
			break;
		default:
			// Any other type returns only the entries copied from keys.
			LogUtil.d(LOGTAG, "error message type");
			break;
		}
		return tempJsonObject.toString();
	}
	
	/**
	 * generate a random time in [timeout/2,timeout)  
	 * @param timeout
	 * @return the random wait time
	 */
	public static int randomWaitTime(int timeout){
		LogUtil.d(LOGTAG,"randomWaitTime()...");
		Random rand = new Random();
		// nextDouble is in [0,1), and a draw below 0.5 is moved up by 0.5, so the factor lies in
		// [0.5,1). With timeout 1000, a draw of 0.2 gives 0.7, which becomes 700, and a draw of
		// 0.8 gives 800; the cast to int truncates.
		double time = rand.nextDouble();
		if (time < 0.5) {
			time += 0.5;
		}
		int regWaitTime = (int) (timeout*time);
		LogUtil.d(LOGTAG,"generate a random long number : "+regWaitTime);
		return regWaitTime;
	}
	
	/**
	 * notify the event to the application which has a service.
	 * @param contextMap : 
	 * 						all contexts which has a service,and the registered EventHanlders
	 * @param type :
	 * 						Event type
	 */
	public static void processEvent (Map<Context, List<EventHandler>> contextMap,EventType type){
		LogUtil.d(LOGTAG,"processEvent()...");
		// Each handler gets its own new Event marked as a success with no error, and handlers run
		// one after another on the calling thread. Contexts whose list is null are skipped, and
		// contextMap itself must be non-null.
		Iterator<Map.Entry<Context, List<EventHandler>>> it = contextMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Context,List<EventHandler>> entry = it.next();
			if (entry.getValue() != null) {
				for (EventHandler eh : entry.getValue()) {
					Event event = new Event();
					event.setSuccess(true);
					event.setType(type);
					event.setError(null);
					eh.processEvent(event);
				}
			}	
		}
	}
	
	/**
	 * add an event handler to the handler list of the given context
	 * 
	 * @param contextMap : contexts and their registered EventHandlers
	 * @param activity
	 * @param handler
	 */
	public static void addEvent(Map<Context, List<EventHandler>> contextMap,Context activity,EventHandler handler){
		LogUtil.d(LOGTAG,"addEvent()...");
		List<EventHandler> tmp_eblist;
		// A list is made on the first handler for a context, and later calls append to it. The
		// same handler added twice is kept twice, so processEvent calls it twice.
		if (!contextMap.containsKey(activity)) {
			tmp_eblist = new ArrayList<EventHandler>();
		}else{
			tmp_eblist = contextMap.get(activity);
		}
		tmp_eblist.add(handler);
		contextMap.put(activity, tmp_eblist);
	}
	
	/**
	 * get all registered domains and decode the value
	 * @return: 
	 * 			registed domains,null if no domains or read file error
	 */
	public static Set<String> getAllRegisterDomains(){
		LogUtil.d(LOGTAG,"getAllRegisterDomains()...");
		// Property keys are used only to look up values, and each value is decoded with
		// FileUtil.binary2str. Decoded empty strings are skipped. The method returns null rather
		// than an empty set when nothing remains, so callers must check for null.
		Properties pt = FileUtil.getAllProperties("register_domain.dat");
		Set<String> ret = null;
		if (pt == null) {
			ret = null;
		}else{
			ret = new HashSet<String>();
			Iterator<Object> it = pt.keySet().iterator();
			while (it.hasNext()) {
				String str_domain = it.next().toString();
				str_domain = FileUtil.binary2str(pt.getProperty(str_domain));
				if (!str_domain.equals("") && str_domain != null) {					
					ret.add(str_domain);
				}
			}
			if (ret.size() == 0) {
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * generate message id according to its type.
	 * Format is [message indicate]+[number]
	 * 
	 * @param type:
	 * 			message type
	 * @return 
	 * 			message id
	 * 
	 */
	public static String generateMsgId(MessageType type){
		LogUtil.d(LOGTAG,"generateMsgId()...");
		String msgId = null;
		// The reset runs before the increment, so a generated number never reaches Long.MAX_VALUE.
		// Because the counter is shared, a register call followed by a bind call gives "r0" and
		// then "b1".
		if (id == Long.MAX_VALUE) {
			id = 0;
		}
		switch (type) {
		case register:
			msgId = new String("r"+(id++));
			break;
		case bind:
			msgId = new String("b"+(id++));
			break;
		case cancel_bind:
			msgId = new String("c"+(id++));
			break;
		case ordinary:
			msgId = new String("s"+(id++));
			break;
		case reportInfo:
			msgId = new String("i"+(id++));
			break;
		// Other types return null and do not move the counter.
		default:
			LogUtil.d(LOGTAG, "error message type to generate message id.");
			break;
		}
		return msgId;
	}
	
	/**
	 * determine whether there is a larger version service running now
	 * @param context
	 * @return :
	 * 			true if has a larger version service
	 * 			false if the version is not larger or no such servie
	 */
	public static boolean hasLargerVersionService(Context context){
		LogUtil.d(LOGTAG,"hasLargerVersionService()...");
        // True only when some started service reports a version above 1; -1 (no such service) and
        // 1 both give false.
        if (getServiceVersion(context) <= 1) {
			return false;
		}else{
			return true;
		}
    }
	
	/**
	 * get the highest version of service running in this android device
	 * @param context
	 * @return : version number, -1 if no such service.
	 */
	public static int getServiceVersion(Context context){
		LogUtil.d(LOGTAG,"getServiceVersion()...");
		int tempVersion = -1;
		ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);  
        // Only started services count whose class name contains the prefix; the text after the
        // prefix length is parsed as the version, so "..._V3" gives 3. That suffix must be digits
        // only, or parseInt throws NumberFormatException.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);  
        if (services != null && services.size() != 0) {
        	for (int i = 0; i < services.size(); i++) {  
                ActivityManager.RunningServiceInfo runningServiceInfo = services.get(i);  
                ComponentName serviceName = runningServiceInfo.service;  
                if (serviceName.getClassName().contains("com.netease.pushservice.core.NetEasePushMessageService_V") && runningServiceInfo.started) {
					int version = Integer.parseInt(serviceName.getClassName().substring("com.netease.pushservice.core.NetEasePushMessageService_V".length()));
					if (version > tempVersion) {
						tempVersion = version;
					}
				}
            }
		}
        return tempVersion;
	}
	
	/**
	 * get the package name of the service which has the highest version.
	 * @param context
	 * @return package name
	 */
	public static String getPackageName(Context context){
		LogUtil.d(LOGTAG,"getPackageName()...");
		// Same scan as getServiceVersion, but it keeps the package of the highest version found.
		// On a tie the first service found is kept, and the result is null when no service
		// matches.
		String packge = null;
		int tempVersion = -1;
		ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);  
        if (services != null) {
        	for (int i = 0; i < services.size(); i++) {  
                ActivityManager.RunningServiceInfo runningServiceInfo = services.get(i);  
                ComponentName serviceName = runningServiceInfo.service;  
                if (serviceName.getClassName().contains("com.netease.pushservice.core.NetEasePushMessageService_V") && runningServiceInfo.started) {
					int version = Integer.parseInt(serviceName.getClassName().substring("com.netease.pushservice.core.NetEasePushMessageService_V".length()));
					if (version > tempVersion) {
						tempVersion = version;
						packge = serviceName.getPackageName();
					}
				}
            }
		}
        return packge;
	}
	
	/**
	 * generate a unique "uuid" to identify each device
	 * @return uuid
	 */
	public static String generateUUID(Context context){
		LogUtil.d(LOGTAG,"generateUUID()...");
		String result = null;
		// The id from DeviceInfo.getUUID gets a fixed "_G7" suffix.
		result = DeviceInfo.getUUID(context)+"_"+"G7";
		LogUtil.d("uuid is :", result);
		return result;
	}
	
	/**
	 * get http response
	 * @param openURL
	 * @return http response,"" if failed
	 */
	public static String getHttpResponse(String openURL){
		LogUtil.d(LOGTAG, "getHttpResponse()...");
		HttpURLConnection httpurlconnection = null;
		String http_info = "";
		String line = null;
		try {
			URL url = new URL(openURL);
			httpurlconnection = (HttpURLConnection) url.openConnection();
			// The connect timeout is 5 seconds and the read timeout 3 seconds. Lines are joined
			// with no separator, so line breaks are lost. On any exception the method returns
			// whatever was read so far, which is "" if the failure comes before the first line.
			httpurlconnection.setConnectTimeout(5000);
			httpurlconnection.setReadTimeout(3000);
			httpurlconnection.setRequestMethod("GET");
			BufferedReader rd = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream()));
			while ((line = rd.readLine()) != null ){
				http_info += line;
			}
			rd.close();
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "http request error",e);
		}finally{
			if (httpurlconnection != null) {
				httpurlconnection.disconnect();
			}
		}
		return http_info;
	}
	
	/**
	 * get random number from 0 (inclusive) to limit (exclusive)
	 * @param limit
	 * @return a random number between 0 and limit
	 */
	public static int getRandomNum(int limit){
		Random rand = new Random();
		// limit must be positive, or nextInt throws IllegalArgumentException; a new Random is made
		// on each call.
		return rand.nextInt(limit);
	}
	
}
