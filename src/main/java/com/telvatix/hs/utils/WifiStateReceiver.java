/*
 * Shows Wi-Fi status in an ImageView by setting the view's drawable level from Wi-Fi broadcasts,
 * and offers static checks of the current Wi-Fi address and network name. The constructor keeps
 * the view per instance but puts the context in a static field, which onReceive uses to read
 * signal strength. Each new receiver therefore replaces that context for every instance.
 */
package com.telvatix.hs.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.ImageView;

public class WifiStateReceiver extends BroadcastReceiver {


    ImageView wifiStateImage;
	static Context context;
	
	public WifiStateReceiver(Context context, ImageView wifiStateImage) {		
		this.wifiStateImage = wifiStateImage;
		WifiStateReceiver.context = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println(intent.getAction());
		if(intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
			// The level is 0 when there is no IP address; otherwise it runs from 0 to 4, from the
			// RSSI split into five levels.
			int level = this.getStrength(WifiStateReceiver.context);		
			wifiStateImage.setImageLevel(level);
		}
		else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Only the DISCONNECTED state clears the icon; any other state leaves the level as it
			// was.
			if(info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
				wifiStateImage.setImageLevel(0);
			}
		}
		else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// A missing extra is read as disabled, so it also clears the icon.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
			if(wifiState == WifiManager.WIFI_STATE_DISABLED) {
				wifiStateImage.setImageLevel(0);
			}
		}
	}

	public int getStrength(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// An address of 0 means no IP has been assigned, so strength is reported as 0 even if an
		// RSSI is available.
		if(wifiInfo.getIpAddress() == 0) {
			return 0;
		}
		else
			return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
	}

	/**
	 * 根据ip地址前三段判断网段：172.16.11 返回1，否则返回2
	 */
	public static int getIpAddress(Context context){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Only the first three octets are compared, so any host on that /24 gives 1. With no
		// address, the value 0 becomes "0.0.0" and gives 2.
		String ip = intToIp(wifiInfo.getIpAddress());
		Log.e("123456", "ip " + ip);
		if("172.16.11".equals(ip)){
			return 1;
		}else{
			return 2;
		}
	}

	/**
	 * int型转ip地址的前三段
	 */
	public static String intToIp(final int paramInt) {
		// The low byte holds the first octet: an int whose low three bytes are 0xAC, 0x10 and 0x0B
		// gives "172.16.11". Masking with 0xFF removes sign extension from >>. The high byte,
		// which is the last octet, is dropped.
		return (paramInt & 0xFF) + "." + ((paramInt >> 8) & 0xFF) + "."
				+ ((paramInt >> 16) & 0xFF);
	}

	/**
	 * 判断手机连接的wifi名是否以已知设备前缀开头
	 */
	public static boolean getWifiName(Context context) {

		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager == null) {
			return false;
		}
		NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mWiFiNetworkInfo == null) {
			return false;
		}
		// Only a Wi-Fi active network is checked; when mobile data is the active network, the
		// result is false.
		if (mWiFiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			String ssid = mConnectivityManager.getActiveNetworkInfo().getExtraInfo();
			if (ssid == null) {
				return false;
			}
			// Quotes around the SSID are removed before matching.
			ssid = ssid.replaceAll("\"", "");

			String WIFI_NAME[] = {"MJX","FUNTEKCAM01_","CAMTECH_"};
			for(int i=0;i<WIFI_NAME.length;i++){
				// The SSID must be strictly longer than the prefix: with a 3-character prefix, an
				// SSID equal to the prefix alone fails, while the prefix plus one more character
				// matches. The comparison is case-sensitive.
				if (ssid.length() > WIFI_NAME[i].length()) {
					String nameOfSsid = ssid.substring(0, WIFI_NAME[i].length());
					if (WIFI_NAME[i].equals(nameOfSsid)) {
						return true;
					}
				}
			}

		}

		return false;
	}

}
