package com.youdao.ocr.common;

import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.DirectoryDataSource;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.youdao.translator.camera.CameraTestImages;
import com.youdao.translator.common.utils.YDFileUtils;
import com.youdao.translator.data.LanguageSelectData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.Collections;

import sun.misc.Unsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The word lens's engine. From the start its licence is refused and the engine stays off; the word pick
 * is tried behind that check, on an engine set up as a licensed start would leave it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordLensEngineTest {

    @Before
    public void setUp() {
        LanguageSelectData.getInstance();
    }

    @After
    public void tearDown() {
        Engine.destroyInstance();
        ReflectionHelpers.setField(OCREngine.getInstance(), "mEngine", null);
        ReflectionHelpers.setField(OCREngine.getInstance(), "mitavikOcrManager", null);
    }

    @Test
    public void refusedLicenceLeavesTheEngineOffAndTheWordLensFailing() {
        OCREngine.getInstance().initOCREngine();
        assertNull(Engine.getInstance());
        assertEquals(OCRResult.RESULT_TYPE.FAIL,
                OCREngine.getInstance().doOCR(CameraTestImages.text(300, 80, 40, "apple")).getResultType());
    }

    /** An engine as Engine.createInstance leaves it once its licence is accepted. */
    private static Engine engineBehindTheLicence() throws Exception {
        assertEquals(true, YDFileUtils.copyOcrLibs());
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Engine engine = (Engine) ((Unsafe) theUnsafe.get(null)).allocateInstance(Engine.class);
        ReflectionHelpers.setField(engine, "_dataFilesExtensions", new Engine.DataFilesExtensions(".mp3", ".mp3", ".mp3"));
        ReflectionHelpers.setField(engine, "_dataSources",
                Collections.<DataSource>singletonList(new DirectoryDataSource(YDFileUtils.getOcrLibsPath() + "/")));
        ReflectionHelpers.setStaticField(Engine.class, "_instance", engine);
        ReflectionHelpers.callStaticMethod(Class.forName("com.mitavik.mobile.ocr4.RecognitionContext"), "createInstance");
        return engine;
    }

    @Test
    public void wordUnderTheCentreIsPickedFromARealPicture() throws Exception {
        OCREngine ocr = OCREngine.getInstance();
        ReflectionHelpers.setField(ocr, "mEngine", engineBehindTheLicence());
        ReflectionHelpers.callInstanceMethod(ocr, "initMitavik", ClassParameter.from(RecognitionLanguage[].class,
                (Object) new RecognitionLanguage[]{RecognitionLanguage.English}));

        OCRResult word = ocr.doOCR(CameraTestImages.text(480, 90, 40, "the apple tree"));
        assertEquals(OCRResult.RESULT_TYPE.SUCESS, word.getResultType());
        assertEquals("apple", word.getResult());
        assertEquals("the apple tree", ocr.doMitavikOCR(CameraTestImages.text(480, 90, 40, "the apple tree")));
    }
}
