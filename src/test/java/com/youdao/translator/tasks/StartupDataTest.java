/*
 * Checks that launching the app to its main screen unpacks the bundled translation data.
 * startAndLoad drives the main looper until loading ends, and the test then inspects the unpacked
 * files, the removed archive and the engine's package flags.
 */
package com.youdao.translator.tasks;

import android.os.Looper;

import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.activity.AppStartTest;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.common.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupDataTest {

    /** Idles the main looper until the main screen has loaded its start-up data. */
    public static MainActivity startAndLoad() throws Exception {
        MainActivity main = AppStartTest.startMain(AppStartTest.launch(true));
        // Polls at most 200 times with 50 ms sleeps, about ten seconds in all, and idles the main
        // looper each round so posted loading callbacks can run. The assert below fails if loading
        // never finishes.
        for (int i = 0; i < 200 && main.isLoadingData(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(main.isLoadingData());
        return main;
    }

    @Test
    public void firstStartUnpacksTheShippedDataForTheEngine() throws Exception {
        startAndLoad();
        assertTrue(new File(PathUtils.transDataPath(), "e2c/dict.txt").isFile());
        assertTrue(new File(PathUtils.transDataPath(), "c2e").isDirectory());
        assertFalse("the zip is removed once unpacked", new File(PathUtils.dataPath(), "transdata.zip").exists());
        // c2e and e2c flags on, c2j off
        assertTrue(TransEngine.TRANS_PKG_EXIST_ARRAY[0]);
        assertTrue(TransEngine.TRANS_PKG_EXIST_ARRAY[1]);
        assertFalse(TransEngine.TRANS_PKG_EXIST_ARRAY[2]);
    }
}
