/*
 * Base vocalizer wired to NativeVocalizerImpersonator, using the given worker handler or, when
 * none is passed, a new handler from Factory.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

public class VocalizerImpersonator extends VocalizerBase {
    VocalizerImpersonator(NMTHandler workerThreadHandler) {
        super(new NativeVocalizerImpersonator(), workerThreadHandler);
    }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        return Factory.createNMTHandler();
    }
}
