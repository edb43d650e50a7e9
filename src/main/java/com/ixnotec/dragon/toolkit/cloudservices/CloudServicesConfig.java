/*
 * Holds the settings a cloud-services connection needs: gateway and assistant server addresses,
 * application credentials, device identity, and the recorder and player audio formats. The
 * constructor fills gaps in the caller's input from the device-info object that Factory returns
 * for the context, and reads the platform name only once. Carrier, network type and package name
 * are instead read again from the device on every call. Several string accessors replace a null or
 * empty value with a placeholder, so callers get a non-null string. The codec accessors turn an
 * AudioType into a codec constant from one of two NMSPDefines classes, chosen by the newCop flag.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.language.GrammarLanguage;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines;
import com.ixnotec.nmsp.client2.sdk.components.general.ResourceUtil;

import java.util.List;
import java.util.Locale;

final class CloudServicesConfig {
	/**
	 * Placeholder returned by model(), networkType() and uid(), and by the app-name fallback, when
	 * the device gives no value.
	 */
	private static final String UNKNOWN = "unknown";

	private final NMTContext _appContext;
	private final String _appName;
	private final String _gwHost;
	/**
	 * Ports are kept as short; the constructor narrows the int arguments, which changes any value
	 * above 32767.
	 */
	private final short _gwPort;
	private final String _asHost;
	private final short _asPort;

	private final String _nmaid;
	/**
	 * The array is held by reference and returned as-is by appKey(), so later changes to the
	 * caller's array show through.
	 */
	private final byte[] _appKey;
	private final String _password;
	private final String _deviceId;

	private final AudioType _recorderCodec;
	private final AudioType _playerCodec;

	private final String _platform;

	/**
	 * The list is stored as passed, not copied.
	 */
	private final List<NMTConfig> _configs;

	/**
	 * Chooses which NMSPDefines.Codec class getNMSPCodec draws from: false picks the imported one,
	 * true the client2 one.
	 */
	private final boolean _newCop;

	/**
	 * Creates and initializes the configuration object for cloud services
	 * 
	 * @param appName Application Name
	 * @param gwHost host name of the gateway server
	 * @param gwPort port of the gateway server
	 * @param asHost host name of the assistant server
	 * @param asPort port of the assistant server
	 * @param nmaid NMAID
	 * @param appKey application key
	 * @param deviceId uniquely identifies the device
	 * @param recorderCodec codec and rate to use for speech recording
	 * @param playerCodec codec and rate to use for (server-side) text to speech playback
	 */
	public CloudServicesConfig(final NMTContext appContext,
			final String appName,
			final String gwHost,
			final int gwPort,
			final String asHost,
			final int asPort,
			final String nmaid,
			final byte[] appKey,
			final String password,
			final String deviceId,
			final AudioType recorderCodec,
			final AudioType playerCodec,
			List<NMTConfig> configs,
			boolean newCop) {
		_appContext = appContext;
		// A null or empty argument falls back to the device's app name. appName(context) maps a
		// null from the device to "unknown" but keeps an empty name empty.
		_appName = ((appName == null) || (appName.length() <= 0)) ? appName(appContext) : appName;
		_gwHost = gwHost;
		// The cast keeps only the low 16 bits. So 443 stays 443, but 40000 becomes -25536, and any
		// port above 32767 reaches gwPort() callers as a negative value.
		_gwPort = (short) gwPort;
		_asHost = asHost;
		_asPort = (short) asPort;
		_nmaid = nmaid;
		_appKey = appKey;
		_password = password;
		// A null or empty id falls back to the device uid. uid(context) turns an empty device uid
		// into null, and uid() later reports that as "unknown". Example: "" gives a device uid of
		// "", which becomes null, so uid() returns "unknown".
		_deviceId = (deviceId == null || deviceId.length() <= 0) ? uid(appContext) : deviceId;
		_recorderCodec = recorderCodec;
		_playerCodec = playerCodec;

		// Read once here, unlike carrier and network type, which are queried each time they are
		// asked for.
		_platform = platformName(appContext);
		_configs = configs;
		_newCop = newCop;
	}

	public String applicationName() {
		return _appName;
	}

	public String nmaid() {
		return _nmaid;
	}

	public String password() {
		return _password;
	}

	public byte[] appKey() {
		return _appKey;
	}

	public String gwHost() {
		return _gwHost;
	}

	public short gwPort() {
		return _gwPort;
	}

	public String asHost() {
		return _asHost;
	}

	public short asPort() {
		return _asPort;
	}

	public String clientVersion() {
		return "1.8.0-B018";
	}

	public String carrier() {
		// Queried from the device on every call. A null or empty name becomes the literal
		// "carrier".
		String carrier = Factory.getDeviceInfo(_appContext).getCarrierName();
		if (carrier == null || carrier.length() == 0) {
			carrier = "carrier";
		}
		return carrier;
	}

	public String defaultLanguage() {
		// Maps the JVM default locale to a grammar language string. When there is no mapping, the
		// placeholder below is returned instead of null.
		String lang = GrammarLanguage.getGrammarLanguage(Locale.getDefault());
		if(lang == null){
			lang = "xxx-XXX";
		}
		return lang;
	}

	public String model() {
		String model = ResourceUtil.getDeviceModel();
		if (model == null || model.length() <= 0) {
			model = UNKNOWN;
		}
		return model;
	}

	public String os() {
		// Joins type and version with one space; for example, type "Android" and version "12" give
		// "Android 12".
		return (ResourceUtil.getOSType() + " " + ResourceUtil.getOSVersion());
	}

	public String osType() {
		return ResourceUtil.getOSType();
	}

	public String osVersion() {
		return ResourceUtil.getOSVersion();
	}

	/**
	 * Returns only the country part of the default locale, for example "US" for en_US. A locale
	 * without a country, such as plain "en", gives the placeholder.
	 */
	public String locale() {
		Locale l = Locale.getDefault();
		if (l != null) {
			String country = l.getCountry();
			if (country != null && country.length() > 0) {
				return country;
			}
		}
		return "xxx-XXX";
	}

	public String networkType() {
		String name = Factory.getDeviceInfo(_appContext).getNetworkType();
		if (name == null || name.length() <= 0) {
			name = UNKNOWN;
		}
		return name;
	}

	public String uid() {
		// Covers the case where neither the argument nor the device supplied an id: the
		// constructor leaves the field null, and this returns "unknown".
		return (_deviceId == null) ? UNKNOWN : _deviceId;
	}

	public boolean newCop() {
		return _newCop;
	}

	private static String appName(final NMTContext context) {
		String appName = Factory.getDeviceInfo(context).getAppName();
		return appName == null ? UNKNOWN : appName;
	}

	private static String uid(final NMTContext context) {
		String uid = Factory.getDeviceInfo(context).getUid();
		// An empty uid becomes null so that uid() can substitute the placeholder; a null from the
		// device passes through unchanged.
		return (uid != null && uid.length() == 0) ? null : uid;
	}

	private static String platformName(final NMTContext context) {
		return Factory.getDeviceInfo(context).getPlatform();
	}

	public byte[] packageName() {
		return Factory.getDeviceInfo(_appContext).getPackageName();
	}

	public List<NMTConfig> configs() {
		return _configs;
	}

	/**
	 * May return null; see getNMSPCodec for the formats that have no constant.
	 */
	public Object nmspRecorderCodec() {
		return getNMSPCodec(_recorderCodec,_newCop);
	}

	public Object nmspPlayerCodec() {
		return getNMSPCodec(_playerCodec,_newCop);
	}

	public AudioType recorderCodec() {
		return _recorderCodec;
	}

	public AudioType playerCodec() {
		return _playerCodec;
	}

	public String platform() {
		return _platform;
	}

	/**
	 * The return type is Object because the two NMSPDefines classes have distinct codec types.
	 * PCM_16, SPEEX and OPUS need a frequency of 8000 or 16000. Any other rate falls out of its
	 * branch to the null at the end; PCM_16 at 22050 Hz is one example. A null audioType throws
	 * NullPointerException at the first field read.
	 */
	private static Object getNMSPCodec(AudioType audioType, boolean newCop) {
		if (audioType.encoding == AudioType.Encoding.PCM_16) {
			if (audioType.frequency == 8000) {
				return (!newCop) ? NMSPDefines.Codec.PCM_16_8K
						: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.PCM_16_8K;
			} else if (audioType.frequency == 16000) {
				return (!newCop) ? NMSPDefines.Codec.PCM_16_16K
						: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.PCM_16_16K;
			}
		} else if (audioType.encoding == AudioType.Encoding.SPEEX) {
			if (audioType.frequency == 8000) {
				return (!newCop) ? NMSPDefines.Codec.SPEEX_8K
						: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.SPEEX_8K;
			} else if (audioType.frequency == 16000) {
				return (!newCop) ? NMSPDefines.Codec.SPEEX_16K
						: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.SPEEX_16K;
			}
		} else if (audioType.encoding == AudioType.Encoding.OPUS) {
			if (audioType.frequency == 8000) {
				return (!newCop) ? NMSPDefines.Codec.OPUS_8K
						: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.OPUS_8K;
			} else if (audioType.frequency == 16000) {
				return (!newCop) ? NMSPDefines.Codec.OPUS_16K
						: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.OPUS_16K;
			}
		} else if (audioType.encoding == AudioType.Encoding.ULAW) {
			// From here on, each encoding maps to one constant whatever the frequency. The MP3
			// entries carry their bit rate in the encoding itself.
			return (!newCop) ? NMSPDefines.Codec.ULAW
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.ULAW;
		} else if (audioType.encoding == AudioType.Encoding.GSM_FR) {
			return (!newCop) ? NMSPDefines.Codec.MS_GSM_FR
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MS_GSM_FR;
		} else if (audioType.encoding == AudioType.Encoding.AMR0) {
			return (!newCop) ? NMSPDefines.Codec.AMR_00
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_00;
		} else if (audioType.encoding == AudioType.Encoding.AMR1) {
			return (!newCop) ? NMSPDefines.Codec.AMR_01
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_01;
		} else if (audioType.encoding == AudioType.Encoding.AMR2) {
			return (!newCop) ? NMSPDefines.Codec.AMR_02
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_02;
		} else if (audioType.encoding == AudioType.Encoding.AMR3) {
			return (!newCop) ? NMSPDefines.Codec.AMR_03
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_03;
		} else if (audioType.encoding == AudioType.Encoding.AMR4) {
			return (!newCop) ? NMSPDefines.Codec.AMR_04
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_04;
		} else if (audioType.encoding == AudioType.Encoding.AMR5) {
			return (!newCop) ? NMSPDefines.Codec.AMR_05
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_05;
		} else if (audioType.encoding == AudioType.Encoding.AMR6) {
			return (!newCop) ? NMSPDefines.Codec.AMR_06
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_06;
		} else if (audioType.encoding == AudioType.Encoding.AMR7) {
			return (!newCop) ? NMSPDefines.Codec.AMR_07
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_07;
		} else if (audioType.encoding == AudioType.Encoding.MP3_8KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_8KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_8KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_16KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_16KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_16KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_24KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_24KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_24KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_32KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_32KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_32KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_40KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_40KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_40KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_48KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_48KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_48KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_56KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_56KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_56KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_64KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_64KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_64KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_80KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_80KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_80KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_96KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_96KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_96KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_112KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_112KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_112KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_128KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_128KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_128KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_144KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_144KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_144KBPS;
		} else if (audioType.encoding == AudioType.Encoding.MP3_160KBPS) {
			return (!newCop) ? NMSPDefines.Codec.MP3_160KBPS
					: com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_160KBPS;
		}
		// Reached for an encoding not listed above, or for PCM_16, SPEEX or OPUS at an unsupported
		// rate.
		return null;
	}

}
