/*
 * Singleton that caches the default network's type and sub type, which DefaultNetworkCallback
 * writes, and a cellular signal level, which the phone listener writes. registerNetworkCallbacks
 * starts those updates and unregisterNetworkCallbacks stops them. Other code queries it for the
 * network policy, whether data is disabled, signal quality, whether the network is good, IPv6
 * support and extra info, mostly by reading the cached type or querying system services on demand.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.telephony.SignalStrengthEx;

import java.lang.reflect.Method;

public class NetworkStateMonitor {
	/**
	 * -1 means no connected network; otherwise a ConnectivityManager type, 0 for mobile and 1 for
	 * Wi-Fi. It is volatile so reads on other threads see the latest write from the callback.
	 */
	volatile int netType = -1;
	/**
	 * Sub type of the default network, or -1 before any arrival and after loss; the phone listener
	 * compares it with 20.
	 */
	volatile int netSubType = -1;

	private ConnectivityManager.NetworkCallback defaultNetworkCallback;
	private ConnectivityManager.NetworkCallback allNetworkCallback;
	/**
	 * Stays 0 until the phone listener delivers its first signal update.
	 */
	private int cellLevel = 0;

	private NetworkStateMonitor() {
		defaultNetworkCallback = new DefaultNetworkCallback(this);
		allNetworkCallback = new AllNetworkCallback(this);
	}

	/**
	 * Returns -1 for a null network, missing info or a network that is not connected; otherwise
	 * the NetworkInfo type. netSubType is written only when storeSubType is true and the network
	 * is connected.
	 */
	final int resolveNetType(Network network, boolean storeSubType) {
		if (network == null) {
			return -1;
		}
		Context context = PushService.getAppContext();

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
		if ((networkInfo == null) || (!networkInfo.isConnected())) {
			PushLogger.forceDebug("no connected network");
			return -1;
		}
		if (storeSubType) {
			this.netSubType = networkInfo.getSubtype();
		}
		return networkInfo.getType();
	}

	/**
	 * Prefers the static helper SignalStrengthEx.getDbm(SignalStrength) and falls back to a getDbm
	 * instance method on SignalStrength when reflection cannot find it. Any result that is not an
	 * Integer becomes Integer.MAX_VALUE, which getSignalQuality maps to 902.
	 */
	private int getDbm(SignalStrength signalStrength) {
		Method method = ReflectUtils.getMethod(SignalStrengthEx.class, "getDbm", SignalStrength.class);
		int useEx = 1;
		if (method == null) {
			method = ReflectUtils.getMethod(SignalStrength.class, "getDbm");
			useEx = 0;
		}
		Object result;
		if (useEx != 0) {
			// the vendor helper is static and takes the signal strength as its argument
			result = ReflectUtils.invoke(method, null, signalStrength);
		} else {
			result = ReflectUtils.invoke(method, signalStrength);
		}
		if ((result instanceof Integer)) {
			return (Integer) result;
		}
		return Integer.MAX_VALUE;
	}

	public static NetworkStateMonitor getInstance() {
		// The holder class is initialized on first access, which creates the single instance.
		return NetworkStateMonitor.InstanceHolder.instance;
	}

	final void notifyNetChanged() {
		PushService.dispatchIntent(new Intent("com.huawei.push.action.NET_CHANGED"));
	}

	/**
	 * Resets netType to -1, then registers the default callback; only a failure there returns
	 * false. A failure registering the second callback is logged, and the method still returns
	 * true.
	 */
	public boolean registerNetworkCallbacks() {
		this.netType = -1;
		ConnectivityManager connectivityManager = (ConnectivityManager)PushService.getAppContext().getSystemService("connectivity");
		try {
			PushLogger.forceInfoMessage("registerDefaultNetworkCallback success");
			connectivityManager.registerDefaultNetworkCallback(this.defaultNetworkCallback);
		} catch (Exception e) {
			PushLogger.errorMessage("registerDefaultNetworkCallback exception.");
			return false;
		}

		try {
			NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
			// Both capabilities are required, and either transport matches.
			requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
			requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
			requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			connectivityManager.registerNetworkCallback(requestBuilder.build(), this.allNetworkCallback);
		} catch (Exception e) {
			PushLogger.errorMessage("register all network callback exception.");
		}
		return true;
	}

	public void unregisterNetworkCallbacks() {
		ConnectivityManager connectivityManager = (ConnectivityManager)PushService.getAppContext().getSystemService("connectivity");
		PushLogger.forceInfoMessage("unregister network callback");
		connectivityManager.unregisterNetworkCallback(this.defaultNetworkCallback);
		connectivityManager.unregisterNetworkCallback(this.allNetworkCallback);
	}

	/**
	 * Returns an empty string, never null, when the service, active network, its info or its extra
	 * info is missing.
	 */
	public String getActiveExtraInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager)PushService.getAppContext().getSystemService("connectivity");
		String extraInfo = "";
		NetworkInfo networkInfo;
		if (connectivityManager == null) {
			return "";
		}
		Network network = connectivityManager.getActiveNetwork();
		if (network == null) {
			return "";
		}
		networkInfo = connectivityManager.getNetworkInfo(network);
		if ((networkInfo != null) && (networkInfo.getExtraInfo() != null)) {
			extraInfo = networkInfo.getExtraInfo();
		}
		return extraInfo;
	}

	public int getNetType() {
		return this.netType;
	}

	public int getNetSubType() {
		return this.netSubType;
	}

	public int getCellLevel() {
		return this.cellLevel;
	}

	/**
	 * Calls LinkProperties.isIPv6Provisioned through reflection; any exception, such as a missing
	 * method, is logged and gives false.
	 */
	public boolean isIpv6Supported() {
		boolean supported = false;
		try {
			Context context = PushService.getAppContext();
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
			Network network = connectivityManager.getActiveNetwork();
			if (null == network) {
				PushLogger.forceWarnMessage("the active network null");
				return false;
			}
			LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
			if (null == linkProperties) {
				PushLogger.forceWarnMessage("linkProperties null");
				return false;
			}
			boolean isIPv6Provisioned = (Boolean) Class.forName("android.net.LinkProperties").getMethod("isIPv6Provisioned").invoke(linkProperties);
			if(isIPv6Provisioned) {
				supported = true;
				PushLogger.info("current network is support ipv6 net.");
			}
		} catch(Exception e) {
			PushLogger.errorMessage("Determine whether ipv6 is supported failed, " + e);
		}
		return supported;
	}

	/**
	 * Policy values follow the legend logged by DefaultNetworkCallback: 1 disables mobile, 2
	 * Wi-Fi, 3 both. For example, netType 1 with policy 3 gives true, and netType 1 with policy 1
	 * gives false. A netType of -1 or any other type gives false.
	 */
	public boolean isDataDisabled() {
		int policy;
		if (this.netType == 1) {
			policy = getNetworkPolicy();
			return (policy == 2) || (policy == 3);
		}
		if (this.netType == 0) {
			policy = getNetworkPolicy();
			return (policy == 1) || (policy == 3);
		}
		return false;
	}

	/**
	 * The listed codes always give 903, whatever the network.
	 * Otherwise -1 gives 901, Wi-Fi gives the RSSI, and mobile gives the cellular dBm. Mobile
	 * gives 901 before any signal update has arrived and 902 when the dBm cannot be read. Other
	 * types use the Wi-Fi RSSI when Wi-Fi is enabled and the cellular value when it is not.
	 */
	public int getSignalQuality(int netType, int code) {
		// The listed codes are matched before the default branch, so they return 903 for every
		// netType, -1 included.
		switch (code) {
		default:
			if (netType == -1) {
				return 901;
			}
			WifiManager wifiManager = null;
			if (netType == 1) {
				wifiManager = (WifiManager)PushService.getAppContext().getSystemService("wifi");
				if (wifiManager == null) {
					return 901;
				}
			} else if (netType == 0) {
				SignalStrength signalStrength = PhoneStateMonitor.getLastSignalStrength();
				if (signalStrength == null) {
					return 901;
				}
				int dbm = getDbm(signalStrength);
				if (dbm != Integer.MAX_VALUE) {
					return dbm;
				}
				return 902;
			} else {
				wifiManager = (WifiManager)PushService.getAppContext().getSystemService("wifi");
				if ((wifiManager == null) || (!wifiManager.isWifiEnabled())) {
					SignalStrength signalStrength = PhoneStateMonitor.getLastSignalStrength();
					if (signalStrength == null) {
						return 901;
					}
					int dbm = getDbm(signalStrength);
					if (dbm != Integer.MAX_VALUE) {
						return dbm;
					}
					return 902;
				}
			}
			//noinspection MissingPermission
			return wifiManager.getConnectionInfo().getRssi();
		case 56:
		case 76:
		case 83:
		case 107:
		case 200:
		case 300:
		case 301:
			return 903;
		case 50:
		case 51:
		case 52:
			return 903;
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
			return 903;
		}

	}

	/**
	 * Asks the adapter on every call; nothing is cached here.
	 */
	public int getNetworkPolicy() {
		return AdapterFactory.getAdapter().getNetworkPolicy();
	}

	public void setCellLevel(int cellLevel) {
		this.cellLevel = cellLevel;
	}

	/**
	 * Wi-Fi is good when RSSI is above -82, so -70 passes and -82 fails; mobile is good when the
	 * cached cell level is above 1, so level 2 and up pass. Any other type, or a missing
	 * WifiManager, gives false.
	 */
	public boolean isGoodNetwork(int netType) {
		switch (netType) {
		default:
			return false;
		case 1:
			WifiManager wifiManager = (WifiManager)PushService.getAppContext().getSystemService("wifi");
			if (wifiManager == null) {
				return false;
			}
			//noinspection MissingPermission
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			PushLogger.info("isGoodNetWork:rssi = " + wifiInfo.getRssi());
			if (wifiInfo.getRssi() > -82) {
				return true;
			}
			return false;
		case 0:
			// The constructor is private, so getInstance() returns this same object.
			NetworkStateMonitor monitor = getInstance();
			int cellLevel = monitor.getCellLevel();
			PushLogger.info("isGoodNetWork:cell signal level = " + cellLevel);
			if (cellLevel > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Class initialization runs once, so only one monitor is ever built.
	 */
	static class InstanceHolder {
		private static NetworkStateMonitor instance = new NetworkStateMonitor();
	}
}
