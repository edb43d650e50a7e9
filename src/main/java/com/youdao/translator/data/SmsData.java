/*
 * threadId, person, protocol, hasRead and serviceCenter have setters but no getters, so they can
 * be filled but not read back through this class. The other fields have both getters and setters.
 */
package com.youdao.translator.data;

/**
 * One row of the SMS content provider.
 */
public class SmsData {
    private int id;
    private int threadId;
    private String address;
    private String person;
    /**
     * A long, because the provider gives the date as milliseconds since the epoch.
     */
    private long date;
    private int protocol;
    /**
     * Kept as an int, the way the provider stores it, not as a boolean.
     */
    private int hasRead;
    private int status;
    /**
     * The provider's numeric message type, stored without any range check.
     */
    private int type;
    private String body;
    private String serviceCenter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setHasRead(int hasRead) {
        this.hasRead = hasRead;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setServiceCenter(String serviceCenter) {
        this.serviceCenter = serviceCenter;
    }
}
