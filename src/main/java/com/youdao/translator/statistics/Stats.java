/*
 * Builds analytics records as JSON strings and hands them to two StatisticsManager stores held in
 * static fields. The statistics store takes event, page-view, timing, error, exam and community
 * records, and offlineTrans takes pairs of input and output text. init must run first: until it
 * sets the fields, every method that writes to statistics stores nothing, except doPushStatistics,
 * which calls init itself. Most recorders add only the optional arguments that are not empty, then
 * the agent's abtest and ssid when present (imei in some), then a timestamp under date, and push
 * the result. force and checkAndUpload pass through to the stores, and the nested Log class is a
 * chained builder that ends in log.
 */
package com.youdao.translator.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.dict.DictApplication;
import com.youdao.ocr.utils.L;
import com.youdao.translator.common.utils.UserTask;
import com.youdao.translator.env.Env;
import com.youdao.translator.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats {
	/**
	 * Every record built in this class gets its date value from this formatter. Locale.US keeps
	 * the digits ASCII whatever the device locale, and the pattern gives year-month-day followed
	 * by a 24-hour hour:minute:second.
	 */
	static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Main store. It stays null until init assigns it, and almost every recorder checks it before
	 * building anything.
	 */
	static private StatisticsManager statistics;
	/**
	 * Second store, assigned in init after statistics. Only uploadOfflineTrans writes to it, and
	 * force flushes it.
	 */
	static private StatisticsManager offlineTrans;
	static public final String TYPE = "stat_type";
	static public final String SHOW = "stat_show";
	static public final String DES = "stat_des";
	static public final String ACTION = "stat_action";


	//************************************************************
	//       操作统计
	//************************************************************

	/** 记录一个带有String型事件和类型的操作 */
	public static void doEventStatistics(String category, String action, String type) {
		// Passes url as null, and the chain below also fills des, q, infoId, tab, version,
		// position and duration with null. The stored record therefore carries only action, a
		// non-empty type, the agent's abtest and ssid, and date.
		doEventStatistics(category, action, type, null);
	}

	/** 记录一个带有String事件、类型、url的操作 */
	public static void doEventStatistics(String category, String action, String type, String url) {
		doEventStatistics(category, action, type, url, null, null);
	}

	/** 记录一个带有字符串事件，类型，url，描述的操作 */
	public static void doEventStatistics(String category, String action, String type, String url, String des, String q) {
		doEventStatistics(category, action, type, url, des, q, null, null, null);
	}

	/**
	 * json 格式的统计，带style。
	 */
	public static void doEventNewStatistics(String category, String action, String style,
			String type, String infoId, String version) {
		// Forwards with position null, so the record gets no position key.
		doEventNewStatistics(category, action, style, type, infoId, version, null);
	}

	/** 记录一个带有String事件描述、类型、url、所在tab、版本信息的操作 */
	public static void doEventStatistics(String category, String action, String type, String url, String des,
										 String q, String infoId, String tab, String version) {
		doEventStatistics(category, action, type, url, des, q, infoId, tab, version, null);
	}

	/** 记录一个带有String事件描述、类型、url、所在tab、版本信息、位置的操作 */
	public static void doEventStatistics(String category, String action, String type, String url, String des,
										 String q, String infoId, String tab, String version, String position) {
		doEventStatistics(category, action, type, url, des, q, infoId, tab, version, position, null);
	}

	/**
	 * 记录一个带有String操作、类型、url、描述、搜索词，信息id，tab，版本信息，位置，耗时的操作
	 */
	public static void doEventStatistics(String category, String action, String type, String url, String des, String q, String infoId, String tab, String version, String position, Long duration){
		// This is where the whole string doEventStatistics overload chain ends. Each optional
		// string is written only when TextUtils.isEmpty is false, so null and "" are both left
		// out. duration is written whenever it is non-null, including zero. If any put throws, the
		// exception is swallowed and the fields gathered so far are still pushed.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				// action is put without an emptiness check. With org.json, a null value removes
				// the key rather than storing null, so a null action yields a record without
				// action.
				json.put("action", action);
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if (!TextUtils.isEmpty(url)) {
					json.put("url", url);
				}
				if (!TextUtils.isEmpty(des)) {
					json.put("des", des);
				}
				if(!TextUtils.isEmpty(q)) {
					json.put("q", q);
				}

				if (!TextUtils.isEmpty(infoId)) {
					json.put("infoid", infoId);
				}

				if (!TextUtils.isEmpty(version)) {
					json.put("version", version);
				}

				// abtest and ssid are read from the agent at the moment of recording. Each record
				// therefore reflects the values current when it was built, not when the store
				// later handles it.
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}

				if (!TextUtils.isEmpty(tab)) {
					json.put("tab", tab);
				}

				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}

				if (!TextUtils.isEmpty(position)) {
					json.put("position", position);
				}

				if (duration != null) {
					json.put("duration", duration);
				}

				// The timestamp is formatted here, on the caller's thread, so it is fixed before
				// push receives the string.
				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);

			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

	/**
	 * json 格式的统计。
	 */
	public static void doEventNewStatistics(String category, String action, String style,
			String type, String infoId, String version, String position) {
		// Uses the same guard-and-push pattern as the full doEventStatistics. It adds style and
		// position, and leaves out url, des, q, tab and duration. A null or empty style is skipped
		// like every other optional field.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", action);
				if (!TextUtils.isEmpty(style)) {
					json.put("style", style);
				}
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if(!TextUtils.isEmpty(infoId)) {
					json.put("infoid", infoId);
				}
				if (!TextUtils.isEmpty(version)) {
					json.put("version", version);
				}
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}
				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}
				if (!TextUtils.isEmpty(position)) {
					json.put("position", position);
				}

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);

			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

	public static void doEntranceEventStatistics(String category, String action, String at) {
		// Delegates with type null, so only action, a non-empty at, the agent fields and date are
		// stored.
		doEntranceEventStatistics(category, action, at, null);
	}

	public static void doEntranceEventStatistics(String category, String action, String at, String type) {
		// The record holds action, at, type, ssid, abtest and date. Any of at, type, ssid or
		// abtest that is null or empty is left out.
		if(statistics != null && statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", action);

				if (!TextUtils.isEmpty(at)) {
					json.put("at", at);
				}

				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}

				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}

				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
			} catch (Exception e) {
			}

			statistics.push(json.toString());
		}
	}

	public static void doGroupEventStatistics(String category, String action, String group) {
		// Builds the same kind of record as doEntranceEventStatistics but with group in place of
		// at and type. A null group leaves only action, the agent fields and date.
		if(statistics != null && statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", action);

				if (!TextUtils.isEmpty(group)) {
					json.put("group", group);
				}

				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}

				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
			} catch (Exception e) {
			}

			statistics.push(json.toString());
		}
	}

	/** 记录一个带有String事件和类型的操作 */
	public static void doAppEventStatistics(String category, String action, String appPackageName) {
		// Passes null for style, type, infoId and version. Only action, app, the agent's abtest,
		// ssid and imei, and date can end up in the record.
		appEventStatistics(category, action, null, null, null, null, appPackageName);
	}

	/**
	 * json 格式的统计，带style。
	 */
	public static void appEventStatistics(String category, String action, String style,
										  String type, String infoId, String version, String appPackageName) {
		// Differs from doEventNewStatistics in two ways: the package name goes under the app key,
		// and the agent's imei is also added when present. Position is not written here.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", action);
				if (!TextUtils.isEmpty(appPackageName)) {
					json.put("app", appPackageName);
				}
				if (!TextUtils.isEmpty(style)) {
					json.put("style", style);
				}
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if(!TextUtils.isEmpty(infoId)) {
					json.put("infoid", infoId);
				}
				if (!TextUtils.isEmpty(version)) {
					json.put("version", version);
				}
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}

				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}

				if (!TextUtils.isEmpty(Env.agent().imei())) {
					json.put("imei", Env.agent().imei());
				}

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);

			} catch (Exception e) {
			}

			statistics.push(json.toString());
		}
	}

	/**
	 * 在线上直接记录行为统计
	 */
	public static void doOnlineEventNewStatistics(String category, String action, String style, String type, String infoId, String version) {
		// Builds the same fields as the six-argument doEventNewStatistics. The finished string
		// goes to updateLog instead of push, called directly on the current thread rather than
		// through a background task.
		if(statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", action);
				if (!TextUtils.isEmpty(style)) {
					json.put("style", style);
				}
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if(!TextUtils.isEmpty(infoId)) {
					json.put("infoid", infoId);
				}
				if (!TextUtils.isEmpty(version)) {
					json.put("version", version);
				}
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}
				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}
				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);

			} catch (Exception e) {
			}
			statistics.updateLog(json.toString());
			return;
		}
	}

	/**
	 * Same as the six-argument online variant plus a position key. The string again goes to
	 * updateLog synchronously.
	 */
	public static void doOnlineEventNewStatistics(String category, String action, String style, String type, String infoId, String version, String position) {
		if(statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", action);
				if (!TextUtils.isEmpty(style)) {
					json.put("style", style);
				}
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if(!TextUtils.isEmpty(infoId)) {
					json.put("infoid", infoId);
				}
				if (!TextUtils.isEmpty(version)) {
					json.put("version", version);
				}
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}
				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}
				if (!TextUtils.isEmpty(position)) {
					json.put("position", position);
				}

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);

			} catch (Exception e) {
			}
			statistics.updateLog(json.toString());
			return;
		}
	}

	//************************************************************
	//       页面浏览数
	//************************************************************

	public static void doPageViewStatistics(String show) {
        // Fills every optional argument of the seven-argument doPageViewStatistics with null. The
        // record is then show, the agent's abtest, ssid and imei when set, and date.
        doPageViewStatistics(show, null, null, null, null, null, null);
	}

	public static void doPageViewStatistics(String show, String infoId) {
        // infoId is the sixth argument of the full overload. type, url, des, duration and version
        // stay null.
        doPageViewStatistics(show, null, null, null, null, infoId, null);
	}

	public static void doPageViewStatistics(String show, String type, String url) {
		doPageViewStatistics(show, type, url, null, null, null, null);
	}


	public static void doPageViewStatistics(String show, String type, String url, String des, Long duration) {
		// Forwards duration as given. A null Long leaves the duration key out, while zero is
		// stored.
		doPageViewStatistics(show, type, url, des, duration, null, null);
	}

	public static void infolineShownStats(String infoid, String style, String version) {
		// Unlike most recorders, this builds the record before knowing whether statistics exists,
		// and log then drops it when the store is null. A null infoid, version or style simply
		// removes that key. Because log sits inside the try, a JSONException here abandons the
		// record entirely.
		try{
			JSONObject json = new JSONObject().put("show", "infoline_shown")
				.put("infoid", infoid)
				.put("version", version)
				.put("date", DATETIME_FORMAT.format(new Date())).put("style",style);
			if(!TextUtils.isEmpty(Env.agent().abtest())){
				json.put("abtest", Env.agent().abtest());
			}
			if(!TextUtils.isEmpty(Env.agent().ssid())){
				json.put("ssid", Env.agent().ssid());
			}
			log(json);
		}catch(JSONException e){
		}
	}

	public static void infolineShownStatsOnline(String infoid, String style, String version){
		// Mirrors infolineShownStats, but show is online_infoline_shown. The record goes through
		// onlineLog, which calls updateLog from a background UserTask instead of push.
		try{
			JSONObject json = new JSONObject().put("show", "online_infoline_shown")
					.put("infoid", infoid)
					.put("version", version)
					.put("date", DATETIME_FORMAT.format(new Date())).put("style",style);
			if(!TextUtils.isEmpty(Env.agent().abtest())){
				json.put("abtest", Env.agent().abtest());
			}
			if(!TextUtils.isEmpty(Env.agent().ssid())){
				json.put("ssid", Env.agent().ssid());
			}
			onlineLog(json);
		}catch(JSONException e){
		}
	}

	public static void doNoteStats(String category,String action,String type,String word){
		// Writes the word argument under its own word key. Otherwise this follows the same action,
		// type, agent-field and date pattern as the event recorders.
		if(statistics!=null){
			JSONObject json=new JSONObject();
			try{
				json.put("action",action);
				if(!TextUtils.isEmpty(type)){
					json.put("type",type);
				}
				if(!TextUtils.isEmpty(word)){
					json.put("word",word);
				}
				if(!TextUtils.isEmpty(Env.agent().abtest())){
					json.put("abtest",Env.agent().abtest());
				}
				if(!TextUtils.isEmpty(Env.agent().ssid())){
					json.put("ssid",Env.agent().ssid());
				}
				String date=DATETIME_FORMAT.format(new Date());
				json.put("date",date);
			}catch(Exception e){
			}
			statistics.push(json.toString());
		}
	}

	/**
	 * 在线上直接记录统计
	 */
	public static void onlineLog(JSONObject j) {
		// statistics and j are checked on the caller's thread. The task reads the static
		// statistics field again when doInBackground runs, then passes the JSON text to updateLog.
		// The caller returns before that happens.
		if(statistics != null && j != null) {
			new UserTask<JSONObject, Void, Void>(){

				@Override
				public Void doInBackground(JSONObject... params) {
					if(params[0] != null)
						statistics.updateLog(params[0].toString());
					return null;
				}
			}.execute(j);
		}
	}

	public static void log(JSONObject j) {
		// Synchronous counterpart of onlineLog. j is serialized immediately and pushed, so later
		// changes to the caller's JSONObject do not affect the stored record.
		if(statistics != null && j != null) {
			statistics.push(j.toString());
		}
	}

	/**
	 * 修改版本统计
	 */
	public static void doPageViewStatistics(String show, String type, String url, String des, Long duration, String infoId, String version) {
		// Full page-view recorder that the shorter doPageViewStatistics overloads feed. It differs
		// from the event chain by keying on show and by adding imei. For example,
		// doPageViewStatistics("home", "tab", null) stores show and type but no url, because
		// TextUtils.isEmpty(null) is true.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("show", show);
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if (!TextUtils.isEmpty(url)) {
					json.put("url", url);
				}
				if (!TextUtils.isEmpty(des)) {
					json.put("des", des);
				}
				if (duration != null) {
					json.put("duration", duration);
				}
				if (!TextUtils.isEmpty(infoId)) {
					json.put("infoid", infoId);
				}
				if (!TextUtils.isEmpty(version)) {
					json.put("version", version);
				}
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}
				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}
				if (!TextUtils.isEmpty(Env.agent().imei())) {
					json.put("imei", Env.agent().imei());
				}

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);

			} catch (Exception e) {
			}

			statistics.push(json.toString());
		}
	}

	public static void doShowStatistics(String show, String q, String type) {
		// Records a show key with an optional query under q and an optional type, plus abtest,
		// ssid, imei and date.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("show", show);
				if (!TextUtils.isEmpty(q)) {
					json.put("q", q);
				}
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}
                if (!TextUtils.isEmpty(Env.agent().ssid())) {
                    json.put("ssid", Env.agent().ssid());
                }
                if (!TextUtils.isEmpty(Env.agent().imei())) {
                    json.put("imei", Env.agent().imei());
                }

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

	public static void doShowWordbookPractiseResultStatistics(String show, String score, String time, String type, String q) {
		// score and time are strings, stored only when non-empty. A score of "0" is kept because
		// only null and "" are skipped.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("show", show);
				if (!TextUtils.isEmpty(score)) {
					json.put("score", score);
				}
				if (!TextUtils.isEmpty(time)) {
					json.put("time", time);
				}
				if (!TextUtils.isEmpty(q)) {
					json.put("q", q);
				}
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}
                if (!TextUtils.isEmpty(Env.agent().ssid())) {
                    json.put("ssid", Env.agent().ssid());
                }
                if (!TextUtils.isEmpty(Env.agent().imei())) {
                    json.put("imei", Env.agent().imei());
                }

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

	/** 记录一个带有String型事件和类型的操作 */
	public static void doActionStatistics(String action, String query, String type) {
		// Stores the query under the key q, the same key doEventStatistics and doShowStatistics
		// use for their query argument.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", action);
				if (!TextUtils.isEmpty(query)) {
					json.put("q", query);
				}
				if (!TextUtils.isEmpty(type)) {
					json.put("type", type);
				}
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}
                if (!TextUtils.isEmpty(Env.agent().ssid())) {
                    json.put("ssid", Env.agent().ssid());
                }
                if (!TextUtils.isEmpty(Env.agent().imei())) {
                    json.put("imei", Env.agent().imei());
                }

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

	//************************************************************
	//       错误信息上报
	//************************************************************

	public static void doCrashStatistics(String des) {
		// des is put unconditionally. A null des drops the key, but an empty string is stored as
		// "".
		if(statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("other", "crash");
				json.put("des", des);

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
				if(!TextUtils.isEmpty(Env.agent().abtest())){
					json.put("abtest",Env.agent().abtest());
				}
				if(!TextUtils.isEmpty(Env.agent().ssid())){
					json.put("ssid", Env.agent().ssid());
				}
			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

	/**
	 * duration is a primitive long here, so it is always written, zero included. A null url
	 * removes the url key.
	 */
	public static void doWebStatistics(String url, long duration) {
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("other", "web");
				json.put("url", url);
				json.put("duration", duration);

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}

				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}
			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

	public static void doOtherStatistics(String other, String des) {
		// The other argument becomes the value of the other key. This lets callers label records
		// that fit none of the fixed types, with des stored even when empty.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("other", other);
				json.put("des", des);

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}

				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}
			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

	public static void doPushStatistics(Context ctx, String other, String des, String msgId) {
		// This is the only recorder that does not skip when statistics is null. It first calls
		// init with ctx to create both stores, then builds and pushes the record. msgId, like
		// other and des, is put unconditionally.
		if (statistics == null) {
			init(ctx);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("other", other);
			json.put("des", des);
			json.put("msgId", msgId);
			String date = DATETIME_FORMAT.format(new Date());
			json.put("date", date);
			if (!TextUtils.isEmpty(Env.agent().abtest())) {
				json.put("abtest", Env.agent().abtest());
			}
			if (!TextUtils.isEmpty(Env.agent().ssid())) {
				json.put("ssid", Env.agent().ssid());
			}
		} catch (Exception e) {
		}
		statistics.push(json.toString());
	}

    public static void doTimingStatistics(String name, long duration) {
        // query, type, des, infoId and version are all null. The record becomes other set to name,
        // duration, date and the agent's abtest and ssid.
        doTimingStatistics(name, duration, null, null, null, null, null);
    }

    public static void doTimingStatistics(String name, long duration, String infoId, String version){
        doTimingStatistics(name, duration, null, null, null, infoId, version);
    }

    public static void doTimingStatistics(String name, long duration, String query, String type, String des) {
        doTimingStatistics(name, duration, query, type, des, null, null);
    }

	/**
	 * name goes under the other key, which these records share with doCrashStatistics,
	 * doWebStatistics and doOtherStatistics. duration is a primitive and is always written.
	 */
	public static void doTimingStatistics(String name, long duration, String query, String type, String des, String infoId, String version) {
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("other", name);
				json.put("duration", duration);
				if (!TextUtils.isEmpty(query)) {
					json.put("q", query);
				}
                if (!TextUtils.isEmpty(type)) {
                    json.put("type", type);
                }
				if (!TextUtils.isEmpty(des)) {
					json.put("des", des);
				}
                if(!TextUtils.isEmpty(infoId)) {
                    json.put("infoid", infoId);
                }
                if (!TextUtils.isEmpty(version)) {
                    json.put("version", version);
                }

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);

				if (!TextUtils.isEmpty(Env.agent().abtest())) {
					json.put("abtest", Env.agent().abtest());
				}

				if (!TextUtils.isEmpty(Env.agent().ssid())) {
					json.put("ssid", Env.agent().ssid());
				}

			} catch (Exception e) {
			}

			statistics.push(json.toString());
		}
	}

	public static void doBookInnerEventStatistics(String category, String bookId, String actionName, String actionValue) {
		// Uses its own key names and adds no agent fields. actionName is always put, and bookId
		// and actionValue only when non-empty.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("actionName", actionName);

				if (!TextUtils.isEmpty(actionValue)) {
					json.put("actionValue", actionValue);
				}
				if (!TextUtils.isEmpty(bookId)) {
					json.put("bookId", bookId);
				}

				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
			} catch (Exception e) {
			}

			statistics.push(json.toString());
		}
	}


	public static void doEventStatistics(StatsType type, long value) {
		// Only ocrtime writes a field, with the long turned into a string, so a value of 350 is
		// stored as "350". Any other type is logged through L.d, and the pushed record then holds
		// only date.
		if (statistics != null) {
			JSONObject json = new JSONObject();
			try {
				switch (type) {
					case ocrtime:
						json.put("ocrtime", String.valueOf(value));
						break;
					default:
						L.d("OCRActivity", "in doEventStatistics(long): unknown StatsType" + type);
						break;
				}
				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);

			} catch (Exception e) {
			}
			statistics.push(json.toString());
		}
	}

    public static void doEventStatistics(StatsType type, String value) {
        // A null or empty value means nothing is recorded. action and click map to their own keys,
        // while other and ocrtime both fall to the default and land under other.
        if (statistics != null && !TextUtils.isEmpty(value)) {
            JSONObject json = new JSONObject();
            try {
                switch (type) {
                    case action:
                        json.put("action", value);
                        break;
                    case click:
                        json.put("click", value);
                        break;
					default:
						json.put("other", value);
						break;
                }
                String date = DATETIME_FORMAT.format(new Date());
                json.put("date", date);

            } catch (Exception e) {
            }
            statistics.push(json.toString());
        }
    }

    public static void doQueryStatistics(StatsType type, String value, String query, String langType) {
        // Requires a non-empty value and query, tested with StringUtils.isEmpty rather than
        // TextUtils. For ocrtime the switch writes nothing, leaving only date, q and any langType,
        // which is stored under type.
        if (statistics != null && !StringUtils.isEmpty(value) && !StringUtils.isEmpty(query)) {
            JSONObject json = new JSONObject();
            try {
                switch (type) {
					case action:
						json.put("action", value);
						break;
					case click:
						json.put("click", value);
						break;
                    case other:
                        json.put("other", value);
                        break;
					default:
						break;
                }
                String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
				json.put("q", query);
				if (!TextUtils.isEmpty(langType)) {
					json.put("type", langType);
				}
            } catch (Exception e) {
            }
            statistics.push(json.toString());
        }
    }

	public static void uploadOfflineTrans(String type, String guessType, String src, String tgt) {
		// Writes to offlineTrans, not statistics, and only when both src and tgt are non-empty.
		// src goes under i and tgt under o. type and guessType are put unconditionally, so a null
		// one drops its key.
		if (offlineTrans != null && !TextUtils.isEmpty(src) && !TextUtils.isEmpty(tgt)) {
			JSONObject json = new JSONObject();
			try {
				json.put("type", type);
				json.put("guessType", guessType);
				json.put("i", src);
				json.put("o", tgt);
				String date = DATETIME_FORMAT.format(new Date());
				json.put("date", date);
			} catch (Exception ignore) {
			}
			offlineTrans.push(json.toString());
		}
	}

	public static void init(Context ctx) {
        // Creates both stores, each named by a fixed string. A store is cleared when
        // DictApplication.isFirstTime returns true for a key made from "init", the agent version
        // and a per-store suffix, so the decision is made separately for each store and each
        // version. Any exception is swallowed; if it happens after statistics is assigned,
        // offlineTrans can remain null while statistics is set. Calling init again replaces both
        // store objects.
        try {
			statistics = new StatisticsManager(ctx, "translator_statistics");
				if (DictApplication.isFirstTime("init"+Env.agent().version()+"stats", ctx)) {
					statistics.clear();
				}
				offlineTrans = new StatisticsManager(ctx, "translator_offline_trans");
			if (DictApplication.isFirstTime("init"+Env.agent().version()+"offline_trans", ctx)){
				offlineTrans.clear();
			}
        } catch (Exception e) {
        }
	}

	public static void force() {
		// offlineTrans is forced only inside the statistics check, so nothing is forced at all
		// while statistics is null.
		if (statistics != null) {
			statistics.force();
			if (offlineTrans != null) {
				offlineTrans.force();
			}
		}
	}

	public static void checkAndUpload() {
		// Only the main store is asked to check and upload. offlineTrans is left alone here.
		if (statistics != null) {
			statistics.checkAndUpload();
		}
	}

	public static Log makeLog() {
        // Each call returns a new builder with its own empty JSONObject, so builders never share
        // fields.
        return new Log();
    }

	/**
	 * Chained builder: each log method puts one key and returns this, and repeating a method
	 * replaces the earlier value. For example, makeLog().logAction("a").logCount("3").commit()
	 * pushes action, count, abtest when set, and date. commit adds no ssid.
	 */
	public static class Log {
        /**
         * Public, so callers can put extra keys directly between the chained calls and commit.
         */
        public JSONObject json = new JSONObject();

		public Log logAction(String action) {
			try {
				json.put("action", action);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}

        public Log logType(String type) {
            try {
                json.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Log logShow(String show) {
            try {
                json.put("show", show);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Log logOther(String other) {
            try {
                json.put("other", other);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Log logCount(String count) {
            try {
                json.put("count", count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * commit can be called more than once. Each call restamps date on the same JSONObject and
         * pushes it again.
         */
        public void commit() {
            try {
                if (!TextUtils.isEmpty(Env.agent().abtest())) {
                    json.put("abtest", Env.agent().abtest());
                }
                String date = DATETIME_FORMAT.format(new Date());
                json.put("date", date);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Nothing is stored when statistics is null, because log checks it.
            log(json);
        }
    }


    /** 记录一个带有String型事件和类型 */
    public static void doCommunityStatistics(String activity, String action, String source) {
        // Six arguments select the overload below, so style, id and sound_length are null and only
        // community, action, the agent fields, source and date are stored.
        doCommunityStatistics(activity, action, null, null, null, source);
    }

    public static void doCommunityStatistics(String activity, String action, String style, String id, String sound_length, String source) {
        // activity is stored under the community key. id, sound_length and source are optional and
        // skipped when empty.
        if (statistics != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("community", activity);
                json.put("action", action);
                if (!TextUtils.isEmpty(style)) {
                    json.put("style", style);
                }
                if (!TextUtils.isEmpty(id)) {
                    json.put("id", id);
                }
                if (!TextUtils.isEmpty(sound_length)) {
                    json.put("sound_length", sound_length);
                }
                if (!TextUtils.isEmpty(Env.agent().abtest())) {
                    json.put("abtest", Env.agent().abtest());
                }
                if (!TextUtils.isEmpty(Env.agent().ssid())) {
                    json.put("ssid", Env.agent().ssid());
                }
                if (!TextUtils.isEmpty(source)) {
                    json.put("source", source);
                }

                String date = DATETIME_FORMAT.format(new Date());
                json.put("date", date);

            } catch (Exception e) {
            }

            statistics.push(json.toString());
        }
    }

    /** 记录一个带有String型事件和类型 */
    public static void doCommunityStatistics(String activity, String action, String style, String url, String replyto,
                                             String sound_length, String source) {
        // Seven-argument variant that replaces id with url and replyto. Java picks between these
        // overloads by argument count alone.
        if (statistics != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("community", activity);
                json.put("action", action);
                if (!TextUtils.isEmpty(style)) {
                    json.put("style", style);
                }
                if (!TextUtils.isEmpty(url)) {
                    json.put("url", url);
                }
                if (!TextUtils.isEmpty(replyto)) {
                    json.put("replyto", replyto);
                }
                if (!TextUtils.isEmpty(sound_length)) {
                    json.put("sound_length", sound_length);
                }
                if (!TextUtils.isEmpty(Env.agent().abtest())) {
                    json.put("abtest", Env.agent().abtest());
                }
                if (!TextUtils.isEmpty(Env.agent().ssid())) {
                    json.put("ssid", Env.agent().ssid());
                }
                if (!TextUtils.isEmpty(source)) {
                    json.put("source", source);
                }

                String date = DATETIME_FORMAT.format(new Date());
                json.put("date", date);

            } catch (Exception e) {
            }

            statistics.push(json.toString());
        }
    }

    /** 记录一个如端使用时长 */
    public static void doTimingCommunityStatistics(String activity, long duration, String source) {
        // Passes null for style, type, des, infoId and version. The record keeps community,
        // duration, date, the agent fields and a non-empty source.
        doTimingCommunityStatistics(activity, duration, null, null, null, null, null, source);
    }

    public static void doTimingCommunityStatistics(String activity, long duration, String style, String type, String des, String infoId, String version, String source) {
        // Timing record keyed by community. duration is a primitive and is always stored, and the
        // remaining strings are added only when non-empty.
        if (statistics != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("community", activity);
                json.put("duration", duration);
                if (!TextUtils.isEmpty(type)) {
                    json.put("type", type);
                }
                if (!TextUtils.isEmpty(style)) {
                    json.put("style", style);
                }
                if (!TextUtils.isEmpty(des)) {
                    json.put("des", des);
                }
                if (!TextUtils.isEmpty(infoId)) {
                    json.put("infoid", infoId);
                }
                if (!TextUtils.isEmpty(version)) {
                    json.put("version", version);
                }

                String date = DATETIME_FORMAT.format(new Date());
                json.put("date", date);

                if (!TextUtils.isEmpty(Env.agent().abtest())) {
                    json.put("abtest", Env.agent().abtest());
                }

                if (!TextUtils.isEmpty(Env.agent().ssid())) {
                    json.put("ssid", Env.agent().ssid());
                }

                if (!TextUtils.isEmpty(source)) {
                    json.put("source", source);
                }

            } catch (Exception e) {
            }
            statistics.push(json.toString());
        }
    }

    /** 记录一个带有String类型事件 */
    public static void doExamDictStatistics(String category, String action, String at) {
        // A null at is still placed in the map, but the map overload drops any entry whose key or
        // value is null.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("category", category);
        parameters.put("action", action);
        parameters.put("at", at);
        doExamDictStatistics(parameters);
    }

    public static void doExamDictStatistics(String category, String action, String at, String url, String source) {
        // All five values go into the map, so empty strings are passed on and stored as "". Only
        // nulls are skipped later.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("category", category);
        parameters.put("action", action);
        parameters.put("at", at);
        parameters.put("url", url);
        parameters.put("source", source);
        doExamDictStatistics(parameters);
    }

    public static void doExamDictStatistics(Map<String, String> parameters) {
        // Map entries are copied first, then abtest, ssid and date are put. A map entry named date
        // is always replaced, and one named abtest or ssid is replaced when the agent's value is
        // non-empty. A null map throws inside the try, and the empty JSON object is still pushed
        // as "{}".
        if (statistics != null) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String,String> item : parameters.entrySet()) {
                    if (item.getKey() != null && item.getValue() != null) {
                        json.put(item.getKey(), item.getValue());
                    }
                }
                if (!TextUtils.isEmpty(Env.agent().abtest())) {
                    json.put("abtest", Env.agent().abtest());
                }
                if (!TextUtils.isEmpty(Env.agent().ssid())) {
                    json.put("ssid", Env.agent().ssid());
                }

                String date = DATETIME_FORMAT.format(new Date());
                json.put("date", date);

            } catch (Exception e) {
            }
            statistics.push(json.toString());
        }
    }

    /**
     * Chooses the key in the StatsType overloads. action and click are recognised only by the
     * String-valued methods, and ocrtime only by the long-valued doEventStatistics.
     */
    public enum StatsType {
        action, click, other,ocrtime
    }
}
