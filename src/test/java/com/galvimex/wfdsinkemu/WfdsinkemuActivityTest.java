/*
 * Robolectric tests of the main screen. Each test builds WfdsinkemuActivity, drives it with the
 * broadcasts and shadow group and connection info that WfdsinkemuStart also uses, and checks the
 * views and the shared state fields. The session tests run stubs/WfdSource.java as a separate
 * process on loopback, copy its output into m_sourceOut on a reader thread, and wait on both sides
 * with await, which advances the main looper between polls. stopSource kills that process after
 * each test, so none outlives its test.
 */
package com.galvimex.wfdsinkemu;

import static com.galvimex.wfdsinkemu.WfdsinkemuStart.connect;
import static com.galvimex.wfdsinkemu.WfdsinkemuStart.connection;
import static com.galvimex.wfdsinkemu.WfdsinkemuStart.device;
import static com.galvimex.wfdsinkemu.WfdsinkemuStart.p2pState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WfdsinkemuActivityTest {
	/**
	 * The peer every test connects to; its name is what txtPeerDev and the discovery log are
	 * checked for.
	 */
	private static final WifiP2pDevice SOURCE = device("Source TV", "02:00:00:00:00:02");
	private WfdsinkemuActivity a;
	private Process m_source;
	/**
	 * A StringBuffer, because the reader thread appends to it while the test thread reads it.
	 */
	private StringBuffer m_sourceOut = new StringBuffer();

	@After
	public void stopSource() throws Exception {
		if (m_source != null) m_source.destroyForcibly().waitFor();
	}

	/** Stores the resolution as WfdsinkemuPref does, opens the main screen and turns P2P on. */
	private void start(int resolution) {
		// Written through the settings screen's preferences before the main screen is built,
		// because the main screen reads them in onResume.
		PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(WfdsinkemuPref.class))
				.edit().putInt("resolution", resolution).commit();
		a = Robolectric.buildActivity(WfdsinkemuActivity.class).setup().get();
		// Turning P2P on makes the activity advertise itself as a sink; idle runs the queued
		// broadcast.
		a.sendBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		idle();
	}

	/** Starts the stand-in source on loopback, as the README does. */
	private void startSource(String... seconds) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WfdSource.java", "127.0.0.1");
		for (String s : seconds) pb.command().add(s);
		m_source = pb.redirectErrorStream(true).start();
		new Thread(() -> new BufferedReader(new InputStreamReader(m_source.getInputStream())).lines()
				.forEach(line -> m_sourceOut.append(line + "\n"))).start();
		// Waits until the source prints "listening", so the connection does not race its start-up.
		await(() -> m_sourceOut.indexOf("listening") >= 0);
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 polls, each with 50 ms of looper time and 50 ms of real sleep, about 15 s in
		// all, so both posted UI work and the session thread make progress; a timeout shows up as
		// the final assert failing.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private void touch(int action, float x, float y) {
		a.m_surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void p2pStateShowsOnScreen() {
		a = Robolectric.buildActivity(WfdsinkemuActivity.class).setup().get();
		// Before any state broadcast, the screen shows msg_wifion from onCreate.
		assertEquals(a.getString(R.string.msg_wifion), text(R.id.txtProg));
		a.sendBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		a.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("Sink", "02:00:00:00:00:01")));
		idle();
		assertEquals(GlobalVar.eWifiP2pState.WP2PSTATE_UP, a.g.wp2pState);
		assertEquals(a.m_strMsgWaiting, text(R.id.txtProg));
		assertEquals("Sink", text(R.id.txtMyDev));
		assertEquals("02:00:00:00:00:01", text(R.id.txtMyMac));
		// The shadow keeps the info that setWfdInfo received, so the advertised control port can
		// be checked.
		assertEquals(WfdsinkemuRtsp.RTSP_PORT, ShadowWfdWifiP2pManager.wfdInfo.getControlPort());

		a.sendBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED));
		idle();
		assertEquals(GlobalVar.eWifiP2pState.WP2PSTATE_DOWN, a.g.wp2pState);
		assertEquals(a.getString(R.string.msg_wifion), text(R.id.txtProg));
	}

	@Test
	public void menuDiscoversPeersOnlyWithP2pAndOpensSettings() {
		a = Robolectric.buildActivity(WfdsinkemuActivity.class).setup().get();
		// With P2P off, the first click only shows the toast.
		shadowOf(a).clickMenuItem(R.id.atn_direct_discover);
		assertEquals(a.getString(R.string.p2p_off_warning), ShadowToast.getTextOfLatestToast());
		ShadowWfdWifiP2pManager.peers.add(SOURCE);
		a.sendBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		idle();
		shadowOf(a).clickMenuItem(R.id.atn_direct_discover);
		idle();
		// The peer reaches the log through the peers-changed broadcast that the shadow sends and
		// through its requestPeers answer.
		assertTrue(a.edtLog.getText().toString().contains("Source TV 02:00:00:00:00:02"));

		shadowOf(a).clickMenuItem(R.id.atn_direct_enable);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// The config item is added after the inflated items, so the test expects it at index 2.
		MenuItem config = shadowOf(a).getOptionsMenu().getItem(2);
		assertEquals(a.getString(R.string.lbl_config), config.getTitle());
		a.onOptionsItemSelected(config);
		// The started intent is replayed into a settings activity to check that its volume bar
		// tops out at the stream's maximum.
		WfdsinkemuPref pref = Robolectric.buildActivity(WfdsinkemuPref.class, shadowOf(a).getNextStartedActivity()).setup().get();
		AudioManager am = (AudioManager)a.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), ((SeekBar)pref.findViewById(R.id.SeekBarVolume)).getMax());
	}

	@Test
	public void clientTakesOwnerIpAndReportsRefusedConnection() throws Exception {
		// Code 3 is 1280x720 in WfdsinkemuRtsp's table.
		start(3);
		connect(a, SOURCE, "127.0.0.1");
		await(() -> text(R.id.txtProg).equals(a.getString(R.string.err_connect)));
		assertEquals("Source TV", text(R.id.txtPeerDev));
		assertEquals("127.0.0.1", text(R.id.txtPeerIp));
		assertEquals(GlobalVar.eWifiP2pState.WP2PSTATE_PEER_CONNECTED, a.g.wp2pState);
		// The failed session has reset the state through onSessionEnd.
		assertEquals(GlobalVar.eRtspState.RTSPSTATE_DOWN, a.g.rtspState);
	}

	@Test
	public void ownerWithoutP2pInterfaceShowsErrGetip() throws Exception {
		start(3);
		// As owner, findPeerIp needs this device's own IP; the test expects none to be found here,
		// which gives err_getip.
		connect(a, SOURCE, null);
		await(() -> text(R.id.txtProg).equals(a.getString(R.string.err_getip)));
	}

	@Test
	public void sessionPlaysSendsTouchesAndTearsDownWhenConnectionLost() throws Exception {
		start(3);
		startSource();
		connect(a, SOURCE, "127.0.0.1");
		// Waits for playback and for the surface to be laid out at the stream's size.
		await(() -> a.g.rtspState == GlobalVar.eRtspState.RTSPSTATE_PLAYING && a.m_surface.getWidth() > 0);
		assertEquals(1280, a.m_surface.media_width);
		assertEquals(720, a.m_surface.media_height);
		assertEquals(a.m_surface.getWidth() * 720 / 1280, a.m_surface.getHeight());

		// Touches at the surface's centre and at half that point must reach the source scaled to
		// stream pixels, 640,360 and 320,180, with types 0, 2 and 1, the values of MotionEvent's
		// ACTION_DOWN, ACTION_MOVE and ACTION_UP.
		float x = a.m_surface.getWidth() / 2f, y = a.m_surface.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x / 2, y / 2);
		touch(MotionEvent.ACTION_UP, x / 2, y / 2);
		await(() -> m_sourceOut.indexOf("UIBC type=1") >= 0);
		assertTrue(m_sourceOut.toString().contains("UIBC type=0 x=640 y=360\nUIBC type=2 x=320 y=180\nUIBC type=1 x=320 y=180\n"));

		// Losing the connection cancels the session: state and message reset at once on the UI
		// thread, while TEARDOWN reaches the source later from cancel's thread.
		a.sendBroadcast(connection(false));
		idle();
		assertEquals(GlobalVar.eRtspState.RTSPSTATE_DOWN, a.g.rtspState);
		assertEquals(a.m_strMsgDisconn, text(R.id.txtProg));
		await(() -> m_sourceOut.indexOf("<< TEARDOWN") >= 0);
	}

	@Test
	public void sourceTeardownEndsHandheldSessionWithoutUibc() throws Exception {
		start(1);
		// Code 1 is 640x360 from the handheld table; with the argument "3", the test expects the
		// source to end the session on its own.
		startSource("3");
		connect(a, SOURCE, "127.0.0.1");
		await(() -> a.g.rtspState == GlobalVar.eRtspState.RTSPSTATE_PLAYING);
		assertEquals(640, a.g.src_width);
		assertEquals(360, a.g.src_height);
		// With UIBC off on the surface, this touch must not reach the source.
		a.m_surface.setuibcEnable(0);
		touch(MotionEvent.ACTION_DOWN, 10, 10);

		// The session ends from the source's side, and onSessionEnd returns the state to DOWN.
		await(() -> a.g.rtspState == GlobalVar.eRtspState.RTSPSTATE_DOWN);
		assertTrue(m_sourceOut.toString().contains("<< TEARDOWN"));
		assertFalse(m_sourceOut.toString().contains("UIBC type"));
	}
}
