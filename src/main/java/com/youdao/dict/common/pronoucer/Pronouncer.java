/*
 * Plays pronunciation audio for words and sentences: the public async methods post messages to one
 * worker thread, which downloads an MP3 into the cache directory, plays it with a single shared
 * MediaPlayer, and streams straight from the URL if the download or local playback throws.
 * Download-start and error notices are posted back to a main-looper handler and delivered to the
 * registered listener, or to a default one that shows toasts. Word requests carry an accent mark
 * suffix that selects the sound URL. An optional recency list tracks cached files; with caching
 * off, every download overwrites one temp file. A separate static entry point runs text-to-speech
 * through AudioPlayer with a five-second timeout.
 */
package com.youdao.dict.common.pronoucer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.youdao.dict.DictApplication;
import com.youdao.dict.DictSetting;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.offline.OfflineDictManager;
import com.youdao.ocr.utils.Util;
import com.youdao.translator.R;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.common.utils.HttpClientUtils;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.SDCardUtils;
import com.youdao.translator.config.Config;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.env.Env;
import com.youdao.translator.listeners.OnLoadingViewListener;
import com.youdao.translator.statistics.Stats;
import com.youdao.translator.utils.Toaster;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Pronouncer {

	// declare
	private final static String FILE_TOKEN = ".ydp.mp3";

	/**
	 * The voice types select a branch in pronounceWord, while PRONOUNCE_MESSAGE is a worker
	 * message code; both equal 1, but they belong to different switches.
	 */
	public static final int PRONOUNCE_MESSAGE = 1, TTS_VOICE = 0, UK_VOICE = 1, US_A_VOICE = 2, US_B_VOICE = 3,
			INVALID_VOICE = -100;
	/**
	 * START_DOWNLOAD_MESSAGE and PRONOUNCE_ERROR_MESSAGE go to the main-looper handler; the other
	 * codes go to the worker.
	 */
	private final static int START_DOWNLOAD_MESSAGE = 2, PRONOUNCE_SENTENSE = 5, PRONOUNCE_ERROR_MESSAGE = 4,
			PRONOUNCE_FILE = 6, START_PRONOUNCE_OFFLINE_DICT_MESSAGE = 7;

	/**
	 * Worker codes for accent-specific words; downloadPronounceFile also sends them as arg1 of the
	 * start message, so the default listener picks a UK or US loading string.
	 */
	public final static int PRONOUNCE_UK_MESSAGE = 8, PRONOUNCE_US_A_MESSAGE = 9, PRONOUNCE_US_B_MESSAGE = 10;

	/**
	 * Static, but every constructor reassigns it, so downloads in all instances use the setting of
	 * the most recently built Pronouncer.
	 */
	private static HttpClientUtils.HttpApnSetting apnSetting;

	/**
	 * With caching off, every download writes to the TEMP_FILE name; the marks are appended to a
	 * word on the worker thread and stripped again by getVoiceUrl.
	 */
	private final static String TEMP_FILE = "IamAtempFile", UK_MARK = ":uk", US_A_MARK = ":us_a", US_B_MARK = ":us_b";

	private final static int PREPARE_PRONOUNCE_FILE = 11;

	private final static int PRONOUNCE_ASSET_FILE = 12;

	public interface OnSentenceReadyCallback {

		/**
		 * 文件下载返回
		 * 
		 * @param filePath
		 * @param success
		 */
		public void onSentenceReady(String filePath, boolean success);
	}

	private static Pronouncer instance = null;

	/**
	 * Built on first call with caching off and capacity 0, so the shared instance always plays
	 * from the single temp file.
	 */
	public static Pronouncer getInstance() {
		if (instance == null) {
			instance = new Pronouncer(false, 0, DictSetting.PRONOUNCE_DEFAULT_DIR);
		}
		return instance;
	}

	// life cycle
	private String TAG = "Pronouncer";
	private File cacheDirectory;

	private int cacheMaxNumber;
	/**
	 * isGettingSoundViaUrl is true while a streamed fallback runs; together with lastPronouceQuery
	 * it turns a repeat of the same query into a no-op until that playback completes.
	 */
	private boolean needCache, isGettingSoundViaUrl;// check if there are the
													// same url
	private String lastPronouceQuery, lastWord = null;
	private WordPronouncerImplement implement;
	/**
	 * Cache keys, most recent first; created only when needCache is set, so every access is
	 * guarded by that flag.
	 */
	private LinkedList<String> cacheWords;
	/**
	 * Main-looper handler; the worker posts here so that listener callbacks run on the main
	 * thread.
	 */
	private Handler handler;
	private WordPronouncerListener listener;

	/**
	 * One MediaPlayer for all playback, created lazily and released and nulled by cancel;
	 * doPronounceWord, doPronounceSentence and doPrepareSentente call cancel first, so they start
	 * with a fresh player.
	 */
	private MediaPlayer player = null;

	/**
	 * Scale in MediaPlayer's 0 to 1 range, applied either to the player or, when
	 * Config.needAdjustSystemVolume is set, to the music stream; it starts at 1.
	 */
	private float volume;
	/**
	 * Set only by the asset overload of asyncPronounceFile; nothing here resets it, so once set it
	 * replaces the default completion handler for later file and word playback too, but not for
	 * URL streaming.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = null;

	/**
	 * Stream maximum, read once in the constructor; currentAudioVolume holds the original stream
	 * level saved before the first change, with -1 meaning nothing is saved.
	 */
	private int maxAudioVolume = 0;
	private int currentAudioVolume = -1;
	private AudioManager am;

	/**
	 * cacheDirectory is relative and is appended to DictSetting.rootDir(); creating
	 * WordPronouncerImplement starts a worker thread for each instance.
	 */
	public Pronouncer(boolean needCache, int cacheMaxNumber, String cacheDirectory) {
		this.needCache = needCache;
		this.cacheMaxNumber = cacheMaxNumber;
		this.isGettingSoundViaUrl = false;
		apnSetting = new HttpClientUtils.HttpApnSetting(Env.context());
		player = null;
		this.cacheDirectory = new File(DictSetting.rootDir() + cacheDirectory);
		volume = 1f;
		initializeCache();
		implement = new WordPronouncerImplement();
		handler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// Only the start and error codes are handled; any other message is ignored.
				if (listener == null) {
					switch (msg.what) {
					case START_DOWNLOAD_MESSAGE:
						defaultListener.onDownloadFileStart(msg.arg1);
						break;
					case PRONOUNCE_ERROR_MESSAGE:
						defaultListener.onPronounceError((Exception) msg.obj);
						break;
					default:
						break;
					}
				} else {
					switch (msg.what) {
					case START_DOWNLOAD_MESSAGE:
						listener.onDownloadFileStart(msg.arg1);
						break;
					case PRONOUNCE_ERROR_MESSAGE:
						listener.onPronounceError((Exception) msg.obj);
						break;
					default:
						break;
					}
				}
			}

		};

		// 设置系统音量
		am = (AudioManager) DictApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		maxAudioVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Falls back to the default listener, so callers always get a target.
	 */
	public WordPronouncerListener getListener() {
		return listener == null ? defaultListener : listener;
	}

	public void setListener(WordPronouncerListener listener) {
		this.listener = listener;
	}

	/**
	 * Applies at once to any current player and, through setSystemVolume, to the music stream;
	 * later plays read the field.
	 */
	public void setVolume(float volume) {
		this.volume = volume;
		if (player != null)
			player.setVolume(volume, volume);

		// 设置系统音量
		setSystemVolume();
	}

	public void asyncPronounceWord(String word) {

		if (word != null) {
			String word1 = word.toLowerCase();
			int type = -1;
			// Example: "Hello&type=1" becomes the word "hello" with type 1, which selects UK
			// playback.
			int index = word1.indexOf("&type=");
			if (index != -1) {
				// Only the last character is parsed, so "&type=12" yields 2, and a non-digit there
				// throws NumberFormatException on the caller's thread.
				type = Integer.parseInt(word1.substring(word1.length() - 1));
				word1 = word1.substring(0, index);
			}
			// Lowercasing happens only here, so words from this path reach the cache keys and URLs
			// in lower case.
			pronounceWord(word1, type);
		}

	}

	public void asyncPronounceWordForPlayer(String word, String phoneticType) {
		YDLocalDictEntity.getUKtype(phoneticType);
		YDLocalDictEntity.getUStype(phoneticType);
		// Only the TTS type drives playback; in pronounceWord any value other than 1 to 3 plays
		// the plain speech URL.
		int TTS_type = YDLocalDictEntity.getTTStype(phoneticType);

		pronounceWord(word, TTS_type);
	}

	public void asyncPronounceSentence(String id) {
		// The id is a full URL: the download posts to id plus the common info, and the fallback
		// streams id as it is.
		this.implement.pronounceSentence(id);
	}

	public void asyncPronounceFile(String path) {
		this.implement.pronounceFile(path);
	}

	public void asyncPronounceFile(AssetFileDescriptor file, MediaPlayer.OnCompletionListener completion) {
		// The listener stays in place after this call and also governs later playback.
		onCompletionListener = completion;
		this.implement.pronounceFile(file);
	}

	public void asyncPrepareSentence(String id, OnSentenceReadyCallback callback) {
		// The callback runs on the worker thread, with the file path and true, or with null and
		// false.
		implement.prepareSentence(id, callback);
	}

	/**
	 * Used whenever no listener is set.
	 */
	WordPronouncerListener defaultListener = new WordPronouncerListener() {

		@Override
		public void onDownloadFileStart(int type) {
			// The generic string covers arg1 1 from plain words and arg1 0 from sentence
			// downloads; only 8, 9 and 10 pick an accent string.
			int resID = com.youdao.translator.R.string.loading_speech;

			switch (type) {
			case PRONOUNCE_UK_MESSAGE:
				resID = com.youdao.translator.R.string.loading_speech_UK;
				break;
			case PRONOUNCE_US_A_MESSAGE:
			case PRONOUNCE_US_B_MESSAGE:
				resID = com.youdao.translator.R.string.loading_speech_US;
				break;
			default:
				break;
			}

			// Any exception thrown while showing the toast is caught and ignored.
			try {
				if (showToast)
					Toast.makeText(DictApplication.getInstance(), resID, android.widget.Toast.LENGTH_SHORT).show();
			} catch (Exception e) {

			}
		}

		@Override
		public void onPronounceError(Exception ex) {
			// FileNotFoundException is a subclass of IOException, so it must be tested first;
			// NetworkUnvailableException is an HttpException rather than an IOException, and its
			// toast ignores showToast.
			if (ex instanceof FileNotFoundException) {
				if (showToast)
					Toast.makeText(DictApplication.getInstance(), R.string.can_not_store_speech_file,
							Toast.LENGTH_SHORT).show();
			} else if (ex instanceof IOException) {
				if (showToast)
					Toast.makeText(DictApplication.getInstance(), R.string.load_speech_failed, Toast.LENGTH_SHORT).show();
			} else if (ex instanceof NetworkUnvailableException) {
				Toast.makeText(DictApplication.getInstance(), R.string.load_speech_failed_no_network, Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		public void onPronounceOfflineDictFile(int errorcode) {

		}

	};
	/**
	 * False by default, so the default listener stays silent for download starts and I/O errors
	 * until setShowToast(true).
	 */
	private boolean showToast = false;

	/**
	 * An inner class, so it needs a Pronouncer instance; doPronounceWord posts it as the message
	 * object and does not throw it.
	 */
	public class NetworkUnvailableException extends HttpException {

		public NetworkUnvailableException() {
			super("网络无法连接");
		}

	}

	/**
	 * Scans the directory so that files from earlier runs count as cached, e.g. "hello.ydp.mp3"
	 * gives the key "hello"; listFiles has no defined order, so the initial recency order is
	 * arbitrary.
	 */
	public void initializeCache() {
		try {
			this.cacheDirectory.mkdirs();
		} catch (SecurityException securitError) {
			// can't create directory
			return;
		}
		if (this.needCache) {
			cacheWords = new LinkedList<String>();
			File cacheDirectory = this.cacheDirectory;
			if (cacheDirectory.exists()) {
				File[] files = cacheDirectory.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					String fileName = file.getName();
					if (file.exists() && fileName.endsWith(FILE_TOKEN)) {
						cacheWords.add(fileName.substring(0,
								fileName.length() - FILE_TOKEN.length()));
					}
				}
			}
		}
	}

	public void resumeSystemVolume() {

		// Restores the level saved by setSystemVolume and clears the saved value, so the next
		// setSystemVolume saves afresh; without a saved value this does nothing.
		if (currentAudioVolume != -1 && Config.needAdjustSystemVolume) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, currentAudioVolume, 0);
			currentAudioVolume = -1;
		}

	}

	// private
	private String getFileName(String word) {
		// Caching off gives <cacheDir>/IamAtempFile.ydp.mp3 for every key; caching on gives, e.g.,
		// <cacheDir>/hello:uk.ydp.mp3, so the accent mark is part of the file name.
		StringBuffer buffer = new StringBuffer();
		buffer.append(cacheDirectory.getAbsolutePath()).append("/");
		if (needCache == false) {
			buffer.append(TEMP_FILE);
		} else {
			buffer.append(word);
		}
		buffer.append(FILE_TOKEN);
		return buffer.toString();
	}

	private boolean inCache(String word) {
		// The short circuit keeps cacheWords, which is null when caching is off, untouched.
		return this.needCache && this.cacheWords.contains(word);
	}

	private void updateCache(String word) {
		if (!this.needCache) {
			return;
		}
		// A known key moves to the front; at capacity a new key evicts the tail and its file, e.g.
		// capacity 3, [c,b,a] plus d deletes a's file and gives [d,c,b]. If the delete throws
		// SecurityException the tail stays and the list grows past capacity.
		int position = this.cacheWords.indexOf(word);
		if (position >= 0) {
			this.cacheWords.remove(position);
		} else {
			if (this.cacheWords.size() >= this.cacheMaxNumber) {
				// remove last file
				File oldFile = new File(this
						.getFileName(this.cacheWords.getLast()));
				try {
					oldFile.delete();
					this.cacheWords.removeLast();
				} catch (SecurityException securitError) {
					// Fine, can't delete the old file
				}
			}
		}
		this.cacheWords.add(0, word);
	}

	private void pronounceWord(String word, int type) {
		// Each branch also records which accent was queried; the default branch covers TTS_VOICE,
		// -1 and any unknown type.
		switch (type) {
		// UK
		case UK_VOICE:
			this.implement.pronounceWordUK(word);
			Stats.doEventStatistics("voice", "voice_query", "uk");
			break;
		// US A
		case US_A_VOICE:
			this.implement.pronounceWordUS_A(word);
			Stats.doEventStatistics("voice", "voice_query", "us");
			break;
		// US_B
		case US_B_VOICE:
			this.implement.pronounceWordUS_B(word);
			Stats.doEventStatistics("voice", "voice_query", "us");
			break;
		default:
			Stats.doEventStatistics("voice", "voice_query", "tts");
			this.implement.pronounceWord(word);
			break;
		}
	}

	private String getVoiceUrl(String word) {
		String url;
		// Example: "hello:uk" becomes SOUND_UK + "hello" + common info, and an unmarked word
		// becomes SPEACH_URL + word; the word is not URL-encoded here.
		if (word.endsWith(UK_MARK)) {
			url = DictSetting.SOUND_UK
					+ word.substring(0, word.length() - UK_MARK.length());
		} else if (word.endsWith(US_A_MARK)) {
			url = DictSetting.SOUND_US_A
					+ word.substring(0, word.length() - US_A_MARK.length());
		} else if (word.endsWith(US_B_MARK)) {
			url = DictSetting.SOUND_US_B
					+ word.substring(0, word.length() - US_B_MARK.length());
		} else {
			url = DictSetting.SPEACH_URL + word;
		}

		return url + Env.agent().getCommonInfo();

	}

	private void doPronounceWord(String word, int msgType) {

		long time = System.currentTimeMillis();

		try {
			// Proceeds unless a streamed fallback for this same query is still running.
			if (!this.isGettingSoundViaUrl
					|| !this.isTheSameQuery(word)) {
				this.lastPronouceQuery = word;
				// Stops and releases any current audio before the new request plays.
				this.cancel();
				if (!inCache(word)) {
					// The network is checked only for uncached words; when it is missing, the
					// error is posted and the method returns with no fallback and no timing stat.
					if (!Util.isNetworkAvailable(DictApplication.getInstance()
							.getApplicationContext())) {
						Message mssage = new Message();
						mssage.what = PRONOUNCE_ERROR_MESSAGE;
						mssage.obj = new NetworkUnvailableException();
						handler.sendMessage(mssage);
						return;
					}

					this.downloadPronounceFile(word, msgType);
				}
				// The key is recorded before playback, so it stays listed even if speechWord then
				// throws and the fallback streams.
				this.updateCache(word);
				this.speechWord(word);
				time = System.currentTimeMillis() - time;
				Stats.doTimingStatistics("webvoice_query", time, word,
						"success", null);
			}
		} catch (Exception e) {
			// try speech using url
			try {
				// Any exception from the download, the cache or local playback leads here; the
				// flag is set first so that repeats of the same word are ignored while the URL
				// streams.
				this.isGettingSoundViaUrl = true;
				String url = getVoiceUrl(word);

				this.speechWordViaUrl(url);

				time = System.currentTimeMillis() - time;
				Stats.doTimingStatistics("webvoice_query", time, word,
						"via url", null);
			} catch (Exception innerException) {
				// Clearing the flag allows a retry of the same word; the inner exception is the
				// one reported.
				isGettingSoundViaUrl = false;
				Message mssage = new Message();
				mssage.what = PRONOUNCE_ERROR_MESSAGE;
				mssage.obj = innerException;
				handler.sendMessage(mssage);
				time = System.currentTimeMillis() - time;
				Stats.doTimingStatistics("webvoice_query", time, word, "error",
						innerException.getLocalizedMessage());
			}
		}

	}

	/**
	 * Unlike words, sentences get no network check and no stats; the fallback streams the id
	 * without common info, and a fallback failure reports the first exception e.
	 */
	private void doPronounceSentence(String id) {
		try {
			if (!this.isGettingSoundViaUrl
					|| !this.isTheSameQuery(id)) {
				this.lastPronouceQuery = id;
				this.cancel();
				if (!inCache(id)) {
					this.downloadSentenFile(id, true);
				}
				this.updateCache(id);
				this.speechWord(id);
			}
		} catch (Exception e) {
			// try speech using url
			try {
				this.isGettingSoundViaUrl = true;
				this.speechWordViaUrl(id);
			} catch (Exception innerException) {
				isGettingSoundViaUrl = false;
				Message mssage = new Message();
				mssage.what = PRONOUNCE_ERROR_MESSAGE;
				mssage.obj = e;
				handler.sendMessage(mssage);
			}
		}
	}

	/**
	 * Ignores isGettingSoundViaUrl, stops current playback and downloads without a start message;
	 * the callback receives getFileName(id) for the original id.
	 */
	private void doPrepareSentente(String id, OnSentenceReadyCallback callback) {
		try {
			this.lastPronouceQuery = id;
			this.cancel();
			if (!this.inCache(id)) {
				try {
					this.downloadSentenFile(id, false);
				} catch (Exception exception) {
					// Only spaces are encoded on retry; if the retry also throws, the outer catch
					// reports failure.
					this.downloadSentenFile(id.replaceAll(" ", "%20"), false);
				}
			}
			this.updateCache(id);

			if (callback != null) {
				callback.onSentenceReady(getFileName(id), true);
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onSentenceReady(null, false);
			}
		}
	}

	private boolean isTheSameQuery(String query) {
		// A null query counts as a repeat.
		if (query == null) {
			return true;
		}
		return query.equals(this.lastPronouceQuery);
	}

	/**
	 * Public and callable from any thread; nulling the field makes the next playback build a new
	 * player.
	 */
	public void cancel() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	private void downloadPronounceFile(String word, int msgType)
			throws IOException {

		// With caching off, the temp file still holds this word as long as no other download has
		// finished since, because every finished download updates lastWord.
		if (this.lastWord != null && this.lastWord.equals(word)) {
			return;
		}
		// Cleared before downloading, so a failed or partial download cannot pass for a finished
		// one.
		this.lastWord = null;

		Message message = handler.obtainMessage();
		message.what = START_DOWNLOAD_MESSAGE;
		// arg1 tells the listener which accent is loading.
		message.arg1 = msgType;
		handler.sendMessage(message);

		// download
		// 由于发音资源存储在不同的路径，所以采取加标签的方式，判断word参数中的英，美，中式发音
		String url = getVoiceUrl(word);

		// A new client per request, with the APN setting applied before execution.
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);
		this.apnSetting.setApn(client);

		HttpResponse response = client.execute(request);
		InputStream input = response.getEntity().getContent();
		OutputStream output = new FileOutputStream(this.getFileName(word));

		// The response body is copied in 1024-byte chunks until read returns -1.
		byte data[] = new byte[1024];
		int count = input.read(data);
		while (count >= 0) {

			// writing data to file
			output.write(data, 0, count);

			// reading from inputstream
			count = input.read(data);
		}

		input.close();
		output.flush();
		output.close();

		this.lastWord = word;

	}

	/**
	 * Shares lastWord with word downloads, so one skip check covers both; hasHandler decides
	 * whether a start message goes out, with arg1 0, which the default listener treats as generic.
	 */
	private void downloadSentenFile(String id, boolean hasHandler)
			throws IOException {
		if (this.lastWord != null && this.lastWord.equals(id)) {
			return;
		}
		this.lastWord = null;
		if (hasHandler) {
			handler.sendEmptyMessage(START_DOWNLOAD_MESSAGE);
		}
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(id + Env.agent().getCommonInfo());
		this.apnSetting.setApn(client);
		HttpResponse response = client.execute(request);
		InputStream input = response.getEntity().getContent();
		OutputStream output = new FileOutputStream(this.getFileName(id));

		byte data[] = new byte[1024];
		int count = input.read(data);
		while (count >= 0) {

			// writing data to file
			output.write(data, 0, count);

			// reading from inputstream
			count = input.read(data);
		}

		input.close();
		output.flush();
		output.close();

		this.lastWord = id;
	}

	private void speechWord(String word) throws IOException {
		if (this.player == null) {
			this.player = new MediaPlayer();
		}
		// When the system stream carries the loudness, the player stays at full scale so the
		// volume is not applied twice.
		if (Config.needAdjustSystemVolume) {
			player.setVolume(1, 1);
		} else {
			player.setVolume(this.volume, this.volume);
		}

		// Resets the player on a playback error; returning false lets MediaPlayer call the
		// completion handler, which clears the flag and releases the player.
		this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				player.reset();
				return false;
			}
		});

		if (this.onCompletionListener != null) {
			this.player.setOnCompletionListener(this.onCompletionListener);
		} else {
			this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					isGettingSoundViaUrl = false;
					cancel();
				}
			});
		}
		this.player.setDataSource(this.getFileName(word));
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// prepare is synchronous, so a bad or partial file throws here, which sends
		// doPronounceWord to the URL fallback.
		this.player.prepare();
		this.player.start();
	}

	/**
	 * fileInfo is either a path String or an AssetFileDescriptor. For an asset, only its offset
	 * and length inside the descriptor are played. An error releases the player and is posted to
	 * the listener.
	 */
	private void speechwordFromLocalFile(Object fileInfo) {
		if (this.player == null) {
			this.player = new MediaPlayer();
		}
		try {
			if (Config.needAdjustSystemVolume) {
				player.setVolume(1, 1);
			} else {
				player.setVolume(this.volume, this.volume);
			}

			// PRONOUNCE_FILE passes a String and PRONOUNCE_ASSET_FILE the descriptor; any other
			// type throws ClassCastException, which the catch below handles.
			if (fileInfo instanceof String) {
				this.player.setDataSource((String) fileInfo);
			} else {
				AssetFileDescriptor afdDescripter = (AssetFileDescriptor) fileInfo;
				this.player.setDataSource(afdDescripter.getFileDescriptor(), afdDescripter
						.getStartOffset(), afdDescripter.getLength());
			}

			this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.player.prepare();
			this.player.start();
			// The listeners are attached after start, unlike in speechWord.
			this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					player.reset();
					return false;
				}
			});
			if (this.onCompletionListener != null) {
				this.player.setOnCompletionListener(this.onCompletionListener);
			} else {
				this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						isGettingSoundViaUrl = false;
						cancel();
					}
				});
			}
		} catch (Exception e) {
			cancel();
			Message mssage = new Message();
			mssage.what = PRONOUNCE_ERROR_MESSAGE;
			mssage.obj = e;
			handler.sendMessage(mssage);
		}
	}

	/**
	 * Always uses the volume field, even when system adjustment is on, and always the default
	 * completion handler; prepare blocks the worker thread while the stream buffers.
	 */
	private void speechWordViaUrl(String url)
			throws IllegalArgumentException, IllegalStateException, IOException {
		if (this.player == null) {
			this.player = new MediaPlayer();
		}
		this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				isGettingSoundViaUrl = false;
				cancel();
			}
		});

		this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				player.reset();
				return false;
			}
		});

		this.player.setVolume(this.volume, this.volume);

		this.player.setDataSource(url);
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		this.player.prepare();
		this.player.start();

	}

	/**
	 * 设置系统音量的大小
	 */
	private void setSystemVolume() {
		if (Config.needAdjustSystemVolume) {
			// The original level is saved only once, so repeated volume changes still restore the
			// user's first level.
			if (currentAudioVolume == -1) {
				currentAudioVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			// Truncates, e.g. volume 0.5 with maximum 15 gives level 7.
			int localSetting = (int) (volume * maxAudioVolume);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, localSetting, 0);
		}

	}

	public void setShowToast(boolean showToast) {
		this.showToast = showToast;

	}

	/**
	 * word and voiceType must be set before results arrive; on success only UK and US_A report a
	 * string resource id, and on failure the word is pronounced online with the same type.
	 */
	private class OfflinePronounceEventHandler implements
			OfflineDictManager.BigDictEventHandler {

		public String word;
		public int voiceType;

		public OfflinePronounceEventHandler() {
		}

		public void getQueryResult(String result, int id) {
			// The result is compared with == against string literals, so only that very string
			// instance matches.
			if (result == "pronounce_success") {
				int resID;

				switch (voiceType) {
				case Pronouncer.UK_VOICE:
					resID = com.youdao.translator.R.string.loading_local_speech_uk;
					getListener().onPronounceOfflineDictFile(resID);
					break;
				case Pronouncer.US_A_VOICE:
					resID = com.youdao.translator.R.string.loading_local_speech_us;
					getListener().onPronounceOfflineDictFile(resID);
					break;
				default:
					break;
				}
			} else if (result == "pronounce_failed") {
				pronounceWord(word, voiceType);
			}
		}

		public void beforeQuery(int id) {

		}

		public void endQuery(int id) {

		}

		public void endLoadDict(int id, String filePath) {

		}

		public void beforeLoadDict(int id) {

		}

		public void endDeleteDict(int id, String filename) {

		}
	}

	/**
	 * Owns a HandlerThread whose looper handles one message at a time, in order, so downloads and
	 * playback for all requests are serialised.
	 */
	private class WordPronouncerImplement {

		private Handler handler;

		// constructor
		public WordPronouncerImplement() {
			HandlerThread pwt = new HandlerThread("PronouncerWorkerThread");
			pwt.start();
			this.handler = new Handler(pwt.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == PRONOUNCE_MESSAGE) {

						// msg.what, which is 1 here, travels on as the msgType of the start
						// message.
						doPronounceWord(msg.obj.toString(), msg.what);

					} else if (msg.what == PRONOUNCE_SENTENSE) {

						doPronounceSentence(msg.obj.toString());

					} else if (msg.what == PRONOUNCE_FILE) {
						speechwordFromLocalFile(msg.obj.toString());
					} else if (msg.what == PRONOUNCE_ASSET_FILE) {
						speechwordFromLocalFile(msg.obj);
					} else if (msg.what == PRONOUNCE_UK_MESSAGE) {
						// Marks are appended only here; getFileName and getVoiceUrl depend on
						// them.
						doPronounceWord(msg.obj.toString() + UK_MARK, msg.what);
					} else if (msg.what == PRONOUNCE_US_A_MESSAGE) {
						doPronounceWord(msg.obj.toString() + US_A_MARK, msg.what);
					} else if (msg.what == PRONOUNCE_US_B_MESSAGE) {
						doPronounceWord(msg.obj.toString() + US_B_MARK, msg.what);
					} else if (msg.what == PREPARE_PRONOUNCE_FILE) {
						// The array layout is [id, callback], as built by prepareSentence.
						Object[] list = (Object[]) msg.obj;
						String id = list[0].toString();
						OnSentenceReadyCallback callback = (OnSentenceReadyCallback) list[1];
						doPrepareSentente(id, callback);
					} else {
						super.handleMessage(msg);
					}
				}
			};
		}

		/**
		 * Each of these methods only posts a message and returns at once; the work runs on the
		 * worker thread.
		 */
		public void pronounceWord(String word) {
			Message message = new Message();
			message.obj = word;
			message.what = PRONOUNCE_MESSAGE;
			this.handler.sendMessage(message);
		}

		public void pronounceWordUK(String word) {
			Message message = new Message();
			message.obj = word;
			message.what = PRONOUNCE_UK_MESSAGE;
			this.handler.sendMessage(message);

		}

		public void pronounceWordUS_A(String word) {
			Message message = new Message();
			message.obj = word;
			message.what = PRONOUNCE_US_A_MESSAGE;
			this.handler.sendMessage(message);

		}

		public void pronounceWordUS_B(String word) {
			Message message = new Message();
			message.obj = word;
			message.what = PRONOUNCE_US_B_MESSAGE;
			this.handler.sendMessage(message);

		}

		public void pronounceSentence(String id) {
			Message message = new Message();
			message.obj = id;
			message.what = PRONOUNCE_SENTENSE;
			this.handler.sendMessage(message);
		}

		public void pronounceFile(String path) {
			Message message = new Message();
			message.obj = path;
			message.what = PRONOUNCE_FILE;
			this.handler.sendMessage(message);
		}

		public void pronounceFile(AssetFileDescriptor path) {
			Message message = new Message();
			message.obj = path;
			message.what = PRONOUNCE_ASSET_FILE;
			this.handler.sendMessage(message);
		}

		public void prepareSentence(String id, OnSentenceReadyCallback callback) {
			Message message = new Message();
			Object[] list = new Object[] { id, callback };
			message.obj = list;
			message.what = PREPARE_PRONOUNCE_FILE;
			this.handler.sendMessage(message);
		}
	}

	/**
	 * onDownloadFileStart and onPronounceError arrive on the main thread through the main handler;
	 * onPronounceOfflineDictFile runs on whichever thread calls OfflinePronounceEventHandler.
	 */
	public interface WordPronouncerListener {
		/**
		 * 开始下载发音资源
		 */
		public void onDownloadFileStart(int msgType);

		/**
		 * 发音出错
		 */
		public void onPronounceError(Exception exception);

		/**
		 * 离线发音中
		 */
		public void onPronounceOfflineDictFile(int error);
	}

	/**
	 * Checks in order for empty text, SD card, network (skipped when auto is true) and a supported
	 * language, and shows a toast and returns on the first failure; only then does it show the
	 * loading view and start a thread.
	 */
	public static void callTTS(Context context, boolean isOrign, final String text, boolean auto, final OnLoadingViewListener loadingViewListener) {
		final AudioPlayer player = AudioPlayer.getInstance();
		if (text == null || text.trim().length() == 0) {
			Toaster.toast(context, "文本为空！");
			return;
		}

		if (!SDCardUtils.isSDCardExist()) {
			Toaster.toast(context, "请确认SD存在");
			return;
		}

		if (!auto) {
			if (!NetworkUtils.checkNetwork(context)) {
				Toaster.toast(context, "无网络连接");
				return;
			}
		}

		String lang;
		// isOrign selects the source-language TTS type; otherwise the target language is used.
		if (isOrign) {
			lang = LanguageSelectData.getInstance().getCurTTSOrignLangType();
		} else {
			lang = LanguageSelectData.getInstance().getCurTTSTransToLangType();
		}
		if (TextUtils.isEmpty(lang)) {
			Toaster.toast(context, "目前不支持该语言");
			return;
		}
		// select voiceName or language
		final String language = lang;
		loadingViewListener.showLoadingDialog();
		new Thread(new Runnable() {
			boolean isFinished = false;

			@Override
			public void run() {
				// After 5000 ms the main thread dismisses the loading view, toasts and cancels the
				// player if play has not yet returned.
				new android.os.Handler(context.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinished) {
							loadingViewListener.dismissLoadingDialog();
							Toaster.toast(context, "网络延时");
							player.cancel();
						}
					}
				}, 5000);
				// play runs on this background thread, and isFinished is set only after it
				// returns.
				player.play(text, language);
				isFinished = true;
				// Dismissal is posted back to the main thread because the listener drives UI.
				new android.os.Handler(context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						loadingViewListener.dismissLoadingDialog();
					}
				});
			}
		}).start();
	}

}
