/*
 * Runs OCR jobs through the shared UI operation controller, keyed by a request code, and passes
 * results on to a caller's Handler. newInstance prepares the OCR engine and stores the handler and
 * code; doOCR queues a job for a bitmap under that code. registerOCRListener lists this object
 * with the controller for the code, and unregisterOCRListener removes it. When a job finishes,
 * operationFinish sends the handler a message whose what is the request code and whose obj is the
 * OCRResult or null.
 */
package com.youdao.translator.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.youdao.ocr.common.OCREngine;
import com.youdao.ocr.common.OCRJobRunnable;
import com.youdao.ocr.common.OCRResult;
import com.youdao.ocr.controller.UIOperateController;

public class OCRProcessor implements UIOperateController.OperationFinishListener{

    private Handler handler;
    private int reqCode;

    public static OCRProcessor newInstance(@NonNull Context context,
                                           @NonNull Handler handler,
                                           int reqCode) {
        OCREngine.getInstance().initOCREngineIfNeed(context);
        OCRProcessor processor = new OCRProcessor();
        processor.handler = handler;
        processor.reqCode = reqCode;
        return processor;
    }

    /**
     * 执行单条接口ocr
     * @param res 图片
     */
    public void doOCR(@NonNull Bitmap res, String lang){
        OCRJobRunnable ocrJob = new OCRJobRunnable();
        ocrJob.setPara(res);
        UIOperateController.getInstance().addCommand(reqCode, ocrJob);
    }

    public void registerOCRListener(){
        UIOperateController.getInstance().registerListener(reqCode, this);
    }

    public void unregisterOCRListener() {
        UIOperateController.getInstance().unRegisterListener(reqCode);
    }

    @Override
    public void operationFinish(int token, Object result) {

        // Results for other tokens, or with no handler, are dropped; e.g. with reqCode 5 a token
        // of 7 sends nothing.
        if (reqCode == token && handler != null) {

            OCRResult ocrResult = (OCRResult) result;
            Message message = handler.obtainMessage();
            message.what = reqCode;
            // Only a SUCESS result with non-empty text becomes the message object; failures and
            // empty text still send a message with the same what but obj null, so the handler must
            // check obj.
            if (result != null && (ocrResult.getResultType() == OCRResult.RESULT_TYPE.SUCESS)
                    && !TextUtils.isEmpty(ocrResult.getResult())) {
                message.obj = ocrResult;
            } else {
                message.obj = null;
            }
            handler.sendMessage(message);
        }
    }

}
