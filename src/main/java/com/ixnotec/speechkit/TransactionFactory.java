package com.ixnotec.speechkit;

import org.json.JSONObject;

/**
 * This factory provides means of creating concrete 
 * transactions (RecogTransaction, TtsTransaction or ServiceTransaction)
 *
 */
class TransactionFactory {

	/**
	 * A lazily created singleton; setInstance lets another factory be swapped in. There is no
	 * synchronization.
	 */
	private static TransactionFactory _instance;
	
	public static TransactionFactory instance() {
		if (_instance == null) {
			_instance = new TransactionFactory();
		}
		return _instance;
	}
	
	static void setInstance(TransactionFactory instance) {
		_instance = instance;
	}
	
	/**
	 * Builds a RecogTransaction from a set of options and a listener
	 * @throws RecognitionException
	 */
	public RecogTransaction buildRecogTransaction(SessionImpl session, Transaction.Options options, Transaction.Listener transactionListener) throws RecognitionException {
		return buildRecogTransaction(session, options, transactionListener, null, null, null);
	}	
	
	/**
	 * Builds a RecogTransaction from a set of options, a listener and audio
	 * @throws RecognitionException
	 */
	public RecogTransaction buildRecogTransaction(SessionImpl session, Transaction.Options options, Transaction.Listener transactionListener, Audio audio) throws RecognitionException {
		return buildRecogTransaction(session, options, transactionListener, null, null, audio);
	}
	
	public RecogTransaction buildRecogTransaction(SessionImpl session, Transaction.Options options, Transaction.Listener transactionListener, 
			String service, JSONObject data) throws RecognitionException {
		return this.buildRecogTransaction(session, options, transactionListener, service, data, null);
	}
	
	public RecogTransaction buildRecogTransaction(SessionImpl session, Transaction.Options options, Transaction.Listener transactionListener, 
			String service, JSONObject data, Audio audio) throws RecognitionException {
		
		// The RecogTransaction constructor may throw RecognitionException, which passes straight
		// to the caller.
		return new RecogTransaction(session, options, transactionListener, service, data, audio);
	}

	/**
	 * Creates and returns a new TTS Transaction
	 * @param session Session making the request
	 * @param input the input to be generated
	 * @param isSsml flag SSML or text
	 * @param options options for the Tts request/response
	 * @param listener Listener to be called by the services as the request progresses.
	 * @return TtsTransaction the new Tts Transaction
	 */
	public TtsTransaction buildTtsTransaction(SessionImpl session, String input, boolean isSsml, Transaction.Options options, Transaction.Listener listener) {
		// The TTS request is sent from inside the constructor.
		return new TtsTransaction(session, input, isSsml, options, listener);
	}

	/**
	 * Creates ands returns a new Service Transaction
	 * @param session Session making the request
	 * @param options options for the Service request/response
	 * @param transactionListener Listener to be called by the core services as the request progresses.
	 * @param service An application specific tag to be sent along with the request
	 * @param data A JSONObject to be posted to the server of format [String:String]
	 * @return the new ServiceTransaction
	 */
	public ServiceTransaction buildServiceTransaction(SessionImpl session, Transaction.Options options, Transaction.Listener transactionListener, 
			String service, JSONObject data) {
		// The service request is sent from inside the constructor.
		return new ServiceTransaction(session, options, transactionListener, service, data);
	}
}
