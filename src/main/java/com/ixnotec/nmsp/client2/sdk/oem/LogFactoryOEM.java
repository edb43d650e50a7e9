/*
 * Hands out a new LogOEM for the given class on every call.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.LogFactory;

public class LogFactoryOEM extends LogFactory {

    public static Log getLog(Class _class) {
        return new LogOEM(_class);
    }

}
