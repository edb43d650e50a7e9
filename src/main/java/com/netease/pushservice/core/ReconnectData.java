/*
 * Holds one domain's reconnect state: a map of users and a map of signatures, both keyed by
 * string, plus broadcast and attachment values that start at "0". Getters return the live maps, so
 * edits made through them change this object.
 */
package com.netease.pushservice.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 某个域的重连数据：用户及其最后消息时间、签名，最后广播与附件时间
 */
public class ReconnectData
{
    private Map<String, String> users = new HashMap<String, String>();

    private Map<String, String> signatures = new HashMap<String, String>();

    private String broadcast = "0";

    private String attachment = "0";

    public Map<String, String> getUsers()
    {
        return users;
    }

    /**
     * Keeps the given map itself rather than a copy, and accepts null.
     */
    public void setUsers(Map<String, String> users)
    {
        this.users = users;
    }

    public Map<String, String> getSignatures()
    {
        return signatures;
    }

    public void setSignatures(Map<String, String> signatures)
    {
        this.signatures = signatures;
    }

    public String getBroadcast()
    {
        return broadcast;
    }

    public void setBroadcast(String broadcast)
    {
        this.broadcast = broadcast;
    }

    public String getAttachment()
    {
        return attachment;
    }

    public void setAttachment(String attachment)
    {
        this.attachment = attachment;
    }
}
