/*
 * Drives the sink's screen from Wi-Fi P2P events and runs at most one RTSP session at a time.
 * onCreate builds the manager channel and an intent filter for four P2P actions, and the
 * WiFiDirectBroadcastReceiver built with this activity is registered only between onResume and
 * onPause. Once a group has formed, onConnectionInfoAvailable starts a WfdsinkemuRtsp thread,
 * which calls back into findPeerIp, then onPlaying and onSessionEnd; cancelSession ends the
 * session from the UI side. m_peer, set by onGroupInfoAvailable, and m_rtsp are the state these
 * paths share, and a non-null m_rtsp keeps a second session from starting.
 */
package com.galvimex.wfdsinkemu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Main screen: brings Wi-Fi Direct up as a WFD sink, shows this device and the connected source,
 * finds the source's IP and runs the session (WfdsinkemuRtsp) on the surface.
 */
public class WfdsinkemuActivity extends Activity
implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener,
WifiP2pManager.GroupInfoListener {

	static {
		// Loaded once, when the class is first initialized; if the library cannot be loaded, the
		// class fails to initialize and the activity cannot start.
		System.loadLibrary("wfdsinkemu");
	}

	/**
	 * When all the tries find nothing, findPeerIp shows err_timeout and returns null, and the
	 * session ends without connecting.
	 */
	private static final int IP_RETRY = 30;	// tries, one a second, to find the peer's IP

	public EditText edtLog;
	/**
	 * Read once in onCreate; m_strMsgDisconn is what cancelSession shows, and the tests compare
	 * the screen against both.
	 */
	public String m_strMsgWaiting;
	public String m_strMsgDisconn;
	private TextView m_txtProg;
	private TextView m_txtMyDev;
	private TextView m_txtMyMac;
	private TextView m_txtPeerDev;
	private TextView m_txtPeerMac;
	private TextView m_txtMyIp;
	private TextView m_txtPeerIp;
	private ImageView m_imgWifi1;
	private ImageView m_imgWifi2;
	private View m_progBar;
	/**
	 * Package-private so WfdsinkemuRtsp can open UIBC on it and the tests can dispatch touches to
	 * it.
	 */
	WfdsinkemuSurfaceView m_surface;
	private WifiP2pManager m_manager;
	/**
	 * The tests hand this channel to the manager's shadow to set group and connection info.
	 */
	WifiP2pManager.Channel m_channel;
	private WiFiDirectBroadcastReceiver m_receiver;
	private IntentFilter m_filter;
	/**
	 * The other member of the group, written by onGroupInfoAvailable on the UI thread and read by
	 * findPeerIp on the session thread, so an owner's lookup waits until group info has arrived.
	 */
	private WifiP2pDevice m_peer;
	/**
	 * Added in code, not from the menu resource, so onOptionsItemSelected matches it by reference,
	 * not by id.
	 */
	private MenuItem m_itemConfig;
	/**
	 * The running session or null: set in onConnectionInfoAvailable, cleared in resetSession, and
	 * compared in onSessionEnd to tell a session that ended on its own from one cancelSession
	 * already dropped.
	 */
	private WfdsinkemuRtsp m_rtsp;
	GlobalVar g;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The application object must be a GlobalVar, or this cast throws ClassCastException when
		// the screen opens.
		g = (GlobalVar)getApplication();

		m_strMsgWaiting = getString(R.string.msg_waiting);
		m_strMsgDisconn = getString(R.string.msg_disconnect);
		edtLog = findViewById(R.id.edtLog);
		m_txtProg = findViewById(R.id.txtProg);
		m_txtMyDev = findViewById(R.id.txtMyDev);
		m_txtMyMac = findViewById(R.id.txtMyMac);
		m_txtPeerDev = findViewById(R.id.txtPeerDev);
		m_txtPeerMac = findViewById(R.id.txtPeerMac);
		m_txtMyIp = findViewById(R.id.txtMyIp);
		m_txtPeerIp = findViewById(R.id.txtPeerIp);
		m_imgWifi1 = findViewById(R.id.imgWifi1);
		m_imgWifi2 = findViewById(R.id.imgWifi2);
		m_progBar = findViewById(R.id.progBar1);
		m_surface = findViewById(R.id.surface1);

		m_manager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
		// The channel uses the main looper, so the manager's listener callbacks arrive on the UI
		// thread, where they may touch views.
		m_channel = m_manager.initialize(this, getMainLooper(), null);
		m_receiver = new WiFiDirectBroadcastReceiver(m_manager, m_channel, this);
		m_filter = new IntentFilter();
		m_filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		m_filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		m_filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		m_filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// Starts with the P2P-off look until a state broadcast turns it on; the first test checks
		// msg_wifion straight after setup.
		setIsWifiP2pEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stored settings, saved by WfdsinkemuPref; without them g keeps its values.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		g.brightness = mPrefs.getInt("brightness", g.brightness);
		g.audio_volume = mPrefs.getInt("audiovolume", g.audio_volume);
		g.resolution = mPrefs.getInt("resolution", g.resolution);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Brightness is stored as a percent: 75 becomes 0.75 of full brightness.
		lp.screenBrightness = g.brightness * 0.01f;
		getWindow().setAttributes(lp);

		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The music stream's maximum is saved before the stored volume is applied; the test checks
		// that the settings screen's volume bar has this same maximum. Flags 0 means no volume
		// panel is shown.
		g.audio_volume_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, g.audio_volume, 0);

		// Registered here and unregistered in onPause, so P2P broadcasts are missed while the
		// screen is in the background, though a running session thread keeps going.
		registerReceiver(m_receiver, m_filter);
	}

	@Override
	public void onPause() {
		unregisterReceiver(m_receiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_items, menu);
		m_itemConfig = menu.add(R.string.lbl_config);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == m_itemConfig) {
			startActivity(new Intent(this, WfdsinkemuPref.class));
		} else if (item.getItemId() == R.id.atn_direct_enable) {
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		} else if (item.getItemId() == R.id.atn_direct_discover) {
			// Discovery needs P2P up; when it is down, only a toast is shown and the item still
			// counts as handled.
			if (g.wp2pState == GlobalVar.eWifiP2pState.WP2PSTATE_DOWN) {
				Toast.makeText(this, R.string.p2p_off_warning, Toast.LENGTH_SHORT).show();
				return true;
			}
			// Only the start of discovery is logged here; the test sees found peers reach edtLog
			// later through onPeersAvailable.
			m_manager.discoverPeers(m_channel, new WifiP2pManager.ActionListener() {
				public void onSuccess() {
					edtLog.append("discoverPeers started.\n");
				}
				public void onFailure(int reason) {
					edtLog.append("discoverPeers failed: " + reason + "\n");
				}
			});
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * false only switches to the msg_wifion look; true shows the waiting message and advertises a
	 * primary WFD sink whose control port is WfdsinkemuRtsp.RTSP_PORT, the port the session later
	 * connects to.
	 */
	public void setIsWifiP2pEnabled(boolean enabled) {
		if (!enabled) {
			setProgressMsg(getString(R.string.msg_wifion));
			m_imgWifi1.setImageResource(R.drawable.imgmydev);
			return;
		}
		setProgressMsg(m_strMsgWaiting);
		m_imgWifi1.setImageResource(R.drawable.imgmydev1);

		// Advertise this device as a WFD sink
		WifiP2pWfdInfo info = new WifiP2pWfdInfo();
		info.setEnabled(true);
		info.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK);
		info.setSessionAvailable(true);
		info.setControlPort(WfdsinkemuRtsp.RTSP_PORT);
		info.setMaxThroughput(50);
		// A failure is only logged, and the waiting message stays on screen.
		m_manager.setWfdInfo(m_channel, info, new WifiP2pManager.ActionListener() {
			public void onSuccess() {
			}
			public void onFailure(int reason) {
				edtLog.append(getString(R.string.setWFDInfo_fail) + " " + reason + "\n");
			}
		});
	}

	/** Shows msg on txtProg; callable from any thread. */
	public void setProgressMsg(final String msg) {
		runOnUiThread(() -> m_txtProg.setText(msg));
	}

	public void updateThisDevice(WifiP2pDevice device) {
		m_txtMyDev.setText(device.deviceName);
		m_txtMyMac.setText(device.deviceAddress);
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		// Each call appends the whole current list, so a device reported twice is logged twice.
		for (WifiP2pDevice device : peers.getDeviceList()) {
			edtLog.append(device.deviceName + " " + device.deviceAddress + "\n");
		}
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		if (group == null) return;
		// As a client the peer is the group owner; as owner it is the first client, and with no
		// clients m_peer keeps what it held before.
		if (!group.isGroupOwner()) {
			m_peer = group.getOwner();
		} else if (!group.getClientList().isEmpty()) {
			m_peer = group.getClientList().iterator().next();
		}
		// Nothing is shown until a peer is known.
		if (m_peer == null) return;
		m_txtPeerDev.setText(m_peer.deviceName);
		m_txtPeerMac.setText(m_peer.deviceAddress);
		m_imgWifi2.setImageResource(R.drawable.imgpeerdev1);
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// One session per connection: info from before the group forms, or any info while a
		// session exists, is ignored.
		if (!info.groupFormed || m_rtsp != null) return;
		// The thread starts at once and calls findPeerIp, which for an owner may wait on
		// onGroupInfoAvailable to set m_peer.
		m_rtsp = new WfdsinkemuRtsp(this, info);
		m_rtsp.start();
	}

	/**
	 * Runs on the session's thread: returns the peer's IP, or null once the reason is shown. The
	 * group owner finds the peer in the ARP table, a client takes the owner's address.
	 */
	String findPeerIp(WifiP2pInfo info) throws InterruptedException {
		final String ownIp = Utils.getLocalIPAddress();
		String peerIp = null;
		// A client has the IP at once, so the loop below never runs for it, and its own IP is only
		// displayed.
		if (!info.isGroupOwner) {
			peerIp = info.groupOwnerAddress.getHostAddress();
		} else if (ownIp == null) {
			setProgressMsg(getString(R.string.err_getip));
			return null;
		}
		// Each pass tries a lookup once m_peer is known and sleeps a second after a failure; for
		// example, a lookup that first succeeds on the fourth pass (i = 3) waits about 3 s. The
		// sleep throws InterruptedException when cancel interrupts the thread, which ends run.
		for (int i = 0; peerIp == null; i++) {
			if (i == IP_RETRY) {
				setProgressMsg(getString(R.string.err_timeout));
				return null;
			}
			if (m_peer != null) peerIp = Utils.getPeerIPFromOwnIP(ownIp, m_peer.deviceAddress);
			if (peerIp == null) Thread.sleep(1000);
		}
		final String ip = peerIp;
		// The labels and the PEER_CONNECTED state are set later on the UI thread, after this
		// method has returned, so the session may already be connecting when they show.
		runOnUiThread(() -> {
			m_txtMyIp.setText(ownIp);
			m_txtPeerIp.setText(ip);
			g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_PEER_CONNECTED;
		});
		return peerIp;
	}

	/** Called on the UI thread when the session plays: the surface takes the stream's size. */
	void onPlaying() {
		// The test checks that the surface then lays out at the stream's aspect ratio, for example
		// a height of width * 720 / 1280.
		m_surface.media_width = g.src_width;
		m_surface.media_height = g.src_height;
		m_surface.size_init = true;
		m_surface.setuibcEnable(g.uibc_enable);
		m_surface.setVisibility(View.VISIBLE);
		m_surface.requestLayout();
		m_progBar.setVisibility(View.GONE);
	}

	/** Called by the session's thread when it ends; msgId tells why (0: already shown). */
	void onSessionEnd(final WfdsinkemuRtsp session, final int msgId) {
		// UIBC is closed on the session thread before the screen reset is posted, even for a
		// cancelled session.
		m_surface.JniUibcClose();
		runOnUiThread(() -> {
			if (session != m_rtsp) return;	// cancelled: cancelSession has reset the screen
			resetSession();
			// msgId 0 leaves the current message, such as err_getip or err_timeout from findPeerIp
			// or the disconnect text set by cancelSession.
			if (msgId != 0) setProgressMsg(getString(msgId));
		});
	}

	/**
	 * Clearing m_rtsp lets the next connection info start a new session; the surface is swapped
	 * back for the progress bar.
	 */
	private void resetSession() {
		m_rtsp = null;
		g.rtspState = GlobalVar.eRtspState.RTSPSTATE_DOWN;
		m_surface.setVisibility(View.GONE);
		m_progBar.setVisibility(View.VISIBLE);
	}

	/** Ends the session: TEARDOWN if playing, then the connection closes. */
	public void cancelSession() {
		// cancel returns at once, and the TEARDOWN and socket close run on their own thread. The
		// old session's later onSessionEnd is then ignored, because m_rtsp no longer points to it.
		if (m_rtsp != null) m_rtsp.cancel();
		resetSession();
		m_imgWifi2.setImageResource(R.drawable.imgpeerdev);
		setProgressMsg(m_strMsgDisconn);
	}
}
