package com.youdao.translator.common.utils;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;

import com.youdao.translator.activity.WebviewActivity;
import com.youdao.ydaccountshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private GridView pick(WebviewActivity activity) {
        ShareSDKManager.getInstance(activity).shareText("Title", "shared words");
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.grid_content);
        assertEquals(8, grid.getAdapter().getCount());
        return grid;
    }

    @Test
    public void systemShareSendsTheAndroidShareIntent() {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        GridView grid = pick(activity);
        grid.performItemClick(null, 7, 7);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("shared words", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void platformsGoToTheirAppsAndAMissingWeChatIsTold() {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        pick(activity).performItemClick(null, 2, 2);
        assertEquals(activity.getString(com.youdao.translator.R.string.weixin_not_install),
                ShadowToast.getTextOfLatestToast());
        pick(activity).performItemClick(null, 4, 4);
        Intent weibo = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sina.weibo", weibo.getPackage());
        assertEquals("shared words", weibo.getStringExtra(Intent.EXTRA_TEXT));
    }
}
