/*
 * Runs a worker thread with its own Looper, so that update checks and file downloads happen off
 * the caller's thread. Callers post requests through tryToUpdate or downloadFile. These wrap the
 * arguments in YDUpdateMessage or YDDownloadMessage and send them to the handler that run()
 * creates, and the results go to the request's UpdateListener on this worker thread. For an update
 * check, UpdateHandler posts to a URL, SAX-parses the XML reply and keeps the text of the elements
 * whose slash-joined path matches the requested element paths. The thread must be started, and
 * run() must have created the handler, before any request is posted.
 */
package com.youdao.translator.common.http.updator;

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

/**
 * Worker thread that checks for updates and downloads files on its own looper.
 */
@SuppressWarnings("deprecation")
public class SyncUpdator extends Thread {

	public static final String TAG = "SyncUpdator";

	protected static final int UPDATE_MESSAGE = 0x01;
	protected static final int DOWNLOAD_MESSAGE = 0x02;
	protected static final int UPLOAD_STAT = 0x3;
	protected Handler handler;
	/**
	 * Static and shared. Each constructed SyncUpdator overwrites it, and every UpdateHandler reads
	 * it to build its APN settings.
	 */
	public static Context mContext;

	public static class YDDownloadMessage {
		public String source;
		public String target;
		public UpdateListener listener;

		public YDDownloadMessage(String source, String target,
				UpdateListener listener) {
			this.source = source;
			this.target = target;
			this.listener = listener;
		}
	}

	public static class YDUpdateMessage {
		/** URL of the update description */
		public String path;
		public String versionElement;
		public String downloadElement;
		public boolean isUserOption;
		public boolean isBackend;

		public UpdateListener listener;

		public YDUpdateMessage(String path, String versionElement,
				String downloadElement, UpdateListener listener,
				boolean isUserOption, boolean isBackend) {
			this.path = path;
			this.versionElement = versionElement;
			this.downloadElement = downloadElement;
			this.listener = listener;
			this.isUserOption = isUserOption;
			this.isBackend = isBackend;
		}
	}

	/** 
	 * Callbacks for update checks and downloads.
	 */
	public interface UpdateListener {
		/** 检测成功 */
		public void checkSuccess(String version, String update, boolean isUserOption, boolean isBackend);

		/** 检测失败 */
		public void checkFailed();

		/** 下载成功 */
		public void downloadSuccess(String filePath);

		/** 下载失败 */
		public void downloadFailed();
	}

	/**
	 * Parses the update XML, picking the version and download source by element path.
	 */
	public static class UpdateHandler extends BaseXmlHandler {
		protected static final String ELEMENT_SEPARATOR = "/";
		/**
		 * Slash-joined names of the currently open elements; inside <update><version> it reads
		 * "update/version".
		 */
		protected StringBuffer path = new StringBuffer();
		public String version;
		public String downloadSource;
		/**
		 * Compared against the full path, so it must be written as a slash path such as
		 * "update/version", not as a bare element name.
		 */
		protected String versionElement;
		protected String downloadElement;

		private HttpClientUtils.HttpApnSetting apnSetting;
		
		public UpdateHandler(String versionElement, String downloadElement) {
			this.versionElement = versionElement;
			this.downloadElement = downloadElement;
			this.apnSetting = new HttpClientUtils.HttpApnSetting(mContext);
		}
		
		/*
		 * Fetches the update description and parses it; returns false on any error.
		 */
		public boolean parseUpdate(String str) {
			InputStream con;
			HttpClient client;
			try {
				client = new DefaultHttpClient();
				apnSetting.setApn(client);
				Log.d(TAG, str);
				HttpPost post = new HttpPost(str);

				HttpResponse response = client.execute(post);
				con = response.getEntity().getContent();

				SAXParserFactory sf = SAXParserFactory.newInstance();
				SAXParser sp = sf.newSAXParser();
				XMLReader reader = sp.getXMLReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				reader.setContentHandler(this);
				reader.parse(new InputSource(con));
			} catch (Exception e) {
				// Any network, HTTP or parse failure yields false. After a failed parse, version
				// and downloadSource may hold values read before the error.
				return false;
			}

			return true;
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Runs before removeLastElement, so path still ends with the element being closed when
			// it is compared.
			if (path.toString().equals(versionElement))
				version = trimBuffer(buffer);
			else if (path.toString().equals(downloadElement))
				downloadSource = trimBuffer(buffer);

			removeLastElement();
			super.endElement(uri, localName, qName);
		}
		
		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
				throws SAXException {
			// Falls back to qName when the parser supplies an empty local name, as a parser that
			// is not namespace-aware does.
			appendElement(name == null || name.length() == 0 ? qName : name);
			super.startElement(uri, name, qName, atts);
		}
		
