/*
 * Runs offline dictionary requests on a dedicated looper thread and returns each outcome to the
 * main looper. The public async methods all go through
 * DictBigDictQueryServer.CreateAndSendMessage. It calls the caller's before-hook, wraps the
 * arguments in a QueryMessage tagged with a token, and either sends it to the worker's handler or
 * holds it until the worker's looper is ready. The worker answers each known token with a
 * ResultMessage sent to mainHandler, which calls the matching end callback on the
 * BigDictEventHandler carried through both messages. Callers and the worker thread share the flags
 * isDictLoaded and isThreadBegin.
 */
package com.youdao.dict.queryserver.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.OfflineQueryServer;

import java.util.ArrayList;

import org.json.JSONObject;

public class OfflineDictManager implements OfflineQueryServer{

	private static final String TAG = "DictManager";

	// //////////////////////////////事件处理//////////////////////////////////////////////////
	public static final int OFFLINE_DICT_DELETE_TOKEN = 2;
	/**
	 * These three tokens travel as Message.what in both directions, so the worker's reply and the
	 * main-thread dispatch are matched by the same value.
	 */
	public static final int OFFLINE_DICT_QUERY_TOKEN = 1;
	public static final int OFFLINE_DIC_LOADING_TOKEN = 0;
	// //////////////////////////////错误提示//////////////////////////////////////////////////
	public static final int DICT_NOT_FOUND = -1;
	public static final String LOAD_DICT_ERROR = "load_offline_dict_error";
	// //////////////////////////////查询结果//////////////////////////////////////////////////
	public static final String PRONOUNCE_SUCCESS = "pronounce_success";
	public static final String PRONOUNCE_FAILED = "pronounce_failed";
	public static final String DELETE_SUCCESS = "success";
	public static final String DELETE_FAILED = "failed";
	// //////////////////////////////离线词典类型////////////////////////////////////////////////
	public final static int OFFLINE_DICT_TYPE_VOICE = 3;
	public final static int OFFLINE_DICT_PHRASE = 5;
	public final static int OFFLINE_DICT_21_CENTURE = 2;
	// //////////////////////////////离线词典ID////////////////////////////////////////////////
	public final static int OFFLINE_DICT_ID_VOICE_US = 11;
	public final static int OFFLINE_DICT_ID_VOICE_UK = 12;
	public final static int OFFLINE_DICT_ID_DELUXE_E2C = 13;
	public final static int OFFLINE_DICT_ID_DELUXE_C2E = 14;
	public final static int OFFLINE_DICT_ID_PATCH_E2C = 15;
	public final static int OFFLINE_DICT_ID_PATCH_C2E = 16;
	// //////////////////////////////离线词典////////////////////////////////////////////////
	public final static int OFFLINE_DICT_ID_PHRASE = 5;
	public final static int OFFLINE_DICT_ID_EE = 7;
	public final static int OFFLINE_DICT_ID_HANYING = 8;
	public final static int OFFLINE_DICT_ID_HH = 9;
	public final static int OFFLINE_DICT_ID_SYNO = 4;
	public final static int OFFLINE_DICT_SYNO = 194;
	public final static int OFFLINE_DICT_ID_21DICT = 2;

	private static final int DICT_USAGE_USED = 1;
	/**
	 * Sent as the dictionary type for every voice-dictionary query, in place of the caller's type.
	 */
	private static final int DICT_USAGE_UNUSED = 0;

	/**
	 * While this is false, asyncQuerywordInBigDict and asyncQuerywordInVoiceDict drop their
	 * requests. Once it is true, CreateAndSendMessage skips requests that have no word and no
	 * dictionary name.
	 */
	private boolean isDictLoaded;//词典是否被加载
	private boolean isFinish; //词典加载完成
	/**
	 * Set by the worker thread only after its handler has been assigned.
	 */
	private boolean isThreadBegin;//查询线程是否已启动

	private Context mainContext;

	private static final String PATH = "offlinedict";
	private static final String VOICE_PATH = "offlinedictemp";
    //对外保留的静态实例
	private static OfflineDictManager instance = new OfflineDictManager();

	private Handler mainHandler = null;
	private DictBigDictQueryServer queryServer = null;

	/**
	 * Each construction builds a new main-looper handler and starts another worker thread.
	 */
	public OfflineDictManager() {
		isDictLoaded = false;
		mainHandler = null;
		isThreadBegin = false;
		mainContext = null;
		queryServer = null;
		// The worker thread gets the main-looper handler built by runMainHandler.
		runMainHandler();
		queryServer = new DictBigDictQueryServer(mainHandler);
		queryServer.start();
	}

	/**
	 * Returns DICT_NOT_FOUND (-1) for every ID; the argument is not read.
	 */
	public int findIndexByID(int dictID) {
 //词典索引，没有直接返回-1
		return DICT_NOT_FOUND;

	}

