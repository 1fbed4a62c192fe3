package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.telephony.SignalStrengthEx;

import java.lang.reflect.Method;

/**
 * Process-wide singleton holding the default network's type and subtype and the last cell signal
 * level. netType is -1 for none, 0 for mobile and 1 for Wi-Fi. The volatile fields are written
 * from network callbacks and read from other threads.
 */
public class NetworkStateMonitor {
	volatile int netType = -1;
	volatile int netSubType = -1;

	private ConnectivityManager.NetworkCallback defaultNetworkCallback;
	private ConnectivityManager.NetworkCallback allNetworkCallback;
	private int cellLevel = 0;

	private NetworkStateMonitor() {
		defaultNetworkCallback = new DefaultNetworkCallback(this);
		allNetworkCallback = new AllNetworkCallback(this);
	}

	/**
	 * Returns the ConnectivityManager type of the network, or -1 when it is null or not connected.
	 * The subtype is stored only when the flag is set, so a caller passing false never changes
	 * netSubType.
	 */
	final int resolveNetType(Network paramNetwork, boolean paramBoolean) {
		if (paramNetwork == null) {
			return -1;
		}
		Context localContext = PushService.getAppContext();

		ConnectivityManager localConnectivityManager = (ConnectivityManager)localContext.getSystemService("connectivity");
		NetworkInfo localNetworkInfo = localConnectivityManager.getNetworkInfo(paramNetwork);
		if ((localNetworkInfo == null) || (!localNetworkInfo.isConnected())) {
			PushLogger.forceDebug("no connected network");
			return -1;
		}
		if (paramBoolean) {
			this.netSubType = localNetworkInfo.getSubtype();
		}
		return localNetworkInfo.getType();
	}

