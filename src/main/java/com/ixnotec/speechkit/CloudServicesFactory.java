package com.ixnotec.speechkit;

import android.content.Context;
import android.net.Uri;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.util.Factory2;

class CloudServicesFactory {
    private static CloudServicesFactory _instance;

    public static CloudServicesFactory instance() {
        if (_instance == null) {
            _instance = new CloudServicesFactory();
        }
        return _instance;
    }

    private CloudServicesFactory() {
    }

    public CloudServices buildServices(Context context, Uri uri, String appKey) {
    	Checker.instance().checkArgForNull("uri", uri);
    	Checker.instance().checkArgForNull("appKey", appKey);
    	String scheme = uri.getScheme();
    	String host = uri.getHost();
    	int port = uri.getPort();
    	String nmaid = uri.getUserInfo();
    	
        Checker.instance().checkArgForNull("scheme", scheme);
        Checker.instance().checkArgForNull("host", host);
        Checker.instance().checkArgForNull("port", port);
        Checker.instance().checkArgForNull("nmaid", nmaid);
        
        // Any scheme other than the two constants is logged and rejected with
        // IllegalArgumentException before any config is built.
        if (!scheme.equals(NMSP_SECURE_GW) && !scheme.equals(NMSP_NON_SECURE_GW)) {
            String errorMessage = "scheme must be "+NMSP_NON_SECURE_GW+"://"+" or "+NMSP_SECURE_GW+"://";
            IllegalArgumentException exc = new IllegalArgumentException(errorMessage);
            Logger.instance().error(CloudServicesFactory.class, errorMessage);
            throw exc;
        }
        boolean useSSL = (scheme.equals(NMSP_SECURE_GW));
        byte[] appKeyArray;
		try {
			appKeyArray = hexStringToByteArray(appKey);
		} catch (StringIndexOutOfBoundsException e) {
			String message = "Invalid app key";
			IllegalArgumentException exc = new IllegalArgumentException(message);
			Logger.instance().error(Checker.class, message);
			throw exc;
		}

        CloudConfig.Builder configBuilder = new CloudConfig.Builder(host, port, nmaid, appKeyArray, AudioType.SPEEX_WB, AudioType.PCM_16k, useSSL);
        configBuilder.setSslSettings(false, null, null);
        CloudConfig cloudConfig = configBuilder.build();
        
        return CloudServices.createCloudServices(Factory2.createNMTContextAndroid(context), cloudConfig);
    }
    
    public static final String NMSP_SECURE_GW = "nmsps";
	public static final String NMSP_NON_SECURE_GW = "nmsp";

	/**
	 * Each pair of hex digits becomes one byte, high digit first, e.g. "0aff" gives data[0]=0x0a
	 * and data[1]=(15<<4)+15=255, stored as byte -1.
	 */
	static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len/2];
		for (int i = 0; i < len; i+=2) {
			data[i/2] = (byte) (((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16)));
		}
		return data;
	}
}
