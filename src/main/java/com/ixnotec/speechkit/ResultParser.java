/*
 * Turns the result dictionary of a cloud transaction into the two forms handed to listeners: an
 * Interpretation built from an NLU payload, and a JSON body from an app server post. The class has
 * no fields, so one instance can serve every result of a transaction. ServiceTransaction calls
 * both methods on each result, interpretation first. Each method reads "result_format" to choose
 * which nested dictionary to read, and returns null when none applies.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import org.json.JSONException;
import org.json.JSONObject;

class ResultParser {

	/**
	 * Create a @link {@link Interpretation} from the result dictionary from a cloud transaction.
	 * @param resultDict the result dictionary
	 * @return the new interpretation
	 * @throws InterpretationFailureException
	 */
	public Interpretation createInterpretationFromResult(Data.Dictionary resultDict) throws InterpretationFailureException {
		// Stays null and is returned as null unless one of the two payload branches below finds
		// its key.
		InterpretationImpl interpretation = null;
		
		Data.String resultFormat = resultDict.getString("result_format");
		if (resultFormat.equals("interp_xml_results")) {
			// XML interpretation results are not parsed
		}
		else {
			Data.String xmlResult = null;
			Data.Dictionary interpretationResultPayload = null;
			if (resultFormat.toString().equals("nlu_interpretation_results")) {
				interpretationResultPayload = resultDict.getDictionary("nlu_interpretation_results");
			} else {
				xmlResult = resultDict.getString("xml_results");
			}
			
			if ( !(xmlResult == null && interpretationResultPayload == null) ) {
				// An "xml_results" string alone yields an empty InterpretationImpl, because the
				// fields below are filled only from the NLU payload.
				interpretation = new InterpretationImpl();
				
				if (interpretationResultPayload != null) {
					
					Data.String interpretationSuccess = interpretationResultPayload.getString("status");
					// A missing status counts as success. Any status other than "success" stops
					// parsing and throws with the "reason" text, which may be null.
					if ( interpretationSuccess != null && ! interpretationSuccess.toString().equals("success")) {
						String failureReasonStr = null;
						Data.String failureReason = interpretationResultPayload.getString("reason");
						if (failureReason != null) {
							failureReasonStr = failureReason.toString();
						}
						throw new InterpretationFailureException(failureReasonStr);						
					}
					
					Data.Dictionary interpretationDict = interpretationResultPayload.getDictionary("payload");
					if (interpretationDict!=null) {
						JSONObject interpretationJson = new JSONObject();
						try {
							// The payload is copied into a fresh JSONObject. On a JSONException
							// the whole method returns null rather than a partial interpretation.
							interpretationDict.putInJSON(interpretationJson, false);
						} catch (JSONException e) {
							e.printStackTrace();
							return null;
						}
						interpretation.result = interpretationJson;
					}
					// Version and format are optional and stay unset when their keys are absent.
					Data.String interpretationPayloadVersion = interpretationResultPayload.getString("payload_version");
					if (interpretationPayloadVersion != null) {
						interpretation.version = interpretationPayloadVersion.toString();
					}
					Data.String interpretationPayloadFormat = interpretationResultPayload.getString("payload_format");
					if (interpretationPayloadFormat != null) {
						interpretation.format = interpretationPayloadFormat.toString();
					}					
				}// end if (interpretationResultPayload != null)
			}// end if ( !(xmlResult == null && interpretationResultPayload == null) )
		}
		
		return interpretation;		
	}

	/**
	 * Create a json body from a result dictionary from an app server transaction.
	 * @param resultDict The result dictionary
	 * @return the service response
	 */
	public JSONObject createServiceResponse(Data.Dictionary resultDict) {
		JSONObject serviceResponse = null;
		
		Data.Dictionary dataResult = null;
		// The two formats read different keys: "appserver_post_result" takes "payload" and
		// "appserver_post_results" takes "appserver_results". Any other format gives a null
		// response.
		Data.String resultFormat = resultDict.getString("result_format");
		if (resultFormat.toString().equals("appserver_post_result")) {
			dataResult = resultDict.getDictionary("payload");
		}
		if (resultFormat.toString().equals("appserver_post_results")) {
			dataResult = resultDict.getDictionary("appserver_results");
		}
		if (dataResult != null) {
			try {
				serviceResponse = new JSONObject();
				dataResult.putInJSON(serviceResponse, false);
			} catch (JSONException e) {
				e.printStackTrace();
				// A failed conversion yields null rather than a partly filled object.
				serviceResponse = null;
			}
		}
		
		return serviceResponse;		
	}
	
}
