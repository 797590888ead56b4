/*
 * discoverPeers here succeeds at once and broadcasts a peer change without any scan, unlike
 * Android, which answers asynchronously once peers are found.
 */
package com.galvimex.wfdsinkemu;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the part of the Wi-Fi P2P framework that Robolectric's shadow leaves out, for the
 * tests and the start: discoverPeers succeeds and announces WIFI_P2P_PEERS_CHANGED, requestPeers
 * answers the peers a caller set, setWfdInfo keeps the info and succeeds.
 */
@Implements(WifiP2pManager.class)
public class ShadowWfdWifiP2pManager extends ShadowWifiP2pManager {
	public static final ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	public static WifiP2pWfdInfo wfdInfo;

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		listener.onSuccess();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
		listener.onPeersAvailable(new WifiP2pDeviceList(peers));
	}

	@Implementation
	protected void setWfdInfo(WifiP2pManager.Channel c, WifiP2pWfdInfo info, WifiP2pManager.ActionListener listener) {
		wfdInfo = info;
		listener.onSuccess();
	}
}
