/*
 * Runs on-device text recognition through the mitavik OCR library behind one shared instance.
 * initOCREngine, usually queued by initOCREngineIfNeed, creates the library Engine and then calls
 * initMitavik, which builds the RecognitionManager and sets its languages. Until the manager
 * exists, doMitavikOCR returns null and doOCR returns FAIL. doMitavikOCR returns the whole
 * recognized text after a language filter. doOCR picks the single word under the image centre and
 * records it in originString and mResGood.
 */
package com.youdao.ocr.common;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.DirectoryDataSource;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.FileLicense;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.youdao.ocr.controller.UIOperateController;
import com.youdao.ocr.utils.PictureHelper;
import com.youdao.ocr.common.constant.Consts;
import com.youdao.translator.common.utils.FilterUtils;
import com.youdao.translator.common.utils.YDFileUtils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.LanguageSelectData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class OCREngine {
    public static final String TAG = "OCREngine";
    public static final int MODE_LINE = 1;
    public static final int MODE_PAGE = 2;

    private static OCREngine instance ;
    private Rect selBox;
    private Handler mainHandler;
    private RecognitionManager mitavikOcrManager = null;
    /**
     * doOCR sets this false at the start of each call and true once a word is cut from a line
     * crossing the centre. A later centre line with more than three uncertain characters sets it
     * back to false.
     */
    private boolean mResGood = false ;

    public boolean lastResGood() {
        return mResGood;
    }

    /**
     * The unlocked null test avoids taking the class lock on every call. The second test inside
     * the lock keeps two racing threads from each creating an instance.
     */
    public static OCREngine getInstance(){
        if(null == instance){
            synchronized (OCREngine.class) {
                if (null == instance) {
                    instance = new OCREngine();
                }
            }
        }
        return instance;
    }

    private final boolean isDebug = false;
    private boolean isOCREngineInitialed = false;
    private boolean isWorking = false;
    /**
     * Holds the text picked by the last doOCR call. clearOriginString sets it to null rather than
     * to an empty string, so getOriginString can return null until the next doOCR.
     */
    private String originString = "";

    public String getOriginString() {
        return originString;
    }

    public void clearOriginString(){
        originString = null;
    }

    HashSet<RecognitionLanguage> mLanguages = new HashSet<RecognitionLanguage>();
    /**
     * Once true, doOCR adds two word-boundary checks before accepting a centre word.
     */
    private boolean mUsingEnglish = false;

    /**
     * Builds the RecognitionManager from mEngine with image resolution 0 and the option values 128
     * and 2 combined by bitwise OR, then applies the languages. It returns at once when a manager
     * exists while mEngine is null. Any exception is swallowed and leaves the manager as it was,
     * including the one raised when mEngine is null and no manager exists yet.
     */
    private void initMitavik(RecognitionLanguage... languages){
        if( mitavikOcrManager != null && mEngine == null ){
            return;
        }
        try{
            RecognitionConfiguration recognitionConfiguration = new RecognitionConfiguration();
            recognitionConfiguration.setImageResolution( 0 );
            int image_setting = 128;
            int ocrMode = 2;
            image_setting |= ocrMode;
            recognitionConfiguration.setImageProcessingOptions(image_setting);

            mitavikOcrManager = mEngine.getRecognitionManager(recognitionConfiguration);

            // A call with no arguments passes an empty array, not null, so this English default
            // applies only to an explicit null.
            if( languages == null ){
                setLanguages(RecognitionLanguage.English);
            }else{
                setLanguages(languages);
            }
        }catch( Exception e){
        }
    }

    /**
     * Replaces the language set. When mitavikOcrManager is null the set is cleared and nothing is
     * configured.
     */
    public void setLanguages( RecognitionLanguage... languages ){
        mLanguages.clear();
        if( mitavikOcrManager == null || languages == null ){
            return;
        }
        for( RecognitionLanguage lang: languages ){
            mLanguages.add(lang);
            if( RecognitionLanguage.English.equals(lang) ){
                mUsingEnglish = true ;
            }
            Log.d("OCR", String.format("add OCR Recognition Languages: %s" , lang.name()));
        }
        mitavikOcrManager.getRecognitionConfiguration().setRecognitionLanguages( mLanguages );
        // A single language that needs European patterns selects FAST. Every other case selects
        // FULL, including an empty array or several languages.
        if( languages.length == 1 && languages[0].needEuropeanPatterns() ){
            mitavikOcrManager.getRecognitionConfiguration().setRecognitionMode(RecognitionConfiguration.RecognitionMode.FAST);
        }else{
            mitavikOcrManager.getRecognitionConfiguration().setRecognitionMode(RecognitionConfiguration.RecognitionMode.FULL);
        }
    }

    /**
     * Returns the full recognized text after a cleanup filter, or null when the bitmap is null or
     * recognition throws. The bitmap is recycled whether recognition succeeds or throws, so
     * callers must not use it afterwards.
     */
    public String doMitavikOCR(Bitmap picture) {

        if( picture == null ){
            return null;
        }
        MocrLayout mitavikResult;
        try{
            // An mitavikOcrManager that is still null throws here and the call returns null.
            mitavikResult = mitavikOcrManager.recognizeText(picture, mRecognitionCallback);
            picture.recycle();
        }catch( Exception e){
            e.printStackTrace();
            picture.recycle();
            return null;
        }


        String result = mitavikResult.getText();
        YLog.d("result before: " + result);
        // The filter is chosen by which entry of SUPPORT_ARRAY (indexes 0 and 2 to 6) or
        // LANGUAGE_NAME (indexes 14 and 34) equals the current OCR source language, tested in this
        // order. Any other language goes through filterText.
        if (LanguageSelectData.SUPPORT_ARRAY[0].equals(LanguageSelectData.getOcrLangFrom())) {
            result = FilterUtils.filterChinese(result);
        } else if (LanguageSelectData.SUPPORT_ARRAY[2].equals(LanguageSelectData.getOcrLangFrom())) {
            result = FilterUtils.filterJapanese(result);
        } else if (LanguageSelectData.SUPPORT_ARRAY[3].equals(LanguageSelectData.getOcrLangFrom())) {
            result = FilterUtils.filterKorean(result);
        } else if (LanguageSelectData.SUPPORT_ARRAY[4].equals(LanguageSelectData.getOcrLangFrom())) {
            result = FilterUtils.filterFrench(result);
        } else if (LanguageSelectData.SUPPORT_ARRAY[5].equals(LanguageSelectData.getOcrLangFrom())) {
            result = FilterUtils.filterRussian(result);
        } else if (LanguageSelectData.SUPPORT_ARRAY[6].equals(LanguageSelectData.getOcrLangFrom())) {
            result = FilterUtils.filterSpanish(result);
        } else if (LanguageSelectData.LANGUAGE_NAME[14].equals(LanguageSelectData.getOcrLangFrom())) {
            result = FilterUtils.filterGerman(result);
        } else if (LanguageSelectData.LANGUAGE_NAME[34].equals(LanguageSelectData.getOcrLangFrom())) {
            result = FilterUtils.filterPortuguese(result);
        } else {
            result = FilterUtils.filterText(result);
        }
        YLog.d("result after: " + result);
        return result;

    }

    /**
     * Recognizes the bitmap and returns the word under its centre point, wrapped in an OCRResult.
     * A null picture or a null manager gives FAIL. Otherwise the picked text goes through
     * ResultProcessor.Word, whose isValid decides between SUCESS and INVALID. isWorking is set
     * true before recognition and cleared on the null-picture, SUCESS and INVALID paths.
     */
    public OCRResult doOCR(Object picture) {
        final OCRResult result = new OCRResult();
        if(null == picture){
        	result.setResultType(OCRResult.RESULT_TYPE.FAIL);
        	setWorking(false);
        	return result;
        } else {
            // Any non-null argument that is not a Bitmap throws ClassCastException here.
            Bitmap inputPic = (Bitmap) picture;
            setWorking(true);
            int conf = 0;

            // 取词点在整段识别结果中的位置
            int wholeMidIndex = -1;
            // Fallback centre index, used when no word is cut from a centre line. It starts at 1
            // and grows by the text length of each line that misses the centre window and lies
            // wholly above or to the left of the centre point.
            int wholeMayMidIndex = 1;
            // Records whether the character straddling the centre x was uncertain. It stays true
            // when no character straddles it, and that makes a one-letter result INVALID.
            boolean midUnCertain = true ;

            Log.d("OCR", "begin mitavik");
            if( mitavikOcrManager != null && inputPic != null ){
                Bitmap image = inputPic;
                int midY = image.getHeight()/2;
                int midX = image.getWidth()/2;

                // The centre window spans midX-6 to midX+6 and midY-5 to midY+5. For a 200x100
                // image that is x 94 to 106 and y 45 to 55.
                int epsX = 6;
                int epsY = 5;

                try{
                Log.d("OCR", "mitavik recognizeText ing..");
                MocrLayout abbyyresult = mitavikOcrManager.recognizeText(image, mRecognitionCallback);
                Log.d("OCR", "mitavik done");
                image.recycle();

                originString = "";
                MocrTextBlock block;
                Collection<MocrTextLine> rects ;
                Rect tr;
                // Every line's text joined with no separator. It becomes the result when no centre
                // word is found.
                String tmpWholeStr = "";
                Collection<MocrTextBlock> blks = abbyyresult.getTextBlocks();

                mResGood = false ;
                for( Iterator<MocrTextBlock> blkIter = blks.iterator(); blkIter.hasNext(); ){
                    block = blkIter.next();
                    rects = block.getTextLines();
                    for( Iterator<MocrTextLine> iterator = rects.iterator(); iterator.hasNext(); ) {
                        MocrTextLine r = iterator.next();

                        tmpWholeStr += r.getText();

                        boolean useThisRect = r.getRect().intersect(midX - epsX , midY - epsY, midX + epsX, midY +  epsY);
                        if (useThisRect) {

                            Collection<MocrCharacter> chars =  r.getCharacters();

                            // bad and good count uncertain and certain characters. lastBlank and
                            // lastBad are the last blank and last uncertain index before the
                            // centre, and nextBlank is the first blank from the centre on.
                            // lastValid is the last certain index from the centre on. midIndex
                            // ends at the index of the first character whose right edge passes
                            // midX.
                            int bad = 0;
                            int good = 0;
                            int lastBad = -1;
                            int lastValid = -1;
                            int lastBlank = -1;
                            int nextBlank = -1;
                            Rect cr;
                            boolean isMidPassed = false;
                            int ci = 0;
                            int midIndex = -1;
                            for (Iterator<MocrCharacter> cit = chars.iterator(); cit.hasNext(); ) {
                                final MocrCharacter c = cit.next();
                                cr = c.getRect();

                                if( ! isMidPassed ){
                                    midIndex ++;

                                    if (cr.left > midX) {
                                        isMidPassed = true;
                                        // When the centre falls in a gap before this character and
                                        // no certain character has been seen yet, the scan stops.
                                        // lastValid then stays -1, so the line yields no word.
                                        if( good <= 0 ){
                                            break;
                                        }
                                    }else if( cr.right > midX){
                                        isMidPassed = true;
                                        midUnCertain = c.isUncertain();
                                    }
                                }


                                if( c.getUnicode() == ' ' ){
                                    if( isMidPassed){
                                        if( nextBlank < 0 ){
                                            nextBlank = ci ;
                                        }
                                    }else {
                                        lastBlank = ci;
                                    }

                                }

                                if (c.isUncertain()) {
                                    bad++;
                                    if (!isMidPassed) {
                                        lastBad = ci;
                                    }
                                } else {
                                    good++;
                                    if (isMidPassed) {
                                        lastValid = ci;
                                    }
                                }
                                ci++;
                            }

                            // A word is taken only if some certain character from the centre on
                            // sits past index 1. It must also lie more than 3 positions beyond the
                            // last uncertain character before the centre.
                            if (lastValid > 1 && (lastValid - lastBad) > 3) {
                                boolean engValid = true;
                                String newBlockStr = r.getText();
                                if(mUsingEnglish){
                                    // For English, the word is also rejected if it has an
                                    // uncertain character before the centre, or if no certain
                                    // character appears at or past the next blank.
                                    if (lastBad > lastBlank) {
                                        engValid = false;
									}
                                    if (lastValid < nextBlank) {
                                        lastBlank = nextBlank - 1;
										engValid = false;
									}
                                }

                                // A word that ends the line runs to the end of the line text.
                                if (nextBlank < 0) {
                                    nextBlank = newBlockStr.length();
                                }
                                if (engValid && nextBlank > lastBlank + 1) {
                                    // For example, take the line "the quick fox" with the centre
                                    // inside "quick". lastBlank is 3 and nextBlank is 9, so
                                    // substring(4, 9) gives "quick". If the straddling character
                                    // is the 'i' at index 6, midIndex is 6 and wholeMidIndex moves
                                    // from -1 to -1 + (6 - 3) = 2.
                                    newBlockStr = newBlockStr.substring(lastBlank + 1, nextBlank);
                                    // Words from several centre lines are appended with no
                                    // separator, and each one adds to wholeMidIndex.
                                    originString += newBlockStr;
                                    if( midIndex > 0 ){
                                        wholeMidIndex += (midIndex - lastBlank );
                                    }else {
                                        wholeMidIndex += (nextBlank - lastBlank - 1);
                                    }
                                    mResGood = true;
								}
                            }else if ( bad > 3 ){
                                mResGood = false;
                            }

                            Log.d("OCR", "getOriginString = " + originString);
                        } else {
                            tr = r.getRect();

                            // This line missed the centre window. It counts toward the fallback
                            // index only when it also misses the area from the centre to the
                            // bottom-right corner.
                            if (!tr.intersect(midX, midY , image.getWidth(), image.getHeight())) {
                                wholeMayMidIndex += r.getText().length();
                            }
                        }
                    }
                }
                Log.d("OCR", "mitavik res parse finished");
                if (originString.equals("")) {
                    Log.d("OCREngine", "no intersects, use whole. abbyyres=" + tmpWholeStr);
                    originString = tmpWholeStr;
                }

                }catch(Throwable e){
                    originString = "";
                    Log.e("OCREngine", "Exception", e);
                }
            } else {
                result.setResultType(OCRResult.RESULT_TYPE.FAIL);
                return result;
            }

            result.setConf(conf);
            final ResultProcessor.Word word = new ResultProcessor.Word(originString, conf);

            if( wholeMidIndex < 0 ){
                wholeMidIndex = wholeMayMidIndex;
            }
            // pickMiddle runs before judge, and both run before isValid and getWord are read.
            word.pickMiddle(wholeMidIndex);
            word.judge();

            if (word.isValid()) {
                result.setResultType(OCRResult.RESULT_TYPE.SUCESS);
                // A one-letter word is downgraded to INVALID when its centre character was
                // uncertain or when no character straddled the centre. Its text is still stored.
                if( word.getWord().length() == 1 && midUnCertain ){
                    result.setResultType(OCRResult.RESULT_TYPE.INVALID);//exclude all len == 1
                }
                result.setResult(word.getWord());
                float u = word.getUpcaseRate();
                if( u >= 0){
                    result.setNeedCallAddLetter(true);
                }else {
                    result.setNeedCallAddLetter(false);
                }
                setWorking(false);
            } else {
                result.setResultType(OCRResult.RESULT_TYPE.INVALID);
                result.setResult(word.getWord());
                setWorking(false);
            }
        }
        return result;
    }

    /**
     * Returns 1 for a null rectangle or when PictureHelper throws; otherwise it returns the
     * helper's value.
     */
    private float getPictureQuarity(Rect rec){
        if( rec == null ) return 1.f;
        try{
            return PictureHelper.getPictureQuarity(rec);
        }catch( Exception e){

        }
        return 1.f;
    }


    private Engine mEngine = null ;

    /**
     * Runs only when Engine.getInstance() is null. It finds the OCR data directory, copying the
     * files first when no path is known and returning if the copy fails. It then loads the
     * MobileOcrEngine native library, creates the Engine with a file license and builds the
     * manager through initMitavik. Errors are only logged, so a failed load leaves the manager
     * null and later recognition calls return null or FAIL.
     */
    public void initOCREngine(){
        try {
            if (Engine.getInstance() == null) {
                String path = YDFileUtils.getOcrLibsPath();
                if (TextUtils.isEmpty(path)) {
                    if (YDFileUtils.copyOcrLibs()) {
                        path = YDFileUtils.getOcrLibsPath();
                    } else {
                        return;
                    }
                }

	            DataSource assertDir = new DirectoryDataSource(path + "/");

	            List< DataSource > sources = new ArrayList< DataSource >();
	            sources.add( assertDir );

                System.loadLibrary( "MobileOcrEngine" );

	            Engine.DataFilesExtensions extensions = new Engine.DataFilesExtensions( ".mp3", ".mp3", ".mp3" );
	            try{

                    mEngine = Engine.createInstance( sources,
                            new FileLicense( assertDir, "license",Consts.APP_ID_FOR_MITAVIK),
                            extensions
                    );
	                initMitavik(RecognitionLanguage.English);// 不初始化不能调用abbyyOcrManager

	            }catch(Throwable e){
	            	YLog.exception(e, "Mitavik Engine.createInstance load so error", 100);
	            }
            }
        } catch (Exception ex) {
            YLog.exception(ex, "OCREngine initOCREngine error", 100);
        }
    }

    private OCREngine(){
    }

    public void setSelBox(Rect selBox) {
        this.selBox = selBox;
    }

    public Rect getSelBox() {
        return selBox;
    }

    public void setMainHandler( Handler handler ){
        mainHandler = handler ;
    }

    public Handler getMainHandler(){
        return mainHandler ;
    }

    public void setOCREngineInitialed(boolean isOCREngineInitialed) {
        this.isOCREngineInitialed = isOCREngineInitialed;
    }

    public boolean isOCREngineInitialed() {
        return isOCREngineInitialed;
    }

    /**
     * Registers a listener for the OCR_INIT token that sets the initialized flag and then
     * unregisters itself, then queues initOCREngine under the same token. The flag is set from the
     * listener, not inside initOCREngine, whose failures are only logged. Each call made before
     * the flag turns true registers and queues again.
     */
    public void initOCREngineIfNeed(){
        if ( !getInstance().isOCREngineInitialed() ) {
            UIOperateController.getInstance().registerListener(UIOperateController.OCR_INIT,
                    new UIOperateController.OperationFinishListener() {
                        @Override
                        public void operationFinish(int token, Object Result) {
                            if (UIOperateController.OCR_INIT == token) {
                                OCREngine.getInstance().setOCREngineInitialed(true);
                                UIOperateController.getInstance().unRegisterListener(UIOperateController.OCR_INIT);
                            }
                        }
                    });
            UIOperateController.getInstance().addCommand(UIOperateController.OCR_INIT,
                    new UIOperateController.DictRunnable() {
                        @Override
                        public void run() {
                            OCREngine.getInstance().initOCREngine();
                        }
                    });
        }
    }

    /**
     * Synchronized so that a thread polling isWorking sees the value written by another thread
     * running doOCR.
     */
    public synchronized void setWorking(boolean isWorking){
        this.isWorking = isWorking;
    }

    public synchronized boolean isWorking(){
        return isWorking ;
    }

    /**
     * Passed to every recognizeText call. It returns false for each progress report and ignores
     * rotation and prebuilt-word notifications.
     */
    public RecognitionManager.RecognitionCallback mRecognitionCallback = new RecognitionManager.RecognitionCallback() {

        @Override
        public boolean onRecognitionProgress(int progressPercentage,
                int secondsLeft) {
            return false;
        }


        @Override
        public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
        }

        @Override
        public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutsProvider) {
        }
    };

}
