/*
 * Plain holder of an event error: a numeric code and its description, which start as 0 and null
 * until set.
 */
package com.netease.pushservice.event;

/**
 * 事件错误：错误码与描述
 */
public class Error
{
    private int errorType;

    private String errorDes;

    public int getErrorType()
    {
        return errorType;
    }

    public void setErrorType(int errorType)
    {
        this.errorType = errorType;
    }

    public String getErrorDes()
    {
        return errorDes;
    }

    public void setErrorDes(String errorDes)
    {
        this.errorDes = errorDes;
    }
}