		protected void appendElement(String element) {
			if (path.length() > 0)
				path.append(ELEMENT_SEPARATOR);
			path.append(element);
		}

		protected void removeLastElement() {
			// Trace: "update/version" has its separator at index 6, so it is cut to "update";
			// "update" has no separator, so it is cleared.
			int index = path.lastIndexOf(ELEMENT_SEPARATOR);
			if (index == -1)
				path.setLength(0);
			else
				path.setLength(index);
		}

	}

	public void tryToUpdate(String path, String versionElement,
			String downloadElement, UpdateListener listener,
			boolean isUserOption, boolean isBackend) {
		// A request made before run() has created the handler is dropped silently, and its
		// listener is never called.
		if (handler == null)
			return;
		Message msg = new Message();
		msg.what = UPDATE_MESSAGE;
		msg.obj = new YDUpdateMessage(path, versionElement, downloadElement,
				listener, isUserOption, isBackend);
		handler.sendMessage(msg);
	}

	public void downloadFile(String source, String target,
			UpdateListener listener) {
		// Unlike tryToUpdate, this needs the handler to exist already.
		Message msg = new Message();
		msg.what = DOWNLOAD_MESSAGE;
		msg.obj = new YDDownloadMessage(source, target, listener);
		handler.sendMessage(msg);
	}

	public SyncUpdator(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		// prepare() must come first so that the Handler created next binds to this thread's
		// Looper; loop() then blocks until quit().
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_MESSAGE:
					YDUpdateMessage message = (YDUpdateMessage) msg.obj;
					UpdateHandler uh = new UpdateHandler(
							message.versionElement, message.downloadElement);
					if (uh.parseUpdate(message.path)) {
						Log.d(TAG, "checkSuceess will be called");
						// The listener callbacks run on this worker thread, so a listener that
						// touches the UI must switch threads itself.
						message.listener.checkSuccess(uh.version,
								uh.downloadSource, message.isUserOption,
								message.isBackend);
					} else {
						Log.d(TAG, "checkFailed will be called");
						message.listener.checkFailed();
					}
					break;
				case DOWNLOAD_MESSAGE:
					YDDownloadMessage dl = (YDDownloadMessage) msg.obj;
					if (doDownloadFile(dl.source, dl.target))
						dl.listener.downloadSuccess(dl.target);
					else
						dl.listener.downloadFailed();
					break;
				// Handled exactly like UPDATE_MESSAGE. tryToUpdate and downloadFile never send
				// this code.
				case UPLOAD_STAT:
					YDUpdateMessage Uploadmessage = (YDUpdateMessage) msg.obj;
					UpdateHandler UploadHandler = new UpdateHandler(
							Uploadmessage.versionElement, Uploadmessage.downloadElement);
					if (UploadHandler.parseUpdate(Uploadmessage.path)) {
						Log.d(TAG, "checkSuceess will be called");
						Uploadmessage.listener.checkSuccess(UploadHandler.version,
								UploadHandler.downloadSource, Uploadmessage.isUserOption,
								Uploadmessage.isBackend);
					} else {
						Log.d(TAG, "checkFailed will be called");
						Uploadmessage.listener.checkFailed();
					}
					break;

				default:
					super.handleMessage(msg);
				}
			}
		};
		Looper.loop();
	}

	public void quit() {
		// Ends Looper.loop() so that run() returns; messages still queued are discarded.
		handler.getLooper().quit();
	}

	/**
	 * Downloads source into filePath through a temporary ".tmp" file.
	 * 
	 * @param source
	 *            URL to download
	 * @param filePath
	 * @return true if the file was stored
	 **/
	public boolean doDownloadFile(String source, String filePath) {
		boolean result = false;
		try {
			URL url = new URL(source);
			URLConnection conn = url.openConnection();
			InputStream is;
			is = conn.getInputStream();
			// Data is written to filePath plus ".tmp" (for example "a.zip.tmp"), so filePath
			// appears only once the whole stream has been copied.
			File tempFile = new File(filePath + ".tmp");
			FileOutputStream os = new FileOutputStream(tempFile);
			byte[] buf = new byte[1024];
			int offset = is.read(buf);

			while (offset != -1) {
				os.write(buf, 0, offset);
				offset = is.read(buf);
			}
			os.flush();
			os.close();
			// If the rename fails, result stays false and the .tmp file is left in place. After a
			// successful rename, the delete targets a path that no longer exists.
			if (tempFile.renameTo(new File(filePath))) {
				tempFile.delete();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
