/*
 * Mutable record of one translation entry: two LanguageAbbrModel language descriptions plus the
 * source text, the translation, the voice file path, the stored id and a timestamp. It has only
 * plain getters and setters and no logic.
 */
package com.youdao.ydvoicetranslator.model;

public class VoiceModel {

    /**
     * id 数据库中存储的id
     * sourceStr 待翻译语音转换的原文
     * translationStr 原文翻译后的译文
     * translationVoicePath 译文转换的语音文件路径
     * timestamp 该条翻译记录产生的时间，时间戳
     */
    private int id;
    /**
     * These two language descriptions are not covered by the comment above; both stay null until
     * they are set.
     */
    private LanguageAbbrModel abbrModel;
    private LanguageAbbrModel targetAbbrModel;
    private String sourceStr;
    private String translationStr;
    private String translationVoicePath;
    private long timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LanguageAbbrModel getAbbrModel() {
        return abbrModel;
    }

    public void setAbbrModel(LanguageAbbrModel abbrModel) {
        this.abbrModel = abbrModel;
    }

    public LanguageAbbrModel getTargetAbbrModel() {
        return targetAbbrModel;
    }

    public void setTargetAbbrModel(LanguageAbbrModel targetAbbrModel) {
        this.targetAbbrModel = targetAbbrModel;
    }

    public String getSourceStr() {
        return sourceStr;
    }

    public void setSourceStr(String sourceStr) {
        this.sourceStr = sourceStr;
    }

    public String getTranslationStr() {
        return translationStr;
    }

    public void setTranslationStr(String translationStr) {
        this.translationStr = translationStr;
    }

    public String getTranslationVoicePath() {
        return translationVoicePath;
    }

    public void setTranslationVoicePath(String translationVoicePath) {
        this.translationVoicePath = translationVoicePath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
