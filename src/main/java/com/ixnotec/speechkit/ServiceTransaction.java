/*
 * Sends an app server command with caller data over the session's cloud services and relays each
 * result to the transaction listener. The constructor does all the work in order: it builds the
 * command settings and the REQUEST_INFO parameter, queues the cloud transaction, then calls
 * finish. The cloud layer then calls back the Listener methods here. onTransactionResult passes
 * each result through ResultParser and reports an interpretation, a service response and, on the
 * final result, success. The recording-related methods return 0 or do nothing.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceTransaction implements Transaction, com.ixnotec.dragon.toolkit.cloudservices.Transaction.Listener {
	
	/**
	 * Timeout passed to the cloud transaction in milliseconds; 60000 ms is one minute.
	 */
	private final int TRANSACTION_TIMEOUT_MS = 60000;
    	
	private com.ixnotec.dragon.toolkit.cloudservices.Transaction _cloudTransaction;
	private SessionImpl _session;
	private Transaction.Listener _transactionListener;
	private ResultParser _resultParser;
	
	ServiceTransaction(SessionImpl session, Transaction.Options options, Transaction.Listener transactionListener, String service, JSONObject data) {
		_session = session;
		_transactionListener = transactionListener;
		_resultParser = new ResultParser();
		
		Data.Dictionary commandSettings = this.createCommandSettings(service, data, options);		
		// This object is passed as the listener, so the cloud layer reports back through the
		// callbacks below.
		_cloudTransaction = new com.ixnotec.dragon.toolkit.cloudservices.Transaction("NDSP_APP_CMD", commandSettings, this, TRANSACTION_TIMEOUT_MS);

		Data.Dictionary transactionParameters = this.createTransactionParameters(data, options);						
		// The REQUEST_INFO parameter is attached before the transaction is queued and finished.
		_cloudTransaction.addParam(new DictionaryParam("REQUEST_INFO", transactionParameters));
										
		_session.getCloudServices().addTransaction(_cloudTransaction, 1);
		_cloudTransaction.finish();
		
	}

	private Data.Dictionary createCommandSettings(String service,
			JSONObject data, Transaction.Options options) {
		
		Data.Dictionary transactionParams = new Data.Dictionary();
		transactionParams.put("context_tag", service);
		// The language must be non-null here; SessionImpl.transactionWithService checks it before
		// this constructor runs.
		transactionParams.put("dictation_language", options.getLanguage().toString());
		transactionParams.put("nmt_version_build", VersionInfo.VERSION_BUILD);
		return transactionParams;
	}

	private Data.Dictionary createTransactionParameters(JSONObject appServerData, Transaction.Options options) {
		
		Data.Dictionary requestInfo = new Data.Dictionary();
		// These fixed fields are sent with every request, whatever the caller's data holds.
		requestInfo.put("start", 0);
		requestInfo.put("end", 0);
		requestInfo.put("text", "");
		requestInfo.put("nlsml_results", 1);
		
		
		Data.Dictionary appServerDataDict = new Data.Dictionary();
		// The data must not be null, since its keys are read directly. For example, {"count": 3,
		// "on": true} is sent as the strings "3" and "true".
		Iterator<?> key = appServerData.keys();
		while (key.hasNext()) {
			String currentKey = (String) key.next();
			try {
				// Every value in data is sent as its String form.
				appServerDataDict.put(currentKey, new Data.String(String.valueOf(appServerData.get(currentKey))));
			} catch (JSONException e) {
				// If reading a value throws, only that key is left out, and the loop goes on with
				// the rest.
				e.printStackTrace();
			}			
		}		
		requestInfo.put("appserver_data", appServerDataDict);
		
		List<GrammarDefinition> grammars = options.getGrammars();
		// grammar_list is added only when the options carry grammars. An empty list still adds an
		// empty sequence.
		if (grammars != null) {
			Data.Sequence grammarList = new Data.Sequence();
			for (GrammarDefinition grammar : grammars) {
				Data.Dictionary grammarDict = grammar.getDictionary();
				grammarList.add(grammarDict);
			}
			requestInfo.put("grammar_list", grammarList);
		}
		
		// Placeholder contacts checksum entry
		Data.Sequence contactSequence = new Data.Sequence();
		// The checksum list always holds this single contacts entry with checksum "0".
		Data.Dictionary contactsChecksum = new Data.Dictionary();
		contactsChecksum.put("id", "name");
		contactsChecksum.put("type", "contacts");
		contactsChecksum.put("checksum", "0");
		contactSequence.add(contactsChecksum);
		requestInfo.put("checksum_list", contactSequence);
		
		return requestInfo;
	}

	@Override
	public void cancel() {
		_cloudTransaction.cancel();
	}

	@Override
	public float getAudioLevel() {
		return 0;
	}

	@Override
	public Session getSession() {
		return _session;
	}

	@Override
	public void stopRecording() {
		// noop
		
	}

	@Override
	public void onTransactionIdGenerated(String requestId) {
		// noop		
	}

	@Override
	public void onTransactionProcessingStarted(
			com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction) {
		// noop		
	}

	@Override
	public void onTransactionResult(
			com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction,
			TransactionResult result, boolean paramBoolean) {
		// A null result is ignored, and no listener is called.
		if (result != null) {
			Data.Dictionary resultDict = result.getContents();

			// interpretation
			Interpretation interpretation = null;
			try {
				 interpretation = _resultParser.createInterpretationFromResult(resultDict);
				 
			} catch (InterpretationFailureException e) {
				// A failed interpretation ends handling of this result even when it is not final.
				// The error is logged, onError is sent, and no service response or success
				// follows.
				if (!result.isFinal()) {
					com.ixnotec.dragon.toolkit.oem.api.Logger.error(this, "Intepretation error on a response which is not the final response.");
				}
				if (_transactionListener!=null) {
					_transactionListener.onError(this, "Check your request parameters", new ServerException(e.getMessage()));
				}
				return;
			}
			
			// The listener may be null, so each callback below is guarded.
			if (interpretation!=null && _transactionListener!=null) {
				_transactionListener.onInterpretation(this, interpretation);			
			}

			// services response
			JSONObject serviceResponse = this._resultParser.createServiceResponse(resultDict);			
			if (serviceResponse!=null && _transactionListener!=null) {
				_transactionListener.onServiceResponse(this, serviceResponse);
			}

			// onSuccess is sent only for a result the cloud layer marks final. It comes after any
			// interpretation and service response taken from that same result.
			if(result.isFinal() && _transactionListener!=null) {
				_transactionListener.onSuccess(this, null);
			}
		}		
	}

	@Override
	public void onTransactionError(
			com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction,
			TransactionError error) {
		if (_transactionListener!=null) {
			String message = "Error occured while doing your Service Transaction";
			// The error text replaces the default message when present. The prompt is passed as
			// the suggestion even if it is null.
			if (error.getErrorText() != null) {
				message = error.getErrorText();
			}
			_transactionListener.onError(this, error.getPrompt(), new ServerException(message));
		}
	}

	@Override
	public void onTransactionStarted(
			com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction) {
		// noop		
	}		
	
	@Override
	public String getSessionID() {
		return _session.getCloudServices().getSessionID();
	}
	
}
