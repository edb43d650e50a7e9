/*
 * Reads text messages from the platform SMS content provider into SmsData objects. getSmsDatas
 * queries one of the URI constants with a fixed column projection. initIndex then records each
 * returned column's index in a static name-to-index map, and parseSms copies every row using only
 * the columns found in that map. Because the map is static and shared, initIndex must run on a
 * cursor before parseSms reads from it.
 */
package com.youdao.translator.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.youdao.translator.data.SmsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsUtils {

	/**
	 * Filled by initIndex on each query; entries are added or overwritten but never removed.
	 */
	private static Map<String, Integer> SMS_MAPPING = new HashMap<String, Integer>();
	public static final String SMS_URI_DRAFT = "content://sms/draft";    //草稿箱
    public static final String SMS_URI_INBOX = "content://sms/inbox";   //收件箱
    public static final String SMS_URI_SEND = "content://sms/sent";  	//已发送
    public static final String SMS_URI_ALL = "content://sms/";			//所有短信
    
	// 查询的短信字段
	private static String[] projection = new String[] {
		"_id",
		"thread_id",
		"address",
		"person",
		"date",
		"protocol",
		"read",
		"status",
		"type",
		"body",
		"service_center"
	};
	/**  
     * 初始化短信columnName-columnIndex映射
     */  
	private static void initIndex(Cursor cur) {
		for (String column : projection) {
			// Columns the provider does not return have index -1 and are left out, so parseSms
			// skips their setters.
			if (cur.getColumnIndex(column) != -1) {
				SMS_MAPPING.put(column, cur.getColumnIndex(column));
			}
		}
	}
	/**
	 * The type argument is one of the SMS_URI_* constants and is parsed as the query URI. Results
	 * come newest first. A null cursor gives an empty list, and the cursor is closed before returning.
	 */
	public static List<SmsData> getSmsDatas(Context context,String type){
		List<SmsData> allSms = new ArrayList<SmsData>();
        Uri uri = Uri.parse(type);
        ContentResolver cr = context.getContentResolver();
        //desc倒序  asc 顺序排序
        Cursor cur = cr.query(uri,projection, null, null,"date desc");
        if (cur != null) {
          try {
		    initIndex(cur);
		    // For an empty result moveToFirst returns false and the list stays empty.
		    if (cur.moveToFirst()) {
		        SmsData sms = parseSms(cur);
		        allSms.add(sms);
		        while (cur.moveToNext()) {
		        	allSms.add(parseSms(cur));
		        }
		    }
          } finally {
              cur.close();
          }
        }
        return allSms;
	}
	
	/**
	 * Each field is set only when initIndex found its column; the others keep SmsData's defaults.
	 */
	private static SmsData parseSms(Cursor cur) {
		SmsData sms = new SmsData();
		if (SMS_MAPPING.containsKey("address")) {
			sms.setAddress(cur.getString(SMS_MAPPING.get("address")));
		}
		if (SMS_MAPPING.containsKey("body")) {
			sms.setBody(cur.getString(SMS_MAPPING.get("body")));
		}
		if (SMS_MAPPING.containsKey("date")) {
			sms.setDate(cur.getLong(SMS_MAPPING.get("date")));
		}
		if (SMS_MAPPING.containsKey("read")) {
			sms.setHasRead(cur.getInt(SMS_MAPPING.get("read")));
		}
		if (SMS_MAPPING.containsKey("_id")) {
			sms.setId(cur.getInt(SMS_MAPPING.get("_id")));
		}
		if (SMS_MAPPING.containsKey("person")) {
			sms.setPerson(cur.getString(SMS_MAPPING.get("person")));
		}
		if (SMS_MAPPING.containsKey("protocol")) {
			sms.setProtocol(cur.getInt(SMS_MAPPING.get("protocol")));
		}
		if (SMS_MAPPING.containsKey("service_center")) {
			sms.setServiceCenter(cur.getString(SMS_MAPPING.get("service_center")));
		}
		if (SMS_MAPPING.containsKey("status")) {
			sms.setStatus(cur.getInt(SMS_MAPPING.get("status")));
		}
		if (SMS_MAPPING.containsKey("thread_id")) {
			sms.setThreadId(cur.getInt(SMS_MAPPING.get("thread_id")));
		}
		if (SMS_MAPPING.containsKey("type")) {
			sms.setType(cur.getInt(SMS_MAPPING.get("type")));
		}
		return sms;
	}
}
