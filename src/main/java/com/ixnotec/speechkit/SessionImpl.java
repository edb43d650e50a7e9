package com.ixnotec.speechkit;

import android.content.Context;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;

import org.json.JSONObject;

/**
 * A Session is used to perform various types of transactions using an application-defined set of services.
 * 
 */
class SessionImpl implements Session {

	/**
	 * Holds the shared cloud services and default options for all transactions; release() frees
	 * the services once.
	 */
	private Context _androidContext = null;
	private Transaction.Options _defaultOptions;
	private CloudServices _cloudServices;
	private AudioPlayer _audioPlayer;
	private boolean _isReleased;

	/**
	 * Create a new Session.
	 * @param context A non-null android context.
	 * @param defaultOptions The default set of options to be used by default when creating transactions.
	 * @param cloudServices 
	 * @param audioPlayer 
	 */
	public SessionImpl(Context context, Transaction.Options defaultOptions, CloudServices cloudServices, AudioPlayer audioPlayer) {

		_androidContext = context;
		_defaultOptions = defaultOptions;
		_cloudServices = cloudServices;
		_audioPlayer = audioPlayer;
		_isReleased = false;
		
		// The context is checked only after the fields are assigned, so a null context is stored
		// before the check runs.
		Checker.instance().checkArgForNull("context", _androidContext);
		
		// This sets "eng-USA" only when the supplied defaults name no language.
		// defaultOptions must not be null here, although mergeWithDefaultOptions allows null.
		if (defaultOptions.getLanguage() == null) {
			defaultOptions.setLanguage(new Language("eng-USA"));
		}
	}

	@Override
	public Transaction recognize(Transaction.Options options, Transaction.Listener listener) {
		return this.recognize(null, options, listener);
	}

	/**
	 * Create a recognition transaction.
	 * @param audio The audio you wish to pass to the server. If 'null' audio is recorded by the recognizer and 
	 * streamed to the server.
	 * @param options Options defining the transaction.
	 * @param listener The listener
	 * @return A Transaction 
	 */
	public Transaction recognize(Audio audio, Transaction.Options options, Transaction.Listener listener) {
		// Defaults are merged before the checks, so a required value may come from the defaults
		// instead of options.
		options = mergeWithDefaultOptions(options);
		
		Checker.instance().checkArgForNull("RecognitionType", options.getRecognitionType());	
		Checker.instance().checkArgForNull("Language", options.getLanguage());
		Checker.instance().checkArgForNull("DetectionType", options.getDetection());
		Checker.instance().checkArgForNull("listener", listener);	
		
		// A plain recognition sends no service tag or data.
		return this.createRecogTransaction(null, null, audio, options, listener);
	}

	@Override
	public Transaction recognizeWithService(String service, JSONObject data, Transaction.Options options, Transaction.Listener listener) {
		return this.recognizeWithService(service, data, null, options, listener);
	}

	/**
	 * Create a service recognition transaction. 
	 * @param service Service tag associated with the request. This is forwarded to the application server.
	 * @param data Optional JSONObject data to be sent along with the request.
	 * @param audio The audio you wish to pass to the server. If 'null' audio is recorded by the recognizer and 
	 * streamed to the server. 
	 * @param options Options defining the transaction.
	 * @param listener The listener
	 * @return A Transaction.
	 */
	public Transaction recognizeWithService(String service, JSONObject data, Audio audio, Transaction.Options options, Transaction.Listener listener) {
		options = mergeWithDefaultOptions(options);
		
		// Unlike recognize, this does not check RecognitionType.
		Checker.instance().checkArgForNull("Service", service);
		Checker.instance().checkArgForNull("Language", options.getLanguage());
		Checker.instance().checkArgForNull("DetectionType", options.getDetection());
		Checker.instance().checkArgForNull("listener", listener);

		
		return this.createRecogTransaction(service, data, audio, options, listener);
	}

	RecogTransaction createRecogTransaction(String service, JSONObject data, Audio audio, Transaction.Options options, Transaction.Listener listener) {		
		RecogTransaction recogTransaction = null;
		try {
			recogTransaction = TransactionFactory.instance().buildRecogTransaction(this, options, listener, service, data, audio); 
		} catch (RecognitionException e) {
			Logger.instance().error(this, e.getMessage());
			// On a build failure the listener gets onError with a null transaction, and this
			// method returns null.
			listener.onError(null, "Verify that the Recognition options are properly set", e);
		}
		return recogTransaction;
	}

	/**
	 * Create a new transaction for an app server command tag
	 * @param service Tag to identify in the request the intended recipient of the data
	 * @param data JSON dictionary of key/value pairs
	 * @param options Options defining the transaction
	 * @param listener Listener that will be called for different stages of the transaction
	 * @return A Transaction
	 */
	@Override
	public Transaction transactionWithService(String service, JSONObject data, Transaction.Options options, Transaction.Listener listener) {
		options = mergeWithDefaultOptions(options);
		
		Checker.instance().checkArgForNull("Service", service);
		// Service transactions need data, because every value in it is posted as a String.
		Checker.instance().checkArgForNull("Data", data);
		Checker.instance().checkArgForNull("Language", options.getLanguage());
		Checker.instance().checkArgForNull("listener", listener);
				
		return TransactionFactory.instance().buildServiceTransaction(this, options, listener, service, data);
	}	

	@Override
	public Transaction speakString(String text, Transaction.Options options, Transaction.Listener listener) {
		return this.speak(text, false, options, listener);
	}

	@Override
	public Transaction speakMarkup(String markup, Transaction.Options options, Transaction.Listener listener) {
		return this.speak(markup, true, options, listener);		
	}

	Transaction speak(String input, boolean isSsml, Transaction.Options options, Transaction.Listener listener) {
		// Unlike the other entry points, the listener is checked before the merge.
		Checker.instance().checkArgForNull("listener", listener);	
		options = mergeWithDefaultOptions(options);
		
		return TransactionFactory.instance().buildTtsTransaction(this, input, isSsml, options, listener);		
	}
	

	/**
	 * Release the resources held by the CloudServices instance.
	 * Call release() after you are done with this object. After release() returns, the object must not be used.
	 */
	void release() {
		// Guarded so that an explicit release followed by finalize releases the cloud services
		// only once.
		if (!_isReleased) {
			_cloudServices.release();
			_isReleased = true;
		}
	}

	@Override
	protected void finalize() {
		// Releases the services if the caller never did.
		this.release();
	}

	@Override
	public void setDefaultOptions(Transaction.Options options) {
		_defaultOptions = options;
	}

	Transaction.Options getDefaultOptions() {
		return _defaultOptions;
	}

	public CloudServices getCloudServices() {
		return _cloudServices;
	}

	@Override
	public AudioPlayer getAudioPlayer() {
		return _audioPlayer;
	}

	Transaction.Options mergeWithDefaultOptions(Transaction.Options options) {
		// Null options become empty options, so the defaults supply every value.
		if (options == null) {
			options = new Transaction.Options();
		}		
		
		Transaction.Options defaultOptions = this.getDefaultOptions();
		if (defaultOptions != null) {
			// The defaults object's merge produces the result, so null defaults leave options
			// unmerged.
			options = defaultOptions.merge(options);	
		}
		
		return options;
	}
}
