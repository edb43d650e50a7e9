/*
 * Runs update checks and file downloads on a dedicated looper thread and reports each result
 * through an UpdateListener. Callers post work with tryToUpdate or downloadFile. The handler built
 * in run() then either POSTs to an update URL and parses the XML reply with UpdateHandler, or
 * streams a URL into a temporary file and renames it to the target. The constructor stores the
 * context in a static field, which every UpdateHandler later reads for its APN settings. start()
 * must have run before any message is posted, because the handler is only created inside run().
 * Listener callbacks therefore run on this worker thread, not on the caller's.
 */
package com.youdao.translator.updator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.youdao.translator.common.utils.BaseXmlHandler;
import com.youdao.translator.common.utils.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SyncUpdator extends Thread {

	public static final String TAG = "SyncUpdator";
	
	/**
	 * Static and replaced by each new instance; UpdateHandler's constructor reads it, so a
	 * SyncUpdator must be constructed first.
	 */
	public static Context mContext;
	
	/**
	 * SAX handler that tracks the current element path as slash-joined names and captures the text
	 * of two chosen paths as the version and download link.
	 */
	public static class UpdateHandler extends BaseXmlHandler {
		
		protected static final String ELEMENT_SEPARATOR = "/";
		
		/**
		 * Path of open elements, e.g. "update/version" while inside <version> nested in <update>.
		 */
		protected StringBuffer path;
		
		/**
		 * Full slash-joined paths to match, not bare element names.
		 */
		protected String versionElement; 
		protected String downloadElement;
		
		//下载链接
		public String downloadSource;
		//服务器返回的版本号
		public String version;
		
		private HttpClientUtils.HttpApnSetting apnSetting;
		
		public UpdateHandler(String versionElement, String downloadElement) {
			this.path = new StringBuffer();
			this.versionElement = versionElement;
			this.downloadElement = downloadElement;
			apnSetting = new HttpClientUtils.HttpApnSetting(mContext);
		}
		
		/**
		 * Returns true only if the request and the whole parse finish without an exception;
		 * version or downloadSource stay null when their elements are absent.
		 */
		public boolean parseUpdate(String requestUrl) {
			boolean result = false;
			try {
				 HttpClient httpclient = new DefaultHttpClient();
				 apnSetting.setApn(httpclient);
				 Log.d(TAG, requestUrl);
			     // Post数据
			     HttpPost httpRequest = new HttpPost(requestUrl);

			     // 向服务器发送请求
			     HttpResponse response = httpclient.execute(httpRequest);
			     InputStream inputStream = response.getEntity().getContent();
			     SAXParserFactory factory = SAXParserFactory.newInstance();
			     SAXParser parser = factory.newSAXParser();
			     XMLReader xmlReader = parser.getXMLReader();
			     // 不解析外部实体
			     try {
			    	 // Turns off external general and parameter entities; a parser that rejects
			    	 // these features is still used, with its defaults.
			    	 xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    	 xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			     } catch (SAXException featureExcep) {
			     }
			     xmlReader.setContentHandler(this);
			     xmlReader.parse(new InputSource(inputStream));
			     result = true;
			} catch (Exception parserExcep) {
			}
			return result;
		}

		/**
		 * Called at the end of each XML element. Used to retrieve the important data
		 * from each element.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Checked before the path is popped, so the path still names the element that is
			// closing, and its text is read from the inherited buffer.
			if(path.toString().equals(versionElement))
			{		
				version = trimBuffer(buffer);
			}
			else if(path.toString().equals(downloadElement)) {
				
				downloadSource = trimBuffer(buffer);
			}
			removeLastElement();
			
			super.endElement(uri, localName, qName);
		}

		/**
		 * Called at the start of each XML element. Used to set the relevant data members
		 * for the new XML element we are working with.
		 */
		public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			
			// Falls back to qName because parsers that are not namespace-aware report an empty
			// localName.
			appendElement(localName == null || localName.length() == 0 ? qName : localName);
			super.startElement(uri, localName, qName, attributes);
		}

		protected void appendElement(String newElement) {
			
			if(path.length() > 0)
				path.append(ELEMENT_SEPARATOR);
			path.append(newElement);
		}
		
		/**
		 * Pops the last name: "update/version" becomes "update", and "update" (no separator)
		 * becomes empty.
		 */
		protected void removeLastElement() {
			
			int lastpos = path.lastIndexOf(ELEMENT_SEPARATOR);
			if(lastpos == -1)
				path.setLength(0);
			else
				path.setLength(lastpos);
		}
		
	}
	
	public static class YDUpdateMessage
	{
		public YDUpdateMessage(String _path,String _versionElement,String _downloadElement,UpdateListener _listener,
				boolean isUserOption, boolean isBackend)
		{
			path = _path;
			listener = _listener;
			versionElement = _versionElement;
			downloadElement = _downloadElement;
			this.isUserOption = isUserOption;
			this.isBackend = isBackend;
		}
		public String path;
		public UpdateListener listener;
		public String versionElement;
		public String downloadElement;
		public boolean isUserOption;
		public boolean isBackend;
	}
	
	public static class YDDownloadMessage
	{
		public YDDownloadMessage(String _source,String _target,UpdateListener _listener)
		{
			source = _source;
			target = _target;
			listener = _listener;
		}
		public String source;
		public String target;
		public UpdateListener listener;
	}
	
	protected Handler handler;
	
	protected static final int UPDATE_MESSAGE = 1;
	protected static final int DOWNLOAD_MESSAGE = 2;
	protected static final int UPLOAD_STAT = 3;
	
	public SyncUpdator(Context context) {
		mContext = context;
	}
	
	
	/**
	 * Sends a message to background thread to check if a new version has been updated
	 */
	public void tryToUpdate(String path, String versionElement, String downloadElement,UpdateListener listener, boolean isUserOption, boolean isBackend) {
		// While the looper thread has not created its handler yet, the request is dropped and the
		// listener is never called.
		if(handler != null)
		{
			Message msg = new Message();
			msg.what = UPDATE_MESSAGE;
			msg.obj = new YDUpdateMessage(path,versionElement, downloadElement, listener, isUserOption, isBackend);
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Sends a message to background thread to download the specified source 
	 */
	public void downloadFile(String source, String target, UpdateListener listener) {
		
		// Unlike tryToUpdate, this does not check the handler, so it needs the thread to be
		// running already.
		Message msg = new Message();
		msg.what = DOWNLOAD_MESSAGE;
		msg.obj = new YDDownloadMessage(source,target,listener);
		handler.sendMessage(msg);
	}
	
	
	/**
	 * Prepares the looper of this thread and creates the handler that performs
	 * update checks and downloads. After each request the listener will be notified.
	 */
	public void run() {
		// Must precede creating the Handler, which binds to this thread's looper; Looper.loop()
		// then blocks until quit().
		Looper.prepare();
		handler = new Handler() {
			
			/**
			 * Handles the finished message. If it is related to parsing, we check for new version numbers,
			 * if it is related to downloading we notify the listener that a new version is ready
			 */
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what)
				{
				// Parses the update reply synchronously on this thread, so a queued download waits
				// until the check ends.
				case UPDATE_MESSAGE:
				{
					YDUpdateMessage updateMsg = (YDUpdateMessage)msg.obj;
					UpdateHandler updateHandler = new UpdateHandler(updateMsg.versionElement,
							updateMsg.downloadElement);
					boolean result = updateHandler.parseUpdate(updateMsg.path);
					if(result)
					{
						Log.d(TAG, "checkSuceess will be called");
						updateMsg.listener.checkSuccess(updateHandler.version, updateHandler.downloadSource,
								updateMsg.isUserOption, updateMsg.isBackend);
					}
					else
					{
						Log.d(TAG, "checkFailed will be called");
						updateMsg.listener.checkFailed();
					}
				}
				break;
				case DOWNLOAD_MESSAGE:
				{
					YDDownloadMessage downloadMsg = (YDDownloadMessage)msg.obj;
					boolean result = doDownloadFile(downloadMsg.source,downloadMsg.target);
					if(result)
						downloadMsg.listener.downloadSuccess(downloadMsg.target);
					else
						downloadMsg.listener.downloadFailed();
				}
				break;
				// Handled the same way as UPDATE_MESSAGE and also expects a YDUpdateMessage in
				// msg.obj.
				case UPLOAD_STAT:
				{
					YDUpdateMessage Uploadmessage = (YDUpdateMessage)msg.obj;
					UpdateHandler UploadHandler = new UpdateHandler(Uploadmessage.versionElement,
							Uploadmessage.downloadElement);
					boolean result = UploadHandler.parseUpdate(Uploadmessage.path);
					if(result)
					{
						Log.d(TAG, "checkSuceess will be called");
						Uploadmessage.listener.checkSuccess(UploadHandler.version, UploadHandler.downloadSource,
								Uploadmessage.isUserOption, Uploadmessage.isBackend);
					}
					else
					{
						Log.d(TAG, "checkFailed will be called");
						Uploadmessage.listener.checkFailed();
					}
				}
				break;
				default:
					super.handleMessage(msg);
				}
				
			}
		};
		Looper.loop();
	}

	public void quit()
	{
		// Stops the looper, ending run() and the thread; any messages still queued are not
		// handled.
		this.handler.getLooper().quit();
	}
	
	/**
	 * Copies the stream in 1024-byte chunks into target plus ".tmp" and renames that file to the
	 * target; true only when the rename succeeds, and any exception yields false.
	 */
	public boolean doDownloadFile(String source, String target) {
		boolean result = false;
		try {
			URL url = new URL(source);
			URLConnection urlConn = url.openConnection();

			InputStream inputStream = urlConn.getInputStream();
			
			File targetTempFile = new File(target+".tmp");
			FileOutputStream fos = new FileOutputStream(targetTempFile);
			byte[] buffer = new byte[1024];
			int len = inputStream.read(buffer);
			while(len != -1) {
				fos.write(buffer, 0, len);
				len = inputStream.read(buffer);
			}
			fos.flush();
			fos.close();
			
			File newTarget = new File(target);
			if(targetTempFile.renameTo(newTarget)) {
				targetTempFile.delete();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Every method is called on the updater thread, so implementations that touch UI must switch
	 * threads themselves.
	 */
	public interface UpdateListener
	{
		public void checkSuccess(String newVersion,String source, boolean isUserOption, boolean isBackend);
		public void downloadSuccess(String target);
		public void checkFailed();
		public void downloadFailed();
	}
	
}
