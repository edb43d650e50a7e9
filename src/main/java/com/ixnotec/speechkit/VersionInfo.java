package com.ixnotec.speechkit;

/**
 * Version information of the SDK.
 *
 */
class VersionInfo {
	
	public static final String VERSION = "2.1.3";
	/**
	 * Sent to the server as "nmt_version_build" with each request.
	 */
	public static final String VERSION_BUILD = "SpeechKit " + VERSION;
	
}
