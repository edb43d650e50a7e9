/*
 * Plain holder for a registration result: an integer mask and a success flag, each with a getter
 * and setter.
 */
package com.youdao.translator.push.models;

public class RegisterModel {
    int mask;
    boolean success;

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
