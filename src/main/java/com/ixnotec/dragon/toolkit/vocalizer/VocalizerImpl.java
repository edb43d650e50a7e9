package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Chooses the Expressive native engine for VOCALIZER_EXPRESSIVE and Automotive for any other
 * engine value.
 */
final class VocalizerImpl extends VocalizerBase {
    private WorkerThread _workerThread;

    /**
     * Create a new Vocalizer!
     * @param   engine  The framework to be used.
     * @param   fileManager Provides access to the model files.
     */
    public VocalizerImpl(Engine engine, FileManager fileManager) {
        this(engine, fileManager, null);
    }

    /**
     * Create a new Vocalizer!
     * @param   engine  The framework to be used.
     * @param   fileManager Provides access to the model files.
     * @param workerThread  The worker thread handler
     */
    public VocalizerImpl(Engine engine, FileManager fileManager, NMTHandler workerThread) {
        super((engine == Engine.VOCALIZER_EXPRESSIVE ? new NativeVocalizerExpressiveImpl(fileManager) : new NativeVocalizerAutomotiveImpl(fileManager)), workerThread);
        // Runs after super(), so a null fileManager has already reached the native constructor
        // before this check.
        Checker.checkArgForNull("fileManager", fileManager);
    }

    @Override
    public void release() {
        super.release();

        if (_workerThread != null) {
            _workerThread.stop();
            _workerThread = null;
        }
    }

    /**
     * Called from the superclass constructor, before this class's field initialisers run;
     * _workerThread has no initialiser, so the value assigned here is kept.
     */
    protected NMTHandler getWorkerThreadHandler() {
        //Create a stoppable worker thread and return its handler
        _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.vocalizer.VocalizerImpl");
        _workerThread.start();
        return _workerThread.getHandler();
    }
}
