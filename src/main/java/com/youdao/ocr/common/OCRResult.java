/*
 * Mutable holder for one OCR outcome: the recognized text, a confidence value, a result type, and
 * flags for dictionary membership and letter adding.
 */
package com.youdao.ocr.common;

public class OCRResult{
    /**
     * 存储OCR的结果
     *
     */
    private String result;
    private int conf;
    private boolean needCallAddLetter;
    private RESULT_TYPE result_type;
    /**
     * OCRJobRunnable checks the dictionary only for SUCESS, clears the text for FAIL and ABORT,
     * and keeps it for a quick INVALID.
     */
    public enum RESULT_TYPE{SUCESS, FAIL, ABORT, INVALID};
    private boolean isInLocalDict;

    /**
     * Unlike the no-argument constructor, which starts as SUCESS, this one leaves the result type
     * null and both flags false.
     */
    public OCRResult(String result, int conf) {
        super();
        this.result = result;
        this.conf = conf;
    }

    public OCRResult(){
        needCallAddLetter = false;
        result_type = RESULT_TYPE.SUCESS;
        isInLocalDict = false;
    }

    public void setResult(String result){
        this.result = result;
    }

    public void setConf(int conf){
        this.conf = conf;
    }

    public String getResult(){
        return result;
    }

    public int getConf(){
        return conf;
    }

    public void setResultType(RESULT_TYPE result_type){
        this.result_type = result_type;
    }

    public RESULT_TYPE getResultType(){
        return result_type;
    }

    public void setIsInLocalDict(boolean isInLocalDict) {
        this.isInLocalDict = isInLocalDict;
    }

    public boolean isInLocalDict() {
        return isInLocalDict;
    }

    public void setNeedCallAddLetter(boolean needCallAddLetter) {
        this.needCallAddLetter = needCallAddLetter;
    }

    public boolean needCallAddLetter() {
        return needCallAddLetter;
    }

}
