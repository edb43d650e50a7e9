/*
 * Collects log strings and posts them in batches as a form to a statistics endpoint. Items sent
 * through push, force and checkAndUpload go as messages to a worker looper thread, which stores
 * them in the SQLite-backed StatisticsDB and uploads once enough rows build up or a timer fires.
 * Items sent through updateLog go to an in-memory queue that a second looper thread drains into
 * one post. Both paths join items as "[a,b,...]" and call doUpload(String), which adds device
 * fields. Each handler exists only after its thread has run Looper.prepare, so earlier calls find
 * it null and send nothing.
 */
package com.youdao.translator.statistics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.youdao.dict.DictApplication;
import com.youdao.dict.DictSetting;
import com.youdao.translator.common.utils.HttpClientUtils;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.env.Env;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class StatisticsManager {
	public static final String USER_EVENT_DB = "translator_statistics";
	public static final String OFFLINE_TRANS_DB = "translator_offline_trans";
	
	/**
	 * MAX caps the stored rows, and COUNT is the stored-row count at which a batch upload starts.
	 */
	static final int MAX=512;
	static final int COUNT=16;
	static final int CHECK_AND_UPLOAD = 1;
	static final int FORCE_UPLOAD = 2;
	static final int ADD_ITEM = 3;
	/**
	 * Delay before a forced upload, counted from the first item added to an empty store.
	 */
	static final int UPLOAD_INTERVAL = 15*1000; /* ms */
	StatisticsDB sdb;
	private String name;
	private StatisticsRunnable runnable = null;
	private UploadQueueRunnable uploadRunnable = null;
	private Thread uploadLoop = null;
	private ConcurrentLinkedQueue<String> uploadQueue = null;
	private final static int MAX_LOG_QUEUE_NUM = 256;
	/**
	 * With a null context nothing is set up and every handler stays null. If the database cannot
	 * be opened, sdb stays null and store-based work is skipped, but the worker thread still
	 * starts.
	 */
	StatisticsManager(final Context context, final String name) {
		super();
		if(context != null){
			this.name = name;
			SQLiteDatabase db=null;
			try {
				db = context.getApplicationContext().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
			} catch (SQLiteException e) {			
			}
			if(db!=null){
				sdb=new StatisticsDB(db);
			}			
			apnSetting = new HttpClientUtils.HttpApnSetting(DictApplication.getInstance().getApplicationContext());
			runnable = new StatisticsRunnable();
			new Thread(runnable).start();
		}
	}
	/**
	 * The queue and its thread are created lazily on the first call. Items beyond 256 waiting
	 * entries are discarded, and the wake-up goes out only once the thread's handler exists.
	 */
	public void updateLog(String log) {
		if (uploadQueue == null) {
			uploadQueue = new ConcurrentLinkedQueue<String>();
		}

		if (uploadLoop == null) {
			uploadRunnable = new UploadQueueRunnable();
			uploadLoop = new Thread(uploadRunnable);
			uploadLoop.start();
		}

		if(uploadQueue.size() < MAX_LOG_QUEUE_NUM) 
		{
			uploadQueue.add(log);
		}
		
		if(uploadRunnable != null && uploadRunnable.mHandler != null) {
			uploadRunnable.mHandler.sendEmptyMessage(0);
		}
	}
	private class UploadQueueRunnable implements Runnable {
		public Handler mHandler = null;
		
		@Override
		public void run() {
			
			if (uploadQueue == null) {
				uploadQueue = new ConcurrentLinkedQueue<String>();
			}
			
			Looper.prepare();
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					// Takes one item, then as many more as the queue held at that moment, so
					// "a","b","c" give "[a,b,c]". Drained items are not put back if the post
					// fails.
					if (!uploadQueue.isEmpty()) {
						StringBuffer sBuffer = new StringBuffer();
						String data = uploadQueue.poll();
						sBuffer.append('[');
						sBuffer.append(data);
			
						int size = uploadQueue.size();
						for (int i = 0; i < size; i++) {
							String tmp = uploadQueue.poll();
							if (tmp != null) {
								sBuffer.append(',');
								sBuffer.append(tmp);
							}
						}
						sBuffer.append(']');
						
						doUpload(sBuffer.toString());
						super.handleMessage(msg);
					}
				}
			};
			Looper.loop();
		}
	}
	private class StatisticsRunnable implements Runnable{
		public Handler handler=null;
		@Override
		public void run() {
			Looper.prepare();
			handler = new StatisticsHandler();
			Looper.loop();				
		}
		
	}
	class StatisticsHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == CHECK_AND_UPLOAD)
			{
				// Uploads only when at least 16 rows are stored.
				if(sdb!=null && sdb.count() >= COUNT){
					doUpload();
				}			
			}
			else if(msg.what == FORCE_UPLOAD)
			{
				doUpload();
			}
			else if(msg.what == ADD_ITEM)
			{
				String json=(String)msg.obj;
				if(sdb!=null){
					// The count is read before the push, so with 16 rows stored the 17th item
					// triggers an upload. The first item in an empty store replaces any pending
					// forced upload with one due in 15 s.
					int count=sdb.count();
					if(count<MAX){
						long r = sdb.push(json);
						if(r>0){
							if(count >= COUNT)
								doUpload();
							else if(count == 0){
								removeMessages(FORCE_UPLOAD);
								sendEmptyMessageDelayed(FORCE_UPLOAD, UPLOAD_INTERVAL);
							}
						}
					}
				}
			}			
		}		
	}
	/**
	 * Runs only when the network is up, the manager is open and rows exist. It reads the rows up
	 * to the maxId snapshot and deletes with the same bound only on success, so rows stay stored
	 * for a later try when the post fails.
	 */
	private void doUpload(){
    	if(NetworkUtils.isNetworkAvailable(DictApplication.getInstance().getApplicationContext()) && closed==false && sdb!=null && sdb.count() != 0){
			long maxid=sdb.maxId();
			Cursor c=sdb.queryBeforeId(maxid);
			StringBuffer sBuffer=null;
			try{
				sBuffer = new StringBuffer();
				
				sBuffer.append('[');
				if(c.moveToFirst()){						
					sBuffer.append(c.getString(0));				
					while(c.moveToNext()){
						sBuffer.append(',');
						sBuffer.append(c.getString(0));
					}						
					sBuffer.append(']');
				}else{
					// A cursor with no rows ends here without posting.
					return;
				}
			}catch(Exception o){
				return;
			}finally{
				c.close();
			}
			String buf=sBuffer.toString();
			if(doUpload(buf)){
				sdb.deleteBeforeId(maxid);
			}
		}
    }
    /**
     * Returns true only for a 2xx reply, and false for empty input or any exception. The category
     * is "android" or "offlinetrans" by database name, and is left out for any other name.
     */
    private boolean doUpload(final String buf){
		boolean result = false;
		if(buf == null || buf.length() <= 0){
			return result;
		}			
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(DictSetting.STATS_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if(USER_EVENT_DB.equals(name))
			    nameValuePairs.add(new BasicNameValuePair("category", "android"));
			else if(OFFLINE_TRANS_DB.equals(name))
				nameValuePairs.add(new BasicNameValuePair("category", "offlinetrans"));
			nameValuePairs.add(new BasicNameValuePair("batchLog", buf));
			nameValuePairs.add(new BasicNameValuePair("method", "batchLog"));
			nameValuePairs.add(new BasicNameValuePair("imei", Env.agent().imei()));
            nameValuePairs.add(new BasicNameValuePair("screen", Env.agent().screen()));
            nameValuePairs.add(new BasicNameValuePair("model", Env.agent().model()));
            nameValuePairs.add(new BasicNameValuePair("mid", Env.agent().mid()));
            nameValuePairs.add(new BasicNameValuePair("version", Env.agent().version()));
            nameValuePairs.add(new BasicNameValuePair("vendor", Env.agent().vendor()));
            nameValuePairs.add(new BasicNameValuePair("keyfrom", Env.agent().keyFrom()));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			post.setEntity(entity);
			apnSetting.setApn(client);	
			HttpResponse response = client.execute(post);
			// Integer division gives the status class, e.g. 204 / 100 = 2.
			switch(response.getStatusLine().getStatusCode() / 100){
			case 2:
				result = true;
				break;
			default:
				result = false;
				break;
			}
			entity.consumeContent();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
        return result;
    }
	/**
	 * Set by close; afterwards push, force and checkAndUpload send nothing and doUpload skips,
	 * though both threads keep looping.
	 */
	private boolean closed;
	public boolean isClosed(){
		return closed;
	}
	public void close(){
		if(closed==false){
			if(sdb!=null){
				sdb.close();
			}
			closed=true;
		}
	}
	/**
	 * True only if the message was queued. The size check here is repeated by the handler, which
	 * is the one that enforces MAX.
	 */
	public boolean push(String param){
		boolean r=false;
		if(closed==false){
			int count=0;
			if(sdb!=null){
				count=sdb.count();
			}
			if(count<MAX){
				if(runnable!=null && runnable.handler!=null){
					Message m = runnable.handler.obtainMessage(ADD_ITEM, param);				
					r = runnable.handler.sendMessage(m);
				}				
			}
		}
		return r;
	}
	/**
	 * Uploads all stored rows whatever their count.
	 */
	public void force(){
		if(closed==false){
			if(runnable!=null && runnable.handler!=null){
				runnable.handler.sendEmptyMessage(FORCE_UPLOAD);
			}
		}
	}
	public void clear(){
		sdb.deleteAll();
	}
	public void checkAndUpload(){
		if(closed==false){
			if(runnable!=null && runnable.handler!=null){
				runnable.handler.sendEmptyMessage(CHECK_AND_UPLOAD);
			}
		}
	}
	private HttpClientUtils.HttpApnSetting apnSetting;
}
