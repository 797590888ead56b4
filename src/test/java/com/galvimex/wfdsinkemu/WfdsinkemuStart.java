/*
 * Runs the app as a program under Robolectric. start builds the main screen from the launch
 * intent, sends the P2P broadcasts a device would, and optionally connects to a source chosen by
 * system properties. It then polls every 100 ms, printing the labels and RTSP state whenever they
 * change, until a session has started and ended or wfd.seconds have passed, and finally prints the
 * log and saves the screen as a PNG. device, p2pState, connection and connect build those
 * broadcasts and shadow settings, and WfdsinkemuActivityTest reuses them.
 */
package com.galvimex.wfdsinkemu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The start command, not a test: Robolectric plays Android, this class the Wi-Fi P2P framework's
 * announcements (see the README). Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WfdsinkemuStart {

	static WifiP2pDevice device(String name, String mac) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = mac;
		return device;
	}

	static Intent p2pState(int state) {
		return new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state);
	}

	static Intent connection(boolean connected) {
		NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// Marked as a P2P network; its detailed state is what tells a connection from its loss.
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected));
	}

	/** Connects the app to source: as group client when ownerIp is given, else as group owner. */
	static void connect(WfdsinkemuActivity a, WifiP2pDevice source, String ownerIp) throws Exception {
		WifiP2pGroup group = new WifiP2pGroup();
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		// A null ownerIp makes this device the owner and the source a client, so findPeerIp must
		// look the source up by MAC; otherwise the source owns the group at ownerIp.
		info.isGroupOwner = ownerIp == null;
		group.setIsGroupOwner(info.isGroupOwner);
		if (ownerIp == null) {
			group.addClient(source);
		} else {
			group.setOwner(source);
			info.groupOwnerAddress = InetAddress.getByName(ownerIp);
		}
		ShadowWifiP2pManager manager = shadowOf((WifiP2pManager)a.getSystemService(Context.WIFI_P2P_SERVICE));
		// Both are set in the shadow before the connected broadcast, so the requests that follow
		// it get this group and info.
		manager.setGroupInfo(a.m_channel, group);
		manager.setConnectionInfo(a.m_channel, info);
		a.sendBroadcast(connection(true));
	}

	@Test
	public void start() throws Exception {
		// Sends Robolectric's log to stdout, so the session's ">>" and "<<" lines show.
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WfdsinkemuActivity a = Robolectric.buildActivity(WfdsinkemuActivity.class, launch).setup().get();
		a.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("Robolectric sink", "02:00:00:00:00:01")));
		a.sendBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		String peer = System.getProperty("wfd.peer");
		// wfd.go makes this device the owner and wins over wfd.peer; wfd.peermac sets the source's
		// MAC, which the owner's lookup uses.
		if (peer != null || Boolean.getBoolean("wfd.go")) {
			connect(a, device("WFD source", System.getProperty("wfd.peermac", "02:00:00:00:00:02")),
					Boolean.getBoolean("wfd.go") ? null : peer);
		}

		// wfd.seconds defaults to 60.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("wfd.seconds", 60);
		String shown = "";
		boolean started = false;
		while (System.currentTimeMillis() < end) {
			// Advances the main looper 100 ms, so posted UI updates run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String screen = "";
			for (int id : new int[] {R.id.txtProg, R.id.txtMyDev, R.id.txtMyMac, R.id.txtMyIp, R.id.txtPeerDev, R.id.txtPeerMac, R.id.txtPeerIp}) {
				screen += ((TextView)a.findViewById(id)).getText() + " | ";
			}
			screen += a.g.rtspState;
			if (!screen.equals(shown)) System.out.println("[screen] " + (shown = screen));
			// Stops early once a session has left DOWN and come back to it; without a connection
			// it runs the full time.
			if (a.g.rtspState != GlobalVar.eRtspState.RTSPSTATE_DOWN) started = true;
			else if (started) break;
			Thread.sleep(100);
		}
		System.out.println("[log]\n" + a.edtLog.getText());
		View root = a.getWindow().getDecorView();
		// With native graphics mode, the decor view draws into the bitmap, which is written as a
		// PNG under target.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
