/*
 * Identifies one dictionary query by its kind, word and optional dictionary id, with the kind
 * taken from the token constants. The three-argument constructor also stamps a random UUID and the
 * start time. The two-argument constructor leaves uuid null and startTime at 0.
 */
package com.youdao.dict.model;

import java.util.UUID;

public class DictRequest {

    public static final int NO_QUERY_TOKEN = 0;
    public static final int LOCAL_DICT_QUERY_TOKEN = 1;
    public static final int LOCAL_DICT_QUERY_MUILTI_CASE_TOKEN = 2;
    public static final int LOCAL_SUGGEST_QUERY_TOKEN = 3;
    public static final int NOTES_QUERY_TOKEN = 4;
    public static final int OFFLINE_DICT_QUERY_TOKEN = 5;
    public static final int WEB_DICT_QUERY_TOKEN = 6;
    public static final int WEB_TRAN_QUERY_TOKEN = 7;
    public static final int WEB_WIKI_SEARCH_TOKEN = 8;
    public static final int WEB_WIKI_DETAIL_TOKEN = 9;
    public static final int CUSTOM_MESSAGE_TOKEN = 10;
    public static final int LOCAL_OCR_PATCH_TOKEN = 11;
    public static final int LOCAL_OCR_QUERY_TOKEN = 12;

    public String word;
    public int queryToken;

    public String dictId;
    public UUID uuid;
    public long startTime;

    public DictRequest(int queryToken, String word) {
        this.queryToken = queryToken;
        this.word = word;
    }

    public DictRequest(int queryToken, String word, String dictId) {
        this.uuid = UUID.randomUUID();
        this.queryToken =  queryToken;
        this.word = word;
        this.dictId = dictId;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        // Unequal hash codes are rejected before any fields are compared. Two-argument requests
        // with the same token and word can compare equal because both uuids are null, while
        // three-argument requests differ by their random UUIDs.
        if (o != null && this.hashCode() == o.hashCode() && o instanceof DictRequest) {
            DictRequest request = (DictRequest) o;
            ret = (uuid == null ? request.uuid == null : uuid.equals(request.uuid)) && queryToken == request.queryToken && word.equals(request.word) && dictId == request.dictId;
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so equal requests share a hash. A null
        // uuid or word appears as null in the joined string.
        return (uuid + ":" + queryToken + ":" + word + ":" + dictId).hashCode();
    }
}
