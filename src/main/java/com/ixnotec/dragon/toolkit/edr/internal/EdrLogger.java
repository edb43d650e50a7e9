/*
 * Bridges log messages from the native engine into the toolkit Logger. registerCallback hands this
 * listener to edr.EDRRegisterLogCallback, the engine then calls log for each message, and
 * unregisterCallback removes it. log maps the integer level to an EDRLogLevel and forwards the
 * message to the Logger method of matching severity.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRLogLevel;
import com.ixnotec.dragon.toolkit.edr.internal.jni.ILogListener;
import com.ixnotec.dragon.toolkit.edr.internal.jni.edr;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

public class EdrLogger implements ILogListener {
    public void registerCallback()
    {
        edr.EDRRegisterLogCallback(EdrLogger.this);
    }

    public void unregisterCallback()
    {
        // Passing null registers no listener in place of this one.
        edr.EDRRegisterLogCallback(null);
    }

    public void log(String id, int level, String msg)
    {
        EDRLogLevel edrLevel = EDRLogLevel.intToEnum(level);

        // S2 logs are passed on without an id
        if (id.equals("S2")) {
            id = null;
        }

        switch(edrLevel) {
            case EDRLOGLEVEL_TRACE:
                Logger.verbose(id, msg);
                break;
            case EDRLOGLEVEL_DEBUG:
                Logger.debug(id, msg);
                break;
            case EDRLOGLEVEL_INFO:
                Logger.info(id, msg);
                break;
            case EDRLOGLEVEL_WARNING:
                Logger.warn(id, msg);
                break;
            case EDRLOGLEVEL_ERROR:
                Logger.error(id, msg);
                break;
            // FATAL has no Logger method of its own, so it is sent at error severity.
            case EDRLOGLEVEL_FATAL:
                Logger.error(id, msg);
                break;
            // Levels outside the six listed cases are dropped without being logged.
            default:
                break;
        }
    }
}
