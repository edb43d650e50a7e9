package com.mitavik.mobile.ocr4;

/**
 * This class provide possibility to set license data for engine.
 * To set license need write your own 'class MyLicense extends License'
 * - pass the application ID to base class
 * - implement method which returns initialized
 * com.mitavik.mobile.ocr4.DataArray with byte array of the license.
 */
public abstract class License {
	/**
	 * Error that occurs when license is bad.
	 */
	public final class BadLicenseException extends Exception {
		public BadLicenseException() {
		}
		
        public BadLicenseException(String msg) {
            super(msg);
        }
        
        public BadLicenseException(Throwable cause) {
            super(cause);
        }
		
		private static final long serialVersionUID = 3346944097447626757L;
	}
	
	/**
	 * Sets the application ID.
	 * @param applicationId Application ID that can be obtained from your application.
	 */
	protected final void setApplicationId(String applicationId) {
	    this._applicationId = applicationId;
	}

	protected final String getApplicationId() {
	    return _applicationId;
	}
	
	/**
	 * Called from Engine.createInstance() to tell license providing subclass to set license data.
	 * @throws BadLicenseException
	 */
	final void loadLicense() throws BadLicenseException {
	    // Subclasses must call setApplicationId before the engine is created, or loading fails
	    // here.
	    if (_applicationId == null)
	        throw new NullPointerException("Application ID was not set");
	    DataArray licenseData = getLicenseData();
	    if (licenseData == null)
	        throw new BadLicenseException(new NullPointerException("getLicenseData() returned null"));
	    // The native license copy is freed whether or not it was accepted, so getLicenseData must
	    // return a fresh DataArray on each call.
	    try {
	        if (!nativeSetLicenseData(licenseData.getPointerToNativeArray(), _applicationId))
	            throw new BadLicenseException();
            // The flag is static and set only on success; nothing here clears it, so it stays true
            // after the engine is destroyed.
            _isLicenseLoaded = true;
	    } finally {
	        licenseData.free();
	    }
	}
	
    /**
     * Tells if the license is loaded.
     * @return true if loaded, false otherwise.
     */
	public final static boolean isLoaded() {
	    return _isLicenseLoaded;
	}
	
	/**
	 * Provides the license data.
	 * Must be reimplemented in derived classes.
	 * @return DataArray containing the license data.
	 */
	protected abstract DataArray getLicenseData();
	private String _applicationId; 
	private static boolean _isLicenseLoaded = false;
	
	/**
	 * Passes the license data to native code.
	 * @param pointerToNativeObject pointer to the native array holding the license data
	 * @param applicationId the identifier of application
	 * @return true if the license data was accepted, false otherwise.
	 */
    private native static boolean nativeSetLicenseData(long pointerToNativeObject, String applicationId);
}
