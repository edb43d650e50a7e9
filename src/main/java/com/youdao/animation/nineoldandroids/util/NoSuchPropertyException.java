package com.youdao.animation.nineoldandroids.util;

/** An exception that signals that a particular Property
 *  is not implemented on the given target object.
 */
public class NoSuchPropertyException extends RuntimeException{

    /**
     * The message is passed unchanged to RuntimeException, so callers need not declare or catch
     * it.
     */
    public NoSuchPropertyException(String s) {
        super(s);
    }
}
