/*
 * Handles push broadcasts whose action matches PushManager's. The "message" extra is parsed as a
 * JSON array of messages, and one statistics event is recorded per broadcast. Each message's
 * content is then shown, and private messages are acknowledged back to the push service. An
 * unparseable array is logged and dropped, while bad entries inside it are skipped one by one.
 */
package com.youdao.translator.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.push.models.PushInfo;
import com.youdao.translator.push.models.PushMsg;
import com.youdao.yjson.YJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored before the extra is read.
        if (intent == null || !PushManager.isPushAction(intent.getAction()))
            return;
        String msgString = intent.getStringExtra("message");
        if (msgString != null) {
            YLog.d("receive message : " + msgString);
            try {
                List<PushMsg> msgList = parseJsonList(msgString);
                sendMessageLog(msgList);
                showPushMsg(context, msgList);
                checkPrivateMsg(context, msgList, msgString);
                YLog.d("Parse end!");
            } catch (JSONException e) {
                YLog.e("can't parse msg:" + msgString);
            }
        }
    }

    public void showPushMsg(Context context, List<PushMsg> msgList) {
        if (msgList == null || msgList.size() == 0) return;
        for (PushMsg pMsg : msgList) {
            try {
                JSONObject msg;
                if ((msg = pMsg.getMessage()) != null) {
                    // The content field is itself a JSON string that is parsed into PushInfo. Any
                    // exception while handling one message is caught below, so later messages
                    // still run.
                    String msgString = msg.optString("content");
                    PushInfo pushInfo = YJson.getObj(msgString, PushInfo.class);
                    // Only the "push_update" type triggers doPush; every other type just calls
                    // getValue.
                    if (!TextUtils.isEmpty(pushInfo.getType()) && "push_update".equals(pushInfo.getType())) {//版本更新提示
                        pushInfo.doPush(context);
                    } else {
                        pushInfo.getValue();
                    }
                }
            } catch (Exception e) {
                YLog.e("can't parse msg: " + pMsg.getMessageString());
            }
        }
    }

    private void sendMessageLog(List<PushMsg> msgList) {
        // Exactly one event is recorded per broadcast, whatever the number of messages.
        Stats.doEventStatistics(Stats.StatsType.action, "app_push");
    }

    private void checkPrivateMsg(Context context, List<PushMsg> msgList,
                                 String msgString) {
        try {
            // Only the first message's type is checked. When it is 2, the whole raw string, with
            // every message in it, is acknowledged.
            if (msgList != null && msgList.size() != 0
                    && msgList.get(0).getType() == 2) {
                PushManager.getPushManager(context).ackMessage(context, PushManager.getDomain(), msgString);
            }
        } catch (Exception e) {
            YLog.e("check private msg: " + msgString);
        }
    }

    private List<PushMsg> parseJsonList(String jsonString) throws JSONException {
        JSONArray orgMsgArray = new JSONArray(jsonString);
        int len = orgMsgArray.length();
        List<PushMsg> ret = new ArrayList<PushMsg>(len);
        for (int i = 0; i < len; i++) {
            try {
                JSONObject msg = orgMsgArray.getJSONObject(i);
                // An entry that is not an object, or that create rejects, is skipped silently, so
                // the list can be shorter than the array.
                ret.add(PushMsg.create(msg));
            } catch (JSONException e) {
                ;
            }
        }
        return ret;
    }

}
