/*
 * Gathers facts about the running device and writes them as OpenRTB device JSON through toJSON.
 * The public constructor reads network interfaces, telephony and connectivity services, Build
 * constants and display density, so it needs the application context from AdsManager. The class
 * also travels as a Parcelable, with writeToParcel and the private constructor sharing one field
 * order.
 */
package ru.prinotix.ads.openrtb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.AdsManager;
import ru.prinotix.ads.UDID;

class Device implements Parcelable {
	
	/**
	 * Each constant carries the number sent as "connectiontype".
	 */
	private enum ConnectionType {
		UNKNOWN(0),
		ETHERNET(1),
		WIFI(2),
		CELLULAR_UNKNOWN(3),
		CELLULAR_2G(4),
		CELLULAR_3G(5),
		CELLULAR_4G(6);
		
		private int val;
		
		private ConnectionType(int val) {
			this.val = val;
		}
		
		/**
		 * A null info gives UNKNOWN, and Ethernet and Wi-Fi map directly. Mobile variants and
		 * WiMAX are split by radio subtype: for example, TYPE_MOBILE with NETWORK_TYPE_LTE gives
		 * CELLULAR_4G, which is sent as 6. Any other network type gives UNKNOWN. The inner switch
		 * returns on every path, so control never falls into the WIFI case.
		 */
		public static ConnectionType fromNetworkInfo(NetworkInfo info) {
			if(info == null) {
				return UNKNOWN;
			} else {
				switch (info.getType()) {
				case ConnectivityManager.TYPE_ETHERNET:
					return ETHERNET;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_WIMAX:
					switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return CELLULAR_2G;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						return CELLULAR_3G;
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return CELLULAR_4G;
					default:
						return CELLULAR_UNKNOWN;
					}
				case ConnectivityManager.TYPE_WIFI:
					return ConnectionType.WIFI;
				default:
					return UNKNOWN;
				}
			}
		}
	}
	
	/**
	 * These defaults are sent as they are: os "Android", js 1 and devicetype 1. connectionType
	 * stays UNKNOWN until the constructor sets it.
	 */
	private String os = "Android";
	private int jsSupported = 1;
	private ConnectionType connectionType = ConnectionType.UNKNOWN;
	private int deviceType = 1;
	
	private String ipv4;
	private String ipv6;
	private Geo geo;
	private String idsha1;
	private String carrier;
	private String language;
	private String manufacturer;
	private String model;
	private String osv;
	private JSONObject extension;
	
	/**
	 * Walks every interface and returns the first non-loopback address of the requested family in
	 * upper case. It returns null when there is none or when enumeration throws. For IPv6 the zone
	 * suffix is cut, so "fe80::1%wlan0" becomes "FE80::1".
	 */
	static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String s = addr.getHostAddress().toUpperCase(Locale.US);
						boolean isIPv4 = InetAddressUtils.isIPv4Address(s);
						if (useIPv4) {
							if (isIPv4)
								return s;
						} else {
							if (!isIPv4) {
								int delim = s.indexOf('%'); // drop IPv6 zone index suffix
								return delim < 0 ? s.toUpperCase(Locale.US) : s.substring(0, delim).toUpperCase(Locale.US);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			AdsLog.e("Cannot retrieve device ip address", ex);
		}
		return null;
	}
	
	Device() {
		// Each family is looked up on its own, so either address can be null while the other is
		// set.
		ipv4 = getIPAddress(true);
		ipv6 = getIPAddress(false);
		geo = new Geo(true);
		try {
			// A failure here leaves idsha1 null, and toJSON then omits "dpidsha1".
			idsha1 = UDID.id();
		} catch (Exception e) {
			AdsLog.e("Cannot create device id sha", e);
		}
		// AdsManager must already hold the application context, because every service and resource
		// lookup below uses it.
		Context context = AdsManager.getInstance().getApplicationContext();
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = manager.getNetworkOperatorName();
		language = context.getResources().getConfiguration().locale.getLanguage();
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		osv = Build.VERSION.RELEASE;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = cm.getActiveNetworkInfo();
		connectionType = ConnectionType.fromNetworkInfo(activeInfo);
		
		try {
			extension = new JSONObject();
			extension.put("density", context.getResources().getDisplayMetrics().density);
		} catch (JSONException e) {
			// put rejects only NaN or infinite doubles, and this rethrows that case unchecked so
			// the constructor declares no checked exception.
			throw new RuntimeException("Unknown internal error", e);
		}
	}
	
	/**
	 * Reads in writeToParcel's order. extension is not in the parcel, so a rebuilt Device has a
	 * null extension and toJSON omits "ext".
	 */
	private Device(Parcel in) {
		ipv4 = in.readString();
		ipv6 = in.readString();
		geo = (Geo) in.readValue(Geo.class.getClassLoader());
		idsha1 = in.readString();
		carrier = in.readString();
		language = in.readString();
		manufacturer = in.readString();
		model = in.readString();
		os = in.readString();
		osv = in.readString();
		jsSupported = in.readInt();
		connectionType = (ConnectionType) in.readValue(null);
		deviceType = in.readInt();
	}

	public Geo getGeo() {
		return this.geo;
	}
	
	/**
	 * String fields are added only when non-null, while js, connectiontype and devicetype are
	 * always sent. connectionType must therefore be non-null here.
	 */
	JSONObject toJSON() throws InvalidRequestException, JSONException {
		JSONObject json = new JSONObject();
		if (ipv4 != null) {
			json.put("ip", ipv4);
		}
		if (ipv6 != null) {
			json.put("ipv6", ipv6);
		}
		if (geo != null) {
			json.put("geo", geo.toJSON());
		}
		if (idsha1 != null) {
			json.put("dpidsha1", idsha1);
		}
		if (carrier != null) {
			json.put("carrier", carrier);
		}
		if (language != null) {
			json.put("language", language);
		}
		if (manufacturer != null) {
			json.put("make", manufacturer);
		}
		if (model != null) {
			json.put("model", model);
		}
		if (os != null) {
			json.put("os", os);
		}
		if (osv != null) {
			json.put("osv", osv);
		}
		json.put("js", jsSupported);
		json.put("connectiontype", connectionType.val);
		json.put("devicetype", deviceType);
		if (extension != null) {
			json.put("ext", extension);
		}
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ipv4);
		dest.writeString(ipv6);
		dest.writeValue(geo);
		dest.writeString(idsha1);
		dest.writeString(carrier);
		dest.writeString(language);
		dest.writeString(manufacturer);
		dest.writeString(model);
		dest.writeString(os);
		dest.writeString(osv);
		dest.writeInt(jsSupported);
		dest.writeValue(connectionType);
		dest.writeInt(deviceType);
	}
	
	/**
	 * Lets Android rebuild a Device from a parcel through the private constructor.
	 */
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		
		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
		
		@Override
		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}
	};
	
}
