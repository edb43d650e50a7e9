package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CalllogConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.NMTConfig;
import com.ixnotec.dragon.toolkit.cloudservices.SSLConfig;

import java.util.ArrayList;

/**
 * @PublicAPI
 * 
 *            This provides an implementation of the {@link CloudConfig} class which
 *            hides various advanced features from developers.
 * 
 */
public final class SKCloudConfig extends CloudConfig {
	/**
	 * Create a new cloud configuration object.
	 * 
	 * @param server
	 *            The server host name / ip address
	 * @param port
	 *            The server port
	 * @param appId
	 *            The application ID
	 * @param appKey
	 *            The application Key
	 * @param useSsl
	 *            Whether to require a secure connection.
	 */
	public SKCloudConfig(String server, int port, String appId, byte[] appKey, boolean useSsl) {
		super(null, server, port, appId, appKey, new ArrayList<NMTConfig>() {
			// Needed because the list is built as an anonymous ArrayList subclass, which is
			// serializable.
			private static final long serialVersionUID = 1L;
			{
				add(new CalllogConfig(true));
				if (useSsl) {
					add(new SSLConfig(true, null, null));
				}
			}
		}, null, AudioType.SPEEX_WB, AudioType.SPEEX_WB);
	}
}