	/**
	 * Prefers the vendor helper and falls back to SignalStrength.getDbm, both found by reflection.
	 * Returns Integer.MAX_VALUE when neither yields an Integer; callers treat that as "unknown".
	 */
	private int getDbm(SignalStrength paramSignalStrength) {
		Method localMethod = ReflectUtils.getMethod(SignalStrengthEx.class, "getDbm", new Class[] { SignalStrength.class });
		int useEx = 1;
		if (localMethod == null) {
			localMethod = ReflectUtils.getMethod(SignalStrength.class, "getDbm", new Class[0]);
			useEx = 0;
		}
		Object localObject;
		if (useEx != 0) {
			// the vendor helper is static and takes the signal strength as its argument
			localObject = ReflectUtils.invoke(localMethod, null, new Object[] { paramSignalStrength });
		} else {
			// The fallback is an instance method with no arguments.
			localObject = ReflectUtils.invoke(localMethod, paramSignalStrength, new Object[0]);
		}
		if ((localObject instanceof Integer)) {
			return ((Integer)localObject).intValue();
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Holder idiom: the instance is built on first call, and JVM class initialisation makes that
	 * thread-safe.
	 */
	public static NetworkStateMonitor getInstance() {
		return NetworkStateMonitor.InstanceHolder.instance;
	}

	final void notifyNetChanged() {
		PushService.dispatchIntent(new Intent("com.huawei.push.action.NET_CHANGED"));
	}

	public boolean registerNetworkCallbacks() {
		// Cleared before registering so no earlier type is reported until the first onAvailable.
		this.netType = -1;
		ConnectivityManager localConnectivityManager = (ConnectivityManager)PushService.getAppContext().getSystemService("connectivity");
		try {
			PushLogger.forceInfoMessage("registerDefaultNetworkCallback success");
			localConnectivityManager.registerDefaultNetworkCallback(this.defaultNetworkCallback);
		} catch (Exception e) {
			PushLogger.errorMessage("registerDefaultNetworkCallback exception.");
			// Only a failure to register the default callback returns false. A failure of the
			// second registration is just logged.
			return false;
		}

		try {
			NetworkRequest.Builder localBuilder = new NetworkRequest.Builder();
			// 13 and 12 are NET_CAPABILITY_NOT_RESTRICTED and NET_CAPABILITY_INTERNET, and both
			// are required. 0 and 1 are TRANSPORT_CELLULAR and TRANSPORT_WIFI, and either one
			// matches.
			localBuilder.addCapability(13);
			localBuilder.addCapability(12);
			localBuilder.addTransportType(0);
			localBuilder.addTransportType(1);
			localConnectivityManager.registerNetworkCallback(localBuilder.build(), this.allNetworkCallback);
		} catch (Exception e) {
			PushLogger.errorMessage("register all network callback exception.");
		}
		return true;
	}

	public void unregisterNetworkCallbacks() {
		ConnectivityManager localConnectivityManager = (ConnectivityManager)PushService.getAppContext().getSystemService("connectivity");
		PushLogger.forceInfoMessage("unregister network callback");
		localConnectivityManager.unregisterNetworkCallback(this.defaultNetworkCallback);
		localConnectivityManager.unregisterNetworkCallback(this.allNetworkCallback);
	}

	/**
	 * Returns "" when there is no manager, no active network or no extra info, and never null.
	 */
	public String getActiveExtraInfo() {
		ConnectivityManager localConnectivityManager = (ConnectivityManager)PushService.getAppContext().getSystemService("connectivity");
		String str = "";
		NetworkInfo localNetworkInfo;
		if (localConnectivityManager == null) {
			return "";
		}
		Network localNetwork = localConnectivityManager.getActiveNetwork();
		if (localNetwork == null) {
			return "";
		}
		localNetworkInfo = localConnectivityManager.getNetworkInfo(localNetwork);
		if ((localNetworkInfo != null) && (localNetworkInfo.getExtraInfo() != null)) {
			str = localNetworkInfo.getExtraInfo();
		}
		return str;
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

	public boolean isIpv6Supported() {
		boolean bool = false;
		try {
			Context localContext = PushService.getAppContext();
			ConnectivityManager localConnectivityManager = (ConnectivityManager)localContext.getSystemService("connectivity");
			Network localNetwork = localConnectivityManager.getActiveNetwork();
			if (null == localNetwork) {
				PushLogger.forceWarnMessage("the active network null");
				return false;
			}
			LinkProperties localLinkProperties = localConnectivityManager.getLinkProperties(localNetwork);
			if (null == localLinkProperties) {
				PushLogger.forceWarnMessage("linkProperties null");
				return false;
			}
			// isIPv6Provisioned is a hidden method reached by reflection. Any failure here counts
			// as "not supported".
			boolean isIPv6Provisioned = ((Boolean) Class.forName("android.net.LinkProperties").getMethod("isIPv6Provisioned", new Class[0]).invoke(localLinkProperties, new Object[0])).booleanValue();
			if(isIPv6Provisioned) {
				bool = true;
				PushLogger.info("current network is support ipv6 net.");
			}
		} catch(Exception localException) {
			PushLogger.errorMessage("Determine whether ipv6 is supported failed, " + localException);
		}
		return bool;
	}

	/**
	 * Policy 2 or 3 disables Wi-Fi and 1 or 3 disables mobile. For example, policy 3 on Wi-Fi
	 * gives true. Any other net type gives false.
	 */
	public boolean isDataDisabled() {
		int getPolicy;
		if (this.netType == 1) {
			getPolicy = getNetworkPolicy();
			return (getPolicy == 2) || (getPolicy == 3);
		}
		if (this.netType == 0) {
			getPolicy = getNetworkPolicy();
			return (getPolicy == 1) || (getPolicy == 3);
		}
		return false;
	}

	/**
	 * paramInt1 is a net type. The listed paramInt2 codes always give 903, whatever the network.
	 * Otherwise -1 gives 901, Wi-Fi gives the RSSI, and mobile gives the cellular dBm. Mobile
	 * gives 901 before any signal update has arrived and 902 when the dBm cannot be read. Other
	 * types use the Wi-Fi RSSI when Wi-Fi is enabled and the cellular value when it is not.
	 */
	public int getSignalQuality(int paramInt1, int paramInt2) {
		switch (paramInt2) {
		default:
			if (paramInt1 == -1) {
				return 901;
			}
			WifiManager localWifiManager = null;
			if (paramInt1 == 1) {
				localWifiManager = (WifiManager)PushService.getAppContext().getSystemService("wifi");
				if (localWifiManager == null) {
					return 901;
				}
			} else if (paramInt1 == 0) {
				SignalStrength localSignalStrength = PhoneStateMonitor.getLastSignalStrength();
				if (localSignalStrength == null) {
					return 901;
				}
				paramInt1 = getDbm(localSignalStrength);
				if (paramInt1 != Integer.MAX_VALUE) {
					return paramInt1;
				}
				return 902;
			} else {
				localWifiManager = (WifiManager)PushService.getAppContext().getSystemService("wifi");
				if ((localWifiManager == null) || (!localWifiManager.isWifiEnabled())) {
					SignalStrength localSignalStrength = PhoneStateMonitor.getLastSignalStrength();
					if (localSignalStrength == null) {
						return 901;
					}
					paramInt1 = getDbm(localSignalStrength);
					if (paramInt1 != Integer.MAX_VALUE) {
						return paramInt1;
					}
					return 902;
				}
			}
			//noinspection MissingPermission
			paramInt1 = localWifiManager.getConnectionInfo().getRssi();
			return paramInt1;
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

	public int getNetworkPolicy() {
		return AdapterFactory.getAdapter().getNetworkPolicy();
	}

	public void setCellLevel(int flag) {
		this.cellLevel = flag;
	}

	/**
	 * Wi-Fi counts as good only above -82 dBm, so -70 is good and -82 is not. Mobile counts as
	 * good when the level from SignalStrength.getLevel is above 1, and the level stays 0 until the
	 * first signal update.
	 */
	public boolean isGoodNetwork(int paramInt) {
		switch (paramInt) {
		default:
			return false;
		case 1:
			WifiManager localWifiManager = (WifiManager)PushService.getAppContext().getSystemService("wifi");
			if (localWifiManager == null) {
				return false;
			}
			//noinspection MissingPermission
			WifiInfo localWifiInfo = localWifiManager.getConnectionInfo();
			PushLogger.info("isGoodNetWork:rssi = " + localWifiInfo.getRssi());
			if (localWifiInfo.getRssi() > -82) {
				return true;
			}
			return false;
		case 0:
			NetworkStateMonitor localMySelf = getInstance();
			int cellLevel = localMySelf.getCellLevel();
			PushLogger.info("isGoodNetWork:cell signal level = " + cellLevel);
			if (cellLevel > 1) {
				return true;
			}
		}
		return false;
	}

	static class InstanceHolder {
		private static NetworkStateMonitor instance = new NetworkStateMonitor();
	}
}
