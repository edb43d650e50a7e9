/*
 * Connects a caller to the shared OCR command queue. Jobs are queued under a request code, and
 * finished operations come back through operationFinish, which forwards the ones that match to the
 * caller's Handler as a message whose what is that code. The listener must be registered before
 * results can arrive and unregistered on teardown.
 */
package com.youdao.translator.camera.func;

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

public class OCRProcessor implements UIOperateController.OperationFinishListener {

    private int reqCode;
    private Handler handler;

    /**
     * Makes sure the OCR engine is initialized before any job can be queued.
     */
    public static OCRProcessor newInstance(@NonNull Context context, @NonNull Handler handler,
            int reqCode) {
        OCREngine.getInstance().initOCREngineIfNeed();
        OCRProcessor processor = new OCRProcessor();
        processor.handler = handler;
        processor.reqCode = reqCode;

        return processor;
    }

    /**
     * Wraps the bitmap in a job and queues it under this processor's request code.
     */
    public void doOCR(@NonNull Bitmap res, String lang) {
        OCRJobRunnable ocrJob = new OCRJobRunnable();
        ocrJob.setPara(res);
        UIOperateController.getInstance().addCommand(reqCode, ocrJob);
    }

    public void registerOCRListener() {
        UIOperateController.getInstance().registerListener(reqCode, this);
    }

    public void unregisterOCRListener() {
        UIOperateController.getInstance().unRegisterListener(reqCode);
    }


    @Override
    public void operationFinish(int token, Object callback) {
        // Operations for other tokens, or any that finish when there is no handler, are ignored.
        if (reqCode != token || handler == null) {
        } else {
            OCRResult ocrResult = (OCRResult) callback;
            Message message = handler.obtainMessage();
            message.what = reqCode;
            if (callback == null) {
                message.obj = null;
            } else {
                // Only successful results with non-empty text are attached; failures and empty
                // text still send a message with a null obj, which tells the receiver the job
                // finished.
                if (ocrResult.getResultType() == OCRResult.RESULT_TYPE.SUCESS
                        && !TextUtils.isEmpty(ocrResult.getResult())) {
                    message.obj = ocrResult;
                } else {
                    message.obj = null;
                }
            }

            handler.sendMessage(message);
        }
    }
}
