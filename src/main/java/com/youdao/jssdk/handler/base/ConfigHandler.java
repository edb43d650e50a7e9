/*
 * Registers handlers for the method names a page lists in jsApiList and then replies ok. Names
 * matching a YdkInterface constant get a new instance of that constant's class. Other names are
 * resolved by calling ReflectionUtils.tryInvoke on the target object, and a non-null result is
 * used. Each new handler receives the manager before it is added under its name, replacing
 * whatever addHandler keeps for that name.
 */
package com.youdao.jssdk.handler.base;

import com.google.gson.JsonArray;
import com.youdao.jssdk.YDKManager;
import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.common.util.ReflectionUtils;
import com.youdao.jssdk.common.util.YDKMsgUtils;
import com.youdao.jssdk.handler.YdkInterface;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

public class ConfigHandler extends BaseJsHandler {
    /**
     * Hides the inherited manager field, so handle works with the manager given to the
     * constructor.
     */
    private YDKManager mYdkManager;
    private Object mTarget;

    public ConfigHandler(YDKManager ydkManager, Object target) {
        this.mYdkManager = ydkManager;
        this.mTarget = target;
    }

    @Override
    public void handle(Message message) {
        JsonArray jsApiList = YDKMsgUtils.optJsonArray(message, "jsApiList", new JsonArray());

        int count = jsApiList.size();
        for (int i = 0; i < count; i++) {
            String method = jsApiList.get(i).getAsString();
            //记录一下某个Method是被ConfigHandler的
            mYdkManager.addConfigMethod(method);

            YdkInterface baseApi = null;
            try {
                // valueOf throws IllegalArgumentException for a name with no matching constant,
                // which leaves baseApi null and sends that name down the reflection path.
                baseApi = YdkInterface.valueOf(method);
            } catch (IllegalArgumentException e) {
                //ignore
            }
            if (baseApi != null) {
                try {
                    // A failed instantiation is swallowed, so the name stays recorded as
                    // configured but gets no handler.
                    BaseJsHandler handler = baseApi.getHandler().newInstance();
                    handler.setYdkManager(mYdkManager);
                    mYdkManager.addHandler(method, handler);
                } catch (InstantiationException e) {
                    //ignore
                } catch (IllegalAccessException e) {
                    //ignore
                }
            } else {//在需要通过反射获取Handler时
                BaseJsHandler handler = (BaseJsHandler) ReflectionUtils.tryInvoke(mTarget, method);
                if (handler != null) {
                    handler.setYdkManager(mYdkManager);
                    mYdkManager.addHandler(method, handler);
                }
            }
        }
        // The reply is ok whatever number of names resolved, including an empty or missing
        // jsApiList.
        mYdkManager.response(message, JsonUtils.makeOkJsonObject());
    }
}
