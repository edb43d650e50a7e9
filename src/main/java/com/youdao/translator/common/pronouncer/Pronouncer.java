/*
 * Plays pronunciation audio for words, sentences, local files and asset files, with cloud TTS
 * reached separately through static methods that delegate to AudioPlayer. Each public request is
 * turned into a message on a background HandlerThread owned by WordPronouncerImplement, so
 * downloads and the blocking MediaPlayer prepare run off the caller's thread. A word is first
 * downloaded through HttpManager into the cache directory and then played from that file with one
 * shared MediaPlayer; if that path throws, it falls back to streaming the same URL. Download-start
 * and error events go to a main-looper handler, which forwards them to the listener that was set
 * or to a default one that shows toasts. The player, lastWord, lastPronouceQuery,
 * isGettingSoundViaUrl and cacheWords are shared by the worker-thread methods, the download
 * callbacks and the player callbacks.
 */
package com.youdao.translator.common.pronouncer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.youdao.TranslatorApplication;
import com.youdao.dict.DictSetting;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.translator.R;
import com.youdao.translator.common.constant.Config;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.listeners.OnLoadingViewListener;
import com.youdao.translator.listeners.SubscriberOnNextListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

public class Pronouncer {

    private String TAG = "Pronouncer";

    /**
     * With caching off, every word maps to this one name, so all downloads share a single file
     * path in the cache directory.
     */
    private static final String TEMP_FILE = "IamAtempFile";
    /**
     * Suffix on every audio file name; initializeCache strips it to turn file names back into
     * cache keys.
     */
    private static final String FILE_TOKEN = ".ydp.mp3";

