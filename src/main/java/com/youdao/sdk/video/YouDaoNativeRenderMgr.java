/*
 * Keeps one process-wide registry from render names to YouDaoAdRenderer instances, created lazily
 * by the synchronized getRenderMgr. A native response is matched to a renderer through its
 * getRenderName value.
 */
package com.youdao.sdk.video;

import com.youdao.sdk.nativeads.NativeResponse;
import com.youdao.sdk.nativeads.YouDaoAdRenderer;

import java.util.HashMap;
import java.util.Map;

public class YouDaoNativeRenderMgr {
    private static YouDaoNativeRenderMgr videoRenderMgr;
    /**
     * Registering a name again replaces the earlier renderer, and a name mapped to null counts as
     * unregistered; map access itself is not synchronized.
     */
    private Map<String, YouDaoAdRenderer> renders = new HashMap<String, YouDaoAdRenderer>();

    public static synchronized YouDaoNativeRenderMgr getRenderMgr() {
        if (videoRenderMgr == null) {
            videoRenderMgr = new YouDaoNativeRenderMgr();
        }
        return videoRenderMgr;
    }

    public boolean isRegister(String renderName) {
        return renders.get(renderName) != null;
    }

    /**
     * response must not be null.
     */
    public boolean isRegister(NativeResponse response) {
        return renders.get(response.getRenderName()) != null;
    }

    public void registerRender(String renderName, YouDaoAdRenderer youDaoAdRenderer) {
        renders.put(renderName, youDaoAdRenderer);
    }

    public YouDaoAdRenderer getRender(String renderName) {
        return renders.get(renderName);
    }

}
