package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.sse.Sse;

/**
 * <p>SseProxy is a wrapper for the {@link Sse} object.
 * 
 * <p>It operates in a worker thread and it is therefore, non-blocking.</br>
 * It aims to be thread-safe i.e. SseProxy can be accessed from any thread, but in reality it will perform operations asynchronously
 * (on the associated worker thread). <br />
 * First thing after creation of a SseProxy is to initialize it. Then you can release it.
 * 
 * <p>SseProxy works only with {@link SsePipe}.
 *
 */
public class SseProxy
{
	
	/**
	 * Creates an SseProxy with a corresponding worker thread.
	 * @param context - The context that provides the needed methods for Sse.
     */
	public SseProxy(Context context) {
	    Checker.checkArgForNull("context", context.getApplicationContext());

		_context = context;

		// The worker thread is started immediately; it is stopped only by release(), so a proxy
		// that is never released keeps its thread.
		_workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.audio.pipes.SseProxy");
		_workerThread.start();
		
		// This handler is created on the constructing thread, and all completion callbacks and
		// state changes are posted back to it.
		_mainThreadHandler = Factory.createNMTHandler();
		_workerThreadHandler = _workerThread.getHandler();
	}

	/**
	 * The listener interface for receiving release status of the SseProxy.
	 */
	public interface ReleaseListener {
		/**
		 *  The method that will be called when the SseProxy was released.
		 */
		public void onReleased();
	}

	/**
	 * The listener interface for receiving initialize status of the SseProxy.
	 */
	public interface InitializeListener {
		/**
		 * The method that will be called when the SseProxy was initialized.
		 * @param success the success result of initialize
		 */
		public void onLoaded(boolean success);
	}
	
	/**
	 * Alias for {@link #initialize(AudioType, FileManager, String, SseTuningType, boolean, InitializeListener)} with a
	 * null {@link InitializeListener}.
	 * @deprecated Replaced by {@link #initialize(AudioType, SseInitParam, FileManager, String, InitializeListener)}.
	 */
	@Deprecated
	public void initialize(final AudioType inputType,
                           final FileManager configDataFileManager,
                           final String configDataFileName,
                           final SseTuningType tuningType,
                           final boolean forVocon) {
		initialize(inputType, configDataFileManager, configDataFileName, tuningType, forVocon, null);
	}
	
	/**
	 * Initializes the Sse on the worker thread. 
	 * 
     * @param inputType - The AudioType the Sse is to process.
     * @param configDataFileManager
     * @param configDataFileName
     * @param tuningType - The tuning type
     * @param forVocon
     * @param listener - a call back to determine if the method succeeded
	 * @deprecated Replaced by {@link #initialize(AudioType, SseInitParam, FileManager, String, InitializeListener)}.
	 */
	@Deprecated
	public void initialize(final AudioType inputType,
                           final FileManager configDataFileManager,
                           final String configDataFileName,
                           final SseTuningType tuningType,
                           final boolean forVocon,
                           final InitializeListener listener) {
	    // This check reads the flag on the caller's thread, but the flag is only set later on the
	    // main-thread handler, so two quick calls can both pass.
	    Checker.checkState(this, !_initialized);
		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// The Sse is created on the worker thread so that its construction and
				// initialization both run there.
				_sse = new Sse(_context);
				
				final boolean success = _sse.initialize(inputType,
                                                        configDataFileManager,
                                                        configDataFileName,
                                                        tuningType, 
                                                        forVocon);
				_mainThreadHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// The proxy is marked initialized whatever the outcome, so release() and
						// getSse() also work after a failed initialization.
						_initialized = true;
						if(listener != null) {
							listener.onLoaded(success);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Initializes the Sse on the worker thread. 
	 * 
     * @param inputType - The AudioType the Sse is to process.
     * @param initParam - A SseInitParam object with the SSE initialization parameters.
     * @param configDataFileManager
     * @param configDataFileName
     * @param listener - a call back to determine if the method succeeded
	 */
	public void initialize(final AudioType inputType,
                           final SseInitParam initParam,
                           final FileManager configDataFileManager,
                           final String configDataFileName,
                           final InitializeListener listener) {
	    Checker.checkState(this, !_initialized);

		_workerThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				_sse = new Sse(_context);
				
				final boolean success = _sse.initialize(inputType,
                                                        initParam,
                                                        configDataFileManager,
                                                        configDataFileName);
				
				_mainThreadHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// The proxy is marked initialized whatever the outcome, so release() and
						// getSse() also work after a failed initialization.
						_initialized = true;
						if(listener != null) {
							listener.onLoaded(success);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Alias for {@link #release(ReleaseListener)} with a null listener.
	 */
	public void release() {
		release(null);
	}

	/**
	 * Releases the internal Sse object and stops its corresponding working thread.
	 * 
	 * <p>The release is performed asynchronously on the worker thread.
	 * 
	 * <p><b>You cannot use the SseProxy anymore after calling release().</b>
	 *  
	 * @param listener - a call back to determine if the method succeeded
	 */
	public void release(final ReleaseListener listener) {
        // release() requires the initialize callback to have completed; calling it before the
        // listener fires fails this check.
        Checker.checkState(this, _initialized);

		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// The Sse is released on the worker thread, the same thread it was initialized on.
				_sse.release();
				_sse = null;
				
				_mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// The worker thread is stopped only after its own release work has
						// finished, by posting the stop to the main handler.
						_workerThread.stop();							
						_initialized = false;
						
						if(listener != null) {
							listener.onReleased();
						}
					}
				});
			}
		});
	}

	/**
	 * Gets the internal Sse object for the SsePipe to use.
	 * @return Sse, the internal Sse object
	 */
	Sse getSse() {
	    // Pipes call this in their constructor, so the proxy's initialization must have completed
	    // before a pipe is built from it.
	    Checker.checkState(this, _initialized, "SseProxy is not initialized yet.");
		return _sse;
	}
	
	private Sse _sse;
	private boolean _initialized;
	
	private final Context _context;
	private final WorkerThread _workerThread;
	private final NMTHandler _mainThreadHandler;
	private final NMTHandler _workerThreadHandler;
}