    private WordPronouncerImplement implement;
    /**
     * Most-recently-used order: index 0 is the newest key and the last element is evicted first.
     * The list is created only when needCache is true; inCache and updateCache check needCache
     * before they touch it.
     */
    private LinkedList<String> cacheWords;
    private boolean needCache;
    private int cacheMaxNumber;
    private File cacheDirectory;
    /**
     * Key of the word or sentence whose download finished last. downloadPronounceFile clears it
     * when a new download starts, so a stale match cannot trigger immediate playback.
     */
    private String lastWord = null;
    /**
     * Single MediaPlayer shared by every playback path; cancel releases it and sets it to null,
     * and the next playback creates a fresh one.
     */
    private MediaPlayer player = null;
    /**
     * -1 means no saved stream level; otherwise it holds the music-stream level from before
     * setSystemVolume first changed it.
     */
    private int currentAudioVolume = -1;
    /**
     * Used whenever no listener has been set, so getListener never returns null.
     */
    WordPronouncerListener defaultListener = new WordPronouncerListener() {
        @Override
        public void onDownloadFileStart(int type) {
            // The message type selects the loading text: 8 selects UK, 9 and 10 select US, and
            // anything else keeps the generic text, including 1 for plain words and 0 from
            // sentence downloads, which post an empty message.
            int id = R.string.loading_speech;
            switch (type) {
                case PRONOUNCE_UK_MESSAGE:
                    id = R.string.loading_speech_UK;
                    break;
                case PRONOUNCE_US_A_MESSAGE:
                case PRONOUNCE_US_B_MESSAGE:
                    id = R.string.loading_speech_US;
                    break;
            }
            // Any exception while showing the toast is swallowed, so it never escapes the
            // main-thread handler.
            try {
                if (showToast) {
                    Toast.makeText(TranslatorApplication.getInstance(), id, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPronounceError(Exception e) {
            // FileNotFoundException is tested before IOException because it is a subclass; in the
            // reverse order this branch could never be reached. The last branch ignores showToast,
            // so a plain Exception (such as the one posted when no network is available) always
            // shows the no-network toast.
            if (e instanceof FileNotFoundException) {
                if (showToast) {
                    Toast.makeText(TranslatorApplication.getInstance(), R.string.can_not_store_speech_file, Toast.LENGTH_SHORT).show();
                }
            } else if (e instanceof IOException) {
                if (showToast) {
                    Toast.makeText(TranslatorApplication.getInstance(), R.string.load_speech_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(TranslatorApplication.getInstance(), R.string.load_speech_failed_no_network, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Main-looper handler, so listener callbacks run on the UI thread even though the events come
     * from the worker thread.
     */
    private Handler handler;
    /**
     * True while the URL-streaming fallback is playing; player completion or a failed fallback
     * sets it back to false. While it is true, a repeat of the same query is ignored.
     */
    private boolean isGettingSoundViaUrl;
    private AudioManager am;
    private int maxAudioVolume = 0;
    /**
     * Per-player volume from 0 to 1.0, starting at full volume.
     */
    private float volume;

    private boolean showToast = false;
    /**
     * Last key accepted by doPronounceWord or doPronounceSentence; compared by isTheSameQuery.
     */
    private String lastPronouceQuery;

    /**
     * This is a worker-handler message code, while UK_VOICE below is a voice type passed to
     * pronounceWord; both equal 1, but they are never compared with each other.
     */
    public static final int PRONOUNCE_MESSAGE = 1;
    public static final int UK_VOICE = 1; // 英式发音
    public static final int US_A_VOICE = 2; // 美式发音
    public static final int US_B_VOICE = 3; // 备用美音

    /**
     * pronounceWord has no case for 0 or -100, so these values, like any type other than 1 to 3,
     * take its default branch.
     */
    public static final int TTS_VOICE = 0;
    public static final int INVALID_VOICE = -100;
    /**
     * Codes 2 and 4 are handled by the main-looper handler; the other message codes are handled by
     * the worker handler in WordPronouncerImplement.
     */
    private static final int START_DOWNLOAD_MESSAGE = 2;
    private static final int PRONOUNCE_ERROR_MESSAGE = 4;
    private static final int PRONOUNCE_SENTENSE = 5;
    private static final int PRONOUNCE_FILE = 6;
    public static final int PRONOUNCE_UK_MESSAGE = 8;
    public static final int PRONOUNCE_US_A_MESSAGE = 9;
    public static final int PRONOUNCE_US_B_MESSAGE = 10;
    private static final int PRONOUNCE_ASSET_FILE = 12;
    // 英音后缀
    private static final String UK_MARK = ":uk";
    // 美音a后缀
    private static final String US_A_MARK = ":us_a";
    // 美音b后缀
    private static final String US_B_MARK = ":us_b";
    private static Pronouncer instance = null;

    /**
     * cacheDir is joined to DictSetting.rootDir() by plain string concatenation, with no separator
     * added. The cache is read before the worker thread is started by the WordPronouncerImplement
     * constructor.
     */
    public Pronouncer(boolean isCached, int cacheMaxNum, String cacheDir) {
        needCache = isCached;
        cacheMaxNumber = cacheMaxNum;
        isGettingSoundViaUrl = false;
        player = null;
        cacheDirectory = new File(DictSetting.rootDir() + cacheDir);
        volume = 1.0f;
        initializeCache();
        implement = new WordPronouncerImplement();
        // The target listener is chosen when the message is delivered, not when it is posted, so a
        // listener set in between still receives it.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (listener == null) {
                    switch (msg.what) {
                        case PRONOUNCE_ERROR_MESSAGE:
                            defaultListener.onPronounceError((Exception) msg.obj);
                            break;
                        case START_DOWNLOAD_MESSAGE:
                            defaultListener.onDownloadFileStart(msg.arg1);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (msg.what) {
                        case PRONOUNCE_ERROR_MESSAGE:
                            listener.onPronounceError((Exception) msg.obj);
                            break;
                        case START_DOWNLOAD_MESSAGE:
                            listener.onDownloadFileStart(msg.arg1);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // 获取音量管理器的实例
        am = (AudioManager) TranslatorApplication.getInstance()
                .getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The maximum is read once here; setSystemVolume scales the 0 to 1.0 volume against it.
        maxAudioVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The shared instance has caching turned off, so inCache is always false and every word uses
     * the TEMP_FILE path.
     */
    public static Pronouncer getInstance() {
        if (instance == null) {
            instance = new Pronouncer(false, 0, DictSetting.PRONOUNCE_DEFAULT_DIR);
        }
        return instance;
    }

    private WordPronouncerListener listener;

    public WordPronouncerListener getListener() {
        if (listener == null) {
            return defaultListener;
        } else {
            return listener;
        }
    }

    public void setListener(WordPronouncerListener listener) {
        this.listener = listener;
    }

    /**
     * Applies to a player that is already playing, then also moves the system music stream when
     * Config.needAdjustSystemVolume is set.
     */
    public void setVolume(float aVolume) {
        volume = aVolume;

        if (player != null) {
            player.setVolume(aVolume, aVolume);
        }
        setSystemVolume();

    }

    public void asyncPronounceWord(final String word) {
        asyncPronounceWord(word, null);
    }

    /**
     * Lowercases the input and splits off an "&type=" suffix. Only the final character is parsed
     * as the voice type: "Hello&type=1" becomes "hello&type=1", the marker is at index 5, the type
     * is 1 and "hello" is pronounced with the UK voice. A non-digit final character makes parseInt
     * throw NumberFormatException to the caller. Without the marker, the type -1 selects the
     * default path.
     */
    public void asyncPronounceWord(final String word, final MediaPlayer.OnCompletionListener listenerCompletion) {
        if (word != null) {
            final String lowWord = word.toLowerCase();
            int type = -1;
            int index = 0;

            index = lowWord.indexOf("&type=");
            if (index != -1) {
                type = Integer.parseInt(lowWord.substring(lowWord.length() - 1));
                final String realWord = lowWord.substring(0, index);
                pronounceWord(realWord, type);
            } else {
                pronounceWord(lowWord, type);
            }

        }
    }

    public void asyncPronounceWordForPlayer(final String word, String relatedword) {
        YDLocalDictEntity.getUKtype(relatedword);
        YDLocalDictEntity.getUStype(relatedword);
        // The voice type passed on comes only from getTTStype of relatedword.
        int TTS_type = YDLocalDictEntity.getTTStype(relatedword);
        pronounceWord(word, TTS_type);
    }

    /**
     * Queues the request on the worker thread and returns at once; the sentence string is used
     * directly as the download URL.
     */
    public void asyncPronounceSentence(String word) {
        implement.pronounceSentence(word);
    }

    public void asyncPronounceFile(String filePath) {
        implement.pronounceFile(filePath);
    }

    /**
     * Queues the descriptor on the worker thread; speechWordFromLocalFile reads its file
     * descriptor, start offset and length.
     */
    public void asyncPronounceFile(AssetFileDescriptor afd, MediaPlayer.OnCompletionListener listenerCompletion) {
        implement.pronounceFile(afd);
    }

    /**
     * Ensures the cache directory exists, then, when caching is on, rebuilds cacheWords from the
     * file names ending in FILE_TOKEN. The resulting order is the directory listing order, not the
     * order of last use.
     */
    public void initializeCache() {
        try {
            cacheDirectory.mkdirs();
        } catch (SecurityException e) {
            return;
        }
        if (needCache == true) {
            cacheWords = new LinkedList<String>();
            // 把所有的文件名读到cacheWords里
            if (cacheDirectory.exists()) {
                File[] files = cacheDirectory.listFiles();
                int i = 0;
                for (i = 0; i < files.length; i++) {
                    File file = files[i];
                    String fileName = file.getName();
                    if (file.exists()) {
                        if (fileName.endsWith(FILE_TOKEN)) {
                            cacheWords.add(fileName.substring(0, fileName.length() - FILE_TOKEN.length()));
                        }
                    }
                }
            }
        }
    }

    // 恢复系统媒体音量
    public void resumeSystemVolume() {
        // Restores the saved level and resets the marker to -1, so the next setSystemVolume saves
        // the current level again.
        if (currentAudioVolume != -1 && Config.needAdjustSystemVolume) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, currentAudioVolume, 0);
            currentAudioVolume = -1;
        }
    }

    /**
     * Maps a voice type to the matching worker message and records a statistics event; the UK, US
     * and TTS labels only affect statistics.
     */
    private void pronounceWord(final String word, int type) {
        switch (type) {
            case UK_VOICE:
                implement.pronounceWordUK(word);
                Stats.doEventStatistics("voice", "voice_query", "uk");
                break;
            case US_A_VOICE:
                implement.pronounceWordUS_A(word);
                Stats.doEventStatistics("voice", "voice_query", "us");
                break;
            case US_B_VOICE:
                implement.pronounceWordUS_B(word);
                Stats.doEventStatistics("voice", "voice_query", "us");
                break;
            default:
                Stats.doEventStatistics("voice", "voice_query", "tts");
                implement.pronounceWord(word);
                break;
        }
    }

    /**
     * Full playback path, which must equal the cache directory joined with getWordFileName,
     * because that is where downloadPronounceFile asks HttpManager to write. For example, with
     * caching off the path is the cache directory followed by "/IamAtempFile.ydp.mp3".
     */
    private String getFileName(String word) {
        StringBuffer fileNameBuffer = new StringBuffer();
        fileNameBuffer.append(cacheDirectory.getAbsolutePath());
        fileNameBuffer.append("/");
        if (needCache == false) {
            fileNameBuffer.append(TEMP_FILE);
        } else {
            fileNameBuffer.append(word);
        }
        fileNameBuffer.append(FILE_TOKEN);
        return fileNameBuffer.toString();
    }

    /**
     * Bare file name handed to HttpManager together with the directory; it must stay consistent
     * with getFileName.
     */
    private String getWordFileName(String word) {
        StringBuffer fileNameBuffer = new StringBuffer();
        if (needCache == false) {
            fileNameBuffer.append(TEMP_FILE);
        } else {
            fileNameBuffer.append(word);
        }
        fileNameBuffer.append(FILE_TOKEN);
        return fileNameBuffer.toString();
    }

    private boolean inCache(String word) {
        if (needCache == true) {
            if (cacheWords.contains(word)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Moves the key to the front of the list. For a new key with a full cache, the oldest key's
     * file is deleted and the key dropped first: with a maximum of 3 and [c, b, a], adding d
     * deletes a's file and leaves [d, c, b]. If delete throws SecurityException, the last key is
     * kept and the list grows by one.
     */
    private void updateCache(String word) {
        if (needCache == true) {
            // 如果是新词，查看缓存是否达到上限
            int index = cacheWords.indexOf(word);
            if (index >= 0) {
                // the word is in cache
                cacheWords.remove(index);
            } else if (cacheWords.size() >= cacheMaxNumber) {
                // the word is not in cache
                // remove the last word
                String fileName = getFileName(cacheWords.getLast());
                File deleteFile = new File(fileName);
                try {
                    deleteFile.delete();
                    cacheWords.removeLast();
                } catch (SecurityException e) {

                }
            }

            cacheWords.add(0, word);

        }
    }

    /**
     * The voice suffix chooses the base URL and is removed from the word: "hello:uk" becomes
     * SOUND_UK + "hello". A key with no suffix uses SPEACH_URL. Common request parameters from Env
     * are appended in every case.
     */
    private String getVoiceUrl(String word) {
        String url;

        if (word.endsWith(UK_MARK)) {
            url = DictSetting.SOUND_UK + word.substring(0, word.length() - UK_MARK.length());
        } else if (word.endsWith(US_A_MARK)) {
            url = DictSetting.SOUND_US_A + word.substring(0, word.length() - US_A_MARK.length());
        } else if (word.endsWith(US_B_MARK)) {
            url = DictSetting.SOUND_US_B + word.substring(0, word.length() - US_B_MARK.length());
        } else {
            url = DictSetting.SPEACH_URL + word;
        }
        return url + Env.agent().getCommonInfo();
    }

    private void callCompletionListener() {

    }

    /**
     * An IOException from playback is logged here and not rethrown, so it does not trigger the URL
     * fallback in doPronounceWord; runtime exceptions still propagate. The success timing is
     * recorded only when speechWord returns normally.
     */
    private void updateAndSpeechWord(final String word, final long startTime) {
        try {
            updateCache(word);
            speechWord(word);
            Stats.doTimingStatistics("webvoice_query", System.currentTimeMillis() - startTime, word, "success", null);
        } catch (IOException e) {
            e.printStackTrace();
            YLog.exception(e, "updateAndSpeechWord error", 30);
        }
    }

    // 未缓存时先下载发音文件，再播放本地文件；出错时改为通过URL播放
    private void doPronounceWord(final String word, final int msgType) {
        final long startTime = System.currentTimeMillis();
        try {
            // A request is ignored only while URL streaming is active for this same query;
            // anything else releases the current player before starting.
            if (!isGettingSoundViaUrl || !isTheSameQuery(word)) {
                lastPronouceQuery = word;
                cancel();
                if (!inCache(word)) {

                    if (!NetworkUtils.isNetworkAvailable()) {
                        // The plain Exception makes the error handler show the no-network toast.
                        Message message = new Message();
                        message.what = PRONOUNCE_ERROR_MESSAGE;
                        message.obj = new Exception();
                        handler.sendMessage(message);
                        callCompletionListener();
                        return;
                    }

                    // 尝试下载目标“word”的发音文件
                    downloadPronounceFile(new SubscriberOnNextListener() {
                        @Override
                        public void onNext(Object response) {
                            lastWord = word;
                            updateAndSpeechWord(word, startTime);
                        }
                    }, word, msgType);
                }
                // A cached word, or the word whose download last finished, plays at once; any
                // other word is played by the download callback when its file arrives.
                if (inCache(word) || word.equals(lastWord)) {
                    updateAndSpeechWord(word, startTime);
                }
            }
        } catch (Exception ex) {
            isGettingSoundViaUrl = true;
            try {
                final String url = getVoiceUrl(word);
                speechWordViaUrl(url);
                Stats.doTimingStatistics("webvoice_query", System.currentTimeMillis() - startTime, word, "via url", null);
            } catch (Exception exc) {
                isGettingSoundViaUrl = false;
                Message message = new Message();
                message.what = PRONOUNCE_ERROR_MESSAGE;
                message.obj = exc;
                handler.sendMessage(message);
                Stats.doTimingStatistics("webvoice_query", System.currentTimeMillis() - startTime, word, "error", exc.getLocalizedMessage());
                callCompletionListener();
            }
        }
    }

    /**
     * The sentence string serves as cache key, download URL and fallback stream URL. Cached
     * sentences play at once; others are played by the download callback.
     */
    private void doPronounceSentence(final String word) {
        try {
            if (!isGettingSoundViaUrl || !isTheSameQuery(word)) {
                lastPronouceQuery = word;
                cancel();
                if (inCache(word)) {
                    updateCache(word);
                    speechWord(word);
                } else {
                    downloadSentenFile(new SubscriberOnNextListener() {
                        @Override
                        public void onNext(Object response) {
                            try {
                                lastWord = word;
                                updateCache(word);
                                speechWord(word);
                            } catch (IOException e) {
                                e.printStackTrace();
                                YLog.exception(e, "doPronounceSentence error", 30);
                            }
                        }
                    }, word, true);
                }
            }
        } catch (Exception ex) {
            try {
                isGettingSoundViaUrl = true;
                final String url = word;
                speechWordViaUrl(url);
            } catch (Exception exc) {
                isGettingSoundViaUrl = false;
                Message message = new Message();
                message.what = PRONOUNCE_ERROR_MESSAGE;
                // The exception posted here is the one from the first attempt, not the one from
                // the streaming fallback.
                message.obj = ex;
                handler.sendMessage(message);
                callCompletionListener();
            }
        }
    }

    /**
     * A null query counts as the same query, so it is ignored while URL streaming is active.
     */
    private boolean isTheSameQuery(String word) {
        if (word == null) {
            return true;
        }
        return word.equals(lastPronouceQuery);
    }

    /**
     * Releasing frees the native player; setting the field to null makes the next playback create
     * a new MediaPlayer instead of reusing a released one. Completion callbacks also call this
     * method.
     */
    public void cancel() {

        if (player != null) {
            player.release();
            player = null;
        }
    }

    // 下载发音文件
    private void downloadPronounceFile(final SubscriberOnNextListener listener, final String word, int msgType) throws IOException {
        if (lastWord == null || !lastWord.equals(word)) {
            lastWord = null;
            Message msg = handler.obtainMessage();
            msg.what = START_DOWNLOAD_MESSAGE;
            msg.arg1 = msgType;
            handler.sendMessage(msg);

            // 异步下载到缓存目录
            String url = getVoiceUrl(word);
            HttpManager.getInstance().downloadFileWithDynamicUrlAsync(listener, url, cacheDirectory.getAbsolutePath()
                    , getWordFileName(word));
        }
    }

    /**
     * Same flow as downloadPronounceFile, but url is both the download address and the cache key.
     * The start notice is an empty message, so arg1 is 0 and the generic loading text is shown.
     */
    private void downloadSentenFile(final SubscriberOnNextListener listener, final String url, boolean isSentence) throws IOException {
        if (lastWord == null || !lastWord.equals(url)) {
            lastWord = null;
            if (isSentence) {
                handler.sendEmptyMessage(START_DOWNLOAD_MESSAGE);
            }

            // 异步下载到缓存目录
            HttpManager.getInstance().downloadFileWithDynamicUrlAsync(listener, url, cacheDirectory.getAbsolutePath()
                    , getWordFileName(url));
        }
    }

    /**
     * Reuses or creates the player and resets it to the idle state, which setDataSource requires.
     * When the system volume is adjusted, the player stays at 1.0 because loudness comes from the
     * stream level; otherwise the stored volume is applied. prepare is synchronous and blocks the
     * worker thread until the file is ready.
     */
    private void speechWord(final String word) throws IOException {

        if (player == null) {
            player = new MediaPlayer();
        }

        player.reset();

        if (Config.needAdjustSystemVolume) {
            player.setVolume(1.0f, 1.0f);
        } else {
            player.setVolume(volume, volume);
        }

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                callCompletionListener();
                // Returning false makes MediaPlayer call the completion listener afterwards, which
                // then releases the player through cancel.
                return false;
            }

        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isGettingSoundViaUrl = false;
                cancel();
                callCompletionListener();
            }
        });

        // Reads the file from the same path the download wrote.
        player.setDataSource(getFileName(word));
        // StreamID这个参数是已经废弃了的
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.prepare();
        player.start();
    }

    @SuppressWarnings("deprecation")
    private void speechWordFromLocalFile(Object object) {

        if (player == null) {
            player = new MediaPlayer();
        }

        try {
            if (Config.needAdjustSystemVolume) {
                player.setVolume(1.0f, 1.0f);
            } else {
                player.setVolume(volume, volume);
            }

            // 本地文件路径为String，否则为AssetFileDescriptor
            if (object instanceof String) {
                player.setDataSource((String) object);
            } else {
                // Any non-String object is cast to AssetFileDescriptor; only PRONOUNCE_ASSET_FILE
                // messages send one.
                AssetFileDescriptor afd = (AssetFileDescriptor) object;
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }

            // StreamID这个参数是已经废弃了的
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.prepare();
            player.start();

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.reset();
                    callCompletionListener();
                    return false;
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isGettingSoundViaUrl = false;
                    cancel();
                    callCompletionListener();
                }
            });
        } catch (Exception e) {
            // Releases the partly set up player so the next request starts with a new one, then
            // reports the error on the main thread.
            cancel();
            Message message = new Message();
            message.what = PRONOUNCE_ERROR_MESSAGE;
            message.obj = e;
            handler.sendMessage(message);
        }
    }

    /**
     * Streams from the network. prepare blocks the worker thread while the stream buffers, and the
     * stored volume is applied here even when the system volume is being adjusted. There is no
     * reset() either, so the caller must have released any previous player.
     */
    private void speechWordViaUrl(final String url) throws IllegalArgumentException, IllegalStateException, IOException {

        if (player == null) {
            player = new MediaPlayer();
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isGettingSoundViaUrl = false;
                cancel();
                callCompletionListener();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                callCompletionListener();
                return false;
            }
        });

        // left: 0 到 1.0之间, right: 0 到1.0之间
        player.setVolume(volume, volume);
        player.setDataSource(url);

        // StreamID这个参数是已经废弃了的
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        player.prepare();
        player.start();
    }

    // 声音跟随系统变化
    private void setSystemVolume() {

        if (Config.needAdjustSystemVolume) {
            if (currentAudioVolume == -1) {
                currentAudioVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            // Maps the 0..1 volume onto the device's stream range; with a maximum of 15 and volume
            // 0.5 this gives 7 after truncation. The level from before the first change is saved
            // so resumeSystemVolume can restore it.
            int localSetting = (int) (volume * maxAudioVolume);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, localSetting, 0);
        }
    }

    /**
     * Gates the default listener's toasts, except the no-network error toast.
     */
    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * Owns a dedicated HandlerThread. Messages are handled one at a time in posting order, so a
     * later request waits until the blocking prepare of an earlier one has returned.
     */
    private class WordPronouncerImplement {

        /**
         * Worker-thread handler; inside this class it shadows the outer main-looper handler of the
         * same name.
         */
        private Handler handler;

        public WordPronouncerImplement() {
            HandlerThread pwt = new HandlerThread("PronouncerWorkerThread");
            pwt.start();
            handler = new Handler(pwt.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == PRONOUNCE_MESSAGE) {
                        // Plain words pass message code 1 as the download type. The voice cases
                        // below append a suffix, so "hello" and "hello:uk" are separate cache
                        // keys, file names and URLs.
                        doPronounceWord(msg.obj.toString(), msg.what);
                    } else if (msg.what == PRONOUNCE_SENTENSE) {
                        doPronounceSentence(msg.obj.toString());
                    } else if (msg.what == PRONOUNCE_FILE) {
                        speechWordFromLocalFile(msg.obj.toString());
                    } else if (msg.what == PRONOUNCE_ASSET_FILE) {
                        speechWordFromLocalFile(msg.obj);
                    } else if (msg.what == PRONOUNCE_UK_MESSAGE) {
                        doPronounceWord(msg.obj.toString() + UK_MARK, msg.what);
                    } else if (msg.what == PRONOUNCE_US_A_MESSAGE) {
                        doPronounceWord(msg.obj.toString() + US_A_MARK, msg.what);
                    } else if (msg.what == PRONOUNCE_US_B_MESSAGE) {
                        doPronounceWord(msg.obj.toString() + US_B_MARK, msg.what);
                    } else {
                        super.handleMessage(msg);
                    }
                }
            };
        }

        /**
         * Each method below only wraps its argument in a message for the worker thread and returns
         * without waiting.
         */
        public void pronounceWord(String word) {
            Message message = new Message();
            message.obj = word;
            message.what = PRONOUNCE_MESSAGE;
            handler.sendMessage(message);
        }

        public void pronounceWordUK(String word) {
            Message message = new Message();
            message.obj = word;
            message.what = PRONOUNCE_UK_MESSAGE;
            handler.sendMessage(message);
        }

        public void pronounceWordUS_A(String word) {
            Message message = new Message();
            message.obj = word;
            message.what = PRONOUNCE_US_A_MESSAGE;
            handler.sendMessage(message);
        }

        public void pronounceWordUS_B(String word) {
            Message message = new Message();
            message.obj = word;
            message.what = PRONOUNCE_US_B_MESSAGE;
            handler.sendMessage(message);
        }

        public void pronounceSentence(String sentenceIDorName) {
            Message message = new Message();
            message.obj = sentenceIDorName;
            message.what = PRONOUNCE_SENTENSE;
            handler.sendMessage(message);
        }

        public void pronounceFile(String filePath) {
            Message message = new Message();
            message.obj = filePath;
            message.what = PRONOUNCE_FILE;
            handler.sendMessage(message);
        }

        public void pronounceFile(AssetFileDescriptor fd) {
            Message message = new Message();
            message.obj = fd;
            message.what = PRONOUNCE_ASSET_FILE;
            handler.sendMessage(message);
        }
    }

    /**
     * Both callbacks are invoked from the main-looper handler, so they run on the UI thread.
     */
    public interface WordPronouncerListener {
        void onDownloadFileStart(int type);

        void onPronounceError(Exception e);
    }

    /**
     * *********************************TTS************************************
     */
    public static void cancelTTS() {
        // Stops AudioPlayer only; the MediaPlayer in the player field is left untouched.
        AudioPlayer.getInstance().cancel();
    }

    public static void callTTS(Context context, boolean isOrignlanguage, String content,
            OnLoadingViewListener listener) {
        // The TTS language type is taken from the current selection, either the source or the
        // target language depending on isOrignlanguage.
        String langType = LanguageSelectData.getCurTTSLangType(isOrignlanguage);
        callTTS(context, content, langType, listener, null);
    }

    public static void callTTS(Context context, boolean isOrignlanguage, String content,
            OnLoadingViewListener listener, MediaPlayer.OnCompletionListener mOnCompletionListener) {
        String langType = LanguageSelectData.getCurTTSLangType(isOrignlanguage);
        callTTS(context, content, langType, listener, mOnCompletionListener);
    }

    public static void callTTS(Context context, String content,
            String langType, OnLoadingViewListener listener) {
        callTTS(context, content, langType, listener, null);
    }

    public static void callTTS(Context context, String content,
            String langType, OnLoadingViewListener listener, MediaPlayer.OnCompletionListener mOnCompletionListener) {

        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        if (content == null || content.trim().length() == 0) {
            Toaster.toast(context, R.string.content_null);
        }

        // Playback is requested only when checkNetwork passes; otherwise the user sees a network
        // toast.
        if (!NetworkUtils.checkNetwork(context)) {
            Toaster.toast(context, R.string.network_connect_unavailable);
        } else {
            audioPlayer.play(content, langType, mOnCompletionListener, listener);
        }
    }
}