	/**
	 * Binds to the main looper. The handler dispatches on the main looper by token, and
	 * messages with a null event handler are dropped.
	 */
	private void runMainHandler() {
		mainHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// Only the worker posts to this handler, and it always puts a ResultMessage in
				// obj; any other object type here would throw ClassCastException.
				ResultMessage rMsg = (ResultMessage) msg.obj;
				if (rMsg.getHandler() != null) {
					switch (msg.what) {
					case OfflineDictManager.OFFLINE_DIC_LOADING_TOKEN:
						rMsg.getHandler().endLoadDict(msg.what,
								rMsg.getReslut());
						break;
					case OfflineDictManager.OFFLINE_DICT_QUERY_TOKEN:
						if (rMsg.getHandler() != null) {
							// The callback's second argument receives the token msg.what (1), not
							// the dictionary type stored in the ResultMessage.
							rMsg.getHandler().getQueryResult(rMsg.getReslut(),
									msg.what);
						}
						break;
					case OfflineDictManager.OFFLINE_DICT_DELETE_TOKEN:
						if (rMsg.getHandler() != null) {
							rMsg.getHandler().endDeleteDict(msg.what,
									rMsg.getReslut());
						}
						break;
					default:
						super.handleMessage(msg);
						break;
					}
				}
			}

		};
	}

	/**
	 * Worker thread that owns its own Looper: requests reach it through handler, and replies leave
	 * through the main-looper handler passed to the constructor.
	 */
	private class DictBigDictQueryServer extends Thread {
		// 在handleMessage里处理请求，处理后发送回mainHandler
		private Handler handler = null;
		private Handler mainHandler = null;// 外部传入的
		/**
		 * Holds messages created before run() has built handler; run() sends them on in insertion
		 * order before it enters the loop.
		 */
		private ArrayList<Message> msgCache;

		public DictBigDictQueryServer(Handler mainHandle) {
			super();
			mainHandler = mainHandle;
			msgCache = new ArrayList<Message>();
		}

		public void CreateAndSendMessage(int type, String wordOrSpell,
				String dictName, int dictType, BigDictEventHandler handler) {
			// A request with neither a word nor a dictionary name, such as asyncLoadDict, is
			// skipped entirely once isDictLoaded is true, so no hook runs and nothing is queued.
			if (wordOrSpell == null && dictName == null && isDictLoaded)
				return;

			// Before-hooks run synchronously on the calling thread; delete requests have no
			// before-hook.
			if (handler != null) {
				switch (type) {
				case OFFLINE_DIC_LOADING_TOKEN:
					handler.beforeLoadDict(type);
					break;
				case OFFLINE_DICT_QUERY_TOKEN:
					handler.beforeQuery(type);
					break;
				default:
					break;
				}
			}

			Message msg = new Message();
			msg.what = type;
			msg.obj = new QueryMessage(wordOrSpell, dictName, dictType, handler);
			// Until the worker sets isThreadBegin, this.handler is still null, so the message
			// waits in msgCache.
			if (!isThreadBegin) {
				msgCache.add(msg);
			} else {
				this.handler.sendMessage(msg);
			}

		}

		@Override
		public void run() {

			// Looper.prepare must come before the no-argument new Handler() below, which binds to
			// the current thread's looper and throws if there is none.
			Looper.prepare();

			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					boolean bNeedToReturnToMain = true;
					// No token branch assigns result, so every reply carries a null result string.
					String result = null;

					QueryMessage qMsg = (QueryMessage) msg.obj;
					switch (msg.what) {
					case OFFLINE_DIC_LOADING_TOKEN:
						break;
					case OFFLINE_DICT_QUERY_TOKEN:
						break;
					case OFFLINE_DICT_DELETE_TOKEN:
						break;
					default:
						// Unknown tokens get no reply, so no end callback fires for them.
						bNeedToReturnToMain = false;
						super.handleMessage(msg);
						break;
					}

					if (bNeedToReturnToMain) {
						// Reuses the request's listener and dictType so the main thread can route
						// the reply back to the same listener.
						ResultMessage rMsg = new ResultMessage(result,
								qMsg.getType(), qMsg.handler);
						Message rmsg = new Message();
						rmsg.what = msg.what;
						rmsg.obj = rMsg;
						mainHandler.sendMessage(rmsg);
					}

				}

			};
			// The flag is set only after handler exists; the cache is then drained into the new
			// handler before the loop starts.
			isThreadBegin = true;
			for (int i = 0; i < msgCache.size(); i++) {
				handler.sendMessage(msgCache.get(i));
			}
			msgCache.clear();
			// Blocks here processing messages until quit() stops the looper.
			Looper.loop();
		}

		/**
		 * Stops the worker's looper and drops its handler; messages still pending are not
		 * processed afterwards.
		 */
		public void quit() {
			if (handler != null) {
				handler.getLooper().quit();
				handler = null;
			}
		}
	};

	/**
	 * instance is created when the class loads, so the null branch runs only if the field has
	 * become null.
	 */
	public static OfflineDictManager getInstance() {
		if (instance == null) {
			instance = new OfflineDictManager();
		}
		return instance;

	}

	public void asyncLoadDict(BigDictEventHandler handler) {
    //异步加载Dict,可多次调用，不会重复加载。
		if (queryServer != null)
			queryServer.CreateAndSendMessage(OFFLINE_DIC_LOADING_TOKEN, null,
					null, 0, handler);
	}

	/**
	 * The request is dropped without any callback while isDictLoaded is false.
	 */
	public void asyncQuerywordInBigDict(String word, String dict, int type,
			BigDictEventHandler handler) {
    //异步查词。
		if (isDictLoaded) {
			queryServer.CreateAndSendMessage(OFFLINE_DICT_QUERY_TOKEN, word,
					dict, type, handler);
		}
	}

	public void asyncQuerywordInVoiceDict(String word, String dict, int type,
			BigDictEventHandler handler) {

		if (isDictLoaded) {
			// The type argument is not forwarded; the request carries DICT_USAGE_UNUSED (0) as its
			// dictionary type.
			queryServer.CreateAndSendMessage(OFFLINE_DICT_QUERY_TOKEN, word,
					dict, DICT_USAGE_UNUSED, handler);
		}
	}

	/**
	 * A dictionary name is always passed here, so the isDictLoaded skip in CreateAndSendMessage
	 * never applies, unlike in asyncLoadDict.
	 */
	public void asyncLoadOneDict(String dict, BigDictEventHandler handler) {
		queryServer.CreateAndSendMessage(OFFLINE_DIC_LOADING_TOKEN, null, dict,
				0, handler);
	}

	public void asyncDeleteOneDict(String dict, int dictType,
			BigDictEventHandler handler) {
		// Completion arrives through endDeleteDict on the main looper.
		queryServer.CreateAndSendMessage(OFFLINE_DICT_DELETE_TOKEN, null, dict,
				dictType, handler);
	}
    //检查离线词典是否需要更新，MD5校验失败时返回true。
	private String check_md5_result = null;
	public static final String CHECK_MD5_FAIL = "check_md5_fail";
	public static final String CHECK_MD5_SUCCEED = "check_md5_suceed";

	/**
	 * Returns true only when check_md5_result equals CHECK_MD5_FAIL; a null or empty value gives
	 * false.
	 */
	public boolean checkOfflineDictUpdated() {
		if (TextUtils.isEmpty(check_md5_result)) {
			return false;
		}
		return check_md5_result.equals(CHECK_MD5_FAIL);
	}

	/**
	 * beforeLoadDict and beforeQuery run on the thread that calls the async method; endLoadDict,
	 * getQueryResult and endDeleteDict run on the main looper.
	 */
	public interface BigDictEventHandler {
		void beforeLoadDict(int eventType);

		void endLoadDict(int eventType, String result);

		void beforeQuery(int eventType);

		void endQuery(int eventType);

		void getQueryResult(String result, int type);// Main thread

		void endDeleteDict(int eventType, String result);// Main thread
	};

	/**
	 * Reply from the worker to the main looper, carrying the result string, the request's
	 * dictionary type and its listener.
	 */
	public static class ResultMessage {
		private String result;
		private BigDictEventHandler handler;
		private int dictType;

		public ResultMessage(String res, int type, BigDictEventHandler handle) {
			result = res;
			handler = handle;
			dictType = type;
		}

		public int getType(){
			return dictType;
		}
		
		public String getReslut() {
			return result;
		}

		public BigDictEventHandler getHandler() {
			return handler;
		}
	}

	/**
	 * Request from the caller to the worker; its fields are set once in the constructor.
	 */
	public static class QueryMessage {
		private String queryWord;
		private BigDictEventHandler handler;
		private String dictName;// 被选中的词典名称。
		private int dictType;

		public QueryMessage(String word, String dict, int type,
				BigDictEventHandler handle) {
			queryWord = word;
			handler = handle;
			dictName = dict;
			dictType = type;
		}

		public String getQueryWord() {
			return queryWord;
		}

		public BigDictEventHandler getHandler() {
			return handler;
		}

		public int getType() {
			return dictType;
		}
	}

	/**
	 * Each of these three OfflineQueryServer methods returns null without reading its arguments.
	 */
	@Override
	public YDLocalDictEntity queryWord(String word, int dictID) {
		return null;
	}

	@Override
	public LocalDictSuggest[] querySuggest(String word, int dictID,
			boolean isExactMatch) {
		return null;
	}

	@Override
	public JSONObject queryWord(String word) {
		return null;
	}
}
