package com.galvimex.wfdsinkemu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * A BroadcastReceiver that notifies of important Wi-Fi p2p events.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "WifiDirect/BR";
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private WfdsinkemuActivity activity;
	GlobalVar g;

	/**
	 * @param manager WifiP2pManager system service
	 * @param channel Wifi p2p channel
	 * @param activity activity associated with the receiver
	 */
	public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
			WfdsinkemuActivity activity) {
		super();
		this.manager = manager;
		this.channel = channel;
		this.activity = activity;
		
		// The activity's Application must be a GlobalVar, or this cast fails at construction. Its
		// wp2pState is the connection state shared with the activity.
		g = (GlobalVar)activity.getApplication();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Check to see if Wi-Fi is enabled and notify appropriate activity
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			Log.d(TAG, "STATE_CHANGED state=" + state);

			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				// Wifi P2P is enabled
				g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_UP;
				activity.setIsWifiP2pEnabled(true);
			} else {
				// Wi-Fi P2P is not enabled
				if ( g.wp2pState == GlobalVar.eWifiP2pState.WP2PSTATE_PEER_CONNECTED ) {
					// 切断
					// wp2pstate is need to check before this proc
					activity.edtLog.append("cancelSesstion 3.\n");
					activity.cancelSession();
				}
				// This runs only after the PEER_CONNECTED check above, so a live session is
				// cancelled before the state drops to DOWN. A missing state extra reads as -1 and
				// also lands here.
				g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_DOWN;
				activity.setIsWifiP2pEnabled(false);
			}

		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// Call WifiP2pManager.requestPeers() to get a list of current
			// peers
			Log.d(TAG, "PEERS_CHANGED - call requestPeers...");
			if ( manager != null ) {
				// The activity also serves as the peer-list listener.
				manager.requestPeers(channel, activity);
			}

		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			
			if ( manager != null ) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
	
				if (networkInfo.isConnected() ) {
					Log.d(TAG, "CONNECTION_CHANGED - isConnected()==true");
					// Only UP advances to GOUP. Repeated connected broadcasts in later states keep
					// their state but still re-request the info below.
					if ( g.wp2pState == GlobalVar.eWifiP2pState.WP2PSTATE_UP ) {
						// 接続
						// すでにコネクション済みかどうかの確認
						activity.setProgressMsg(activity.m_strMsgWaiting);
						g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_GOUP;
					}
					
					// We are connected with the other device, request connection
					// info to find group owner IP
					manager.requestConnectionInfo(channel, activity);
					// The activity has to implement both the connection-info and group-info
					// listeners.
					manager.requestGroupInfo(channel, activity);
				} else {
					Log.d(TAG, "CONNECTION_CHANGED - isConnected()==false");
					// A lost connection goes back to UP, not DOWN, because P2P itself is still
					// enabled.
					if ( g.wp2pState == GlobalVar.eWifiP2pState.WP2PSTATE_PEER_CONNECTED ) {
						// 切断
						activity.setProgressMsg(activity.m_strMsgDisconn);
						activity.edtLog.append("cancelSesstion 4.\n");
						activity.cancelSession();
					}
					// p2pstateをupに戻す
					g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_UP;
				}
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			Log.d(TAG, "THIS_DEVICE_CHANGED");
			WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			activity.updateThisDevice(device);
		}
	}
}
