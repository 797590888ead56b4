/*
 * Runs the sink's RTSP exchange on its own thread: run finds the peer's IP through the activity,
 * connects to the source's control port, and loops read then handle until handle returns false or
 * an exception ends it; it then closes the socket and reports to onSessionEnd. handle is driven by
 * the source's requests, and the sink sends at most one request of its own per message; the answer
 * arrives in a later handle call and is identified by the RTSP state. getParameters and
 * setParameters share FORMATS to turn the resolution setting into M3 text and the source's M4 text
 * back into a size. cancel can run while run is reading, so request and send are synchronized.
 */
package com.galvimex.wfdsinkemu;

import android.net.wifi.p2p.WifiP2pInfo;
import android.util.Log;

import com.galvimex.wfdsinkemu.GlobalVar.eRtspState;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sink's side of a Wi-Fi Display session (RTSP M1..M7, keep-alives, TEARDOWN) with the source
 * at the peer's IP, on its own thread; g.rtspState follows each step. The RTP stream itself is the
 * renderer's.
 */
public class WfdsinkemuRtsp extends Thread {

	/**
	 * The same port is advertised in the activity's WFD info.
	 */
	public static final int RTSP_PORT = 7236;
	/**
	 * Only announced to the source, in M3 and in SETUP; this class opens no socket on it.
	 */
	private static final int RTP_PORT = 19000;
	/**
	 * After PLAY the read timeout is lifted, so a quiet source no longer ends the session.
	 */
	private static final int TIMEOUT = 10000;	// ms to wait for the source during setup
	// Resolution codes as WfdsinkemuPref stores them: field of wfd_video_formats (4: CEA table,
	// 6: handheld table), bit in that field, width, height.
	private static final int[][] FORMATS = {null, {6, 6, 640, 360}, {6, 0, 800, 480},
		{4, 5, 1280, 720}, {6, 4, 864, 480}};

	private WfdsinkemuActivity m_act;
	private WifiP2pInfo m_info;
	private GlobalVar g;
	/**
	 * Created up front so cancel can close it even before connect; closing it makes a blocked
	 * connect or read throw, which ends run.
	 */
	private Socket m_sock = new Socket();
	private BufferedReader m_in;
	private OutputStream m_out;
	/**
	 * Incremented before each request, so the sink's CSeq values run 1, 2, 3 and so on; replies
	 * echo the source's own CSeq instead.
	 */
	private int m_cseq = 0;
	private String m_peerIp;
	private String m_url;
	private String m_session;
	/**
	 * Taken from the port in the source's wfd_uibc_capability; it stays 0 when none is given.
	 */
	private int m_uibcPort = 0;

	public WfdsinkemuRtsp(WfdsinkemuActivity activity, WifiP2pInfo info) {
		m_act = activity;
		m_info = info;
		g = activity.g;
	}

	public void run() {
		// Records how far run got, for the catch blocks and onSessionEnd: 0 while finding the IP
		// (findPeerIp shows its own error), err_connect until connected, and msg_disconnect after
		// that.
		int msgId = 0;
		try {
			m_peerIp = m_act.findPeerIp(m_info);
			if (m_peerIp != null) {
				// Reset for each session, so UIBC opens only if this source's M4 enables it.
				g.uibc_enable = 0;
				msgId = R.string.err_connect;
				g.rtspState = eRtspState.RTSPSTATE_AWAIT_CONN;
				// A refused or unreachable source throws here with msgId still err_connect, which
				// the client test with no source listening expects.
				m_sock.connect(new InetSocketAddress(m_peerIp, RTSP_PORT), TIMEOUT);
				m_sock.setSoTimeout(TIMEOUT);
				// ISO-8859-1 maps each byte to one char, so a Content-Length in bytes equals the
				// number of chars read().
				m_in = new BufferedReader(new InputStreamReader(m_sock.getInputStream(), "ISO-8859-1"));
				m_out = m_sock.getOutputStream();
				m_act.setProgressMsg(m_act.getString(R.string.msg_rtsp_conn));
				msgId = R.string.msg_disconnect;
				while (handle(read()));
			}
		} catch (SocketTimeoutException e) {
			// A timeout while waiting on the source during setup turns the plain disconnect into
			// err_timeout; a timeout in connect keeps err_connect.
			if (msgId == R.string.msg_disconnect) msgId = R.string.err_timeout;
		} catch (Exception e) {
			// Other endings, including EOF from the source or an interrupt from cancel, keep the
			// msgId reached so far.
			Log.v("wfdsinkemu", "session: " + e);
		}
		// When cancelled, cancel's thread closes the socket as well; closing an already closed
		// Socket has no effect.
		close();
		m_act.onSessionEnd(this, msgId);
	}

	/** Ends the session from the UI thread: TEARDOWN if playing, then the connection closes. */
	public void cancel() {
		// Read on the caller's thread before interrupting, so TEARDOWN is sent only for a session
		// that was already playing. interrupt only breaks findPeerIp's sleep; a blocked socket
		// read ends when close() runs.
		final boolean playing = g.rtspState == eRtspState.RTSPSTATE_PLAYING;
		interrupt();
		// The TEARDOWN goes out on a new thread, as Android forbids network writes on the UI
		// thread, and the synchronized send keeps it from interleaving with run's writes.
		new Thread(() -> {
			try {
				if (playing) request("TEARDOWN", m_url, "Session: " + m_session + "\r\n");
			} catch (IOException e) {
				Log.v("wfdsinkemu", "TEARDOWN: " + e);
			}
			close();
		}).start();
	}

	private void close() {
		try {
			m_sock.close();
		} catch (IOException e) {
			Log.v("wfdsinkemu", "close: " + e);
		}
	}

	/** Handles one message from the source; false when the session is over. */
	private boolean handle(Map<String, String> msg) throws IOException {
		// A status line starting with "RTSP/" is an answer to the sink's last request; any other
		// first line is a request whose method is its first word.
		String start = msg.get("");
		String body = msg.get("body");
		if (start.startsWith("RTSP/")) {
			// The answer to the sink's last request
			if (g.rtspState == eRtspState.RTSPSTATE_M6) {
				// Any answer in M6 is taken as the SETUP answer; the session id is the Session
				// value up to the first ";", and the session cannot go on without that header.
				m_session = msg.get("session").split(";")[0];
				g.rtspState = eRtspState.RTSPSTATE_M7;
				request("PLAY", m_url, "Session: " + m_session + "\r\n");
			} else if (g.rtspState == eRtspState.RTSPSTATE_M7 && start.contains(" 200 ")) {
				g.rtspState = eRtspState.RTSPSTATE_PLAYING;
				m_sock.setSoTimeout(0);
				// UIBC opens only when M4 set wfd_uibc_setting to enable, on the port taken from
				// the capability line.
				if (g.uibc_enable == 1) m_act.m_surface.JniUibcOpen(m_peerIp, m_uibcPort);
				m_act.runOnUiThread(() -> m_act.onPlaying());
			}
			// Returns false only on the answer to the sink's own TEARDOWN, which ends the loop.
			return g.rtspState != eRtspState.RTSPSTATE_TEARDOWN;
		}
		String method = start.split(" ")[0];
		if (method.equals("OPTIONS")) {
			// M1 is answered first, then the sink's own OPTIONS (M2) is sent; its answer passes
			// through the status branch with no change of state.
			g.rtspState = eRtspState.RTSPSTATE_M1;
			reply(msg, "Public: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER\r\n", "");
			g.rtspState = eRtspState.RTSPSTATE_M2;
			request("OPTIONS", "*", "Require: org.wfa.wfd1.0\r\n");
		} else if (method.equals("GET_PARAMETER")) {
			// An empty body is a keep-alive
			if (!body.isEmpty()) g.rtspState = eRtspState.RTSPSTATE_M3;
			// A keep-alive gets an empty 200, because getParameters finds no names in an empty
			// body and returns "".
			reply(msg, "", getParameters(body));
		} else if (body.contains("wfd_trigger_method: SETUP")) {
			// The 200 for the trigger goes out before the SETUP request (M6), whose answer is
			// handled in the status branch.
			g.rtspState = eRtspState.RTSPSTATE_M5;
			reply(msg, "", "");
			g.rtspState = eRtspState.RTSPSTATE_M6;
			request("SETUP", m_url, "Transport: RTP/AVP/UDP;unicast;client_port=" + RTP_PORT + "\r\n");
		} else if (body.contains("wfd_trigger_method: TEARDOWN")) {
			reply(msg, "", "");
			g.rtspState = eRtspState.RTSPSTATE_TEARDOWN;
			// After answering the source's trigger, the sink sends its own TEARDOWN, and the loop
			// ends on the source's answer.
			request("TEARDOWN", m_url, "Session: " + m_session + "\r\n");
		} else {
			// Before SETUP, any other request counts as M4; after it, the state is left alone
			// while the parameters are still applied.
			if (m_session == null) g.rtspState = eRtspState.RTSPSTATE_M4;
			setParameters(body);
			reply(msg, "", "");
		}
		return true;
	}

	/** M3: the values of the parameters the source asks for. */
	private String getParameters(String body) {
		// The resolution code picks a row, with codes 1 to 4 since row 0 is null. Code 3 ({4, 5,
		// 1280, 720}) gives a first field of 5<<3 = 0x28, a CEA field of 1<<5 = 00000020 and a
		// handheld field of 0. Code 1 ({6, 6, 640, 360}) gives 6<<3 | 2 = 0x32, a CEA field of 0
		// and a handheld field of 1<<6 = 00000040.
		int[] f = FORMATS[g.resolution];
		StringBuilder sb = new StringBuilder();
		// Each body line is one name asked for; names not handled below are left out of the
		// answer.
		for (String name : body.split("\r\n")) {
			String value = null;
			if (name.equals("wfd_video_formats")) {
				value = String.format("%02x 00 01 01 %08x 00000000 %08x 00 0000 0000 00 none none",
						f[1] << 3 | (f[0] == 4 ? 0 : 2), f[0] == 4 ? 1 << f[1] : 0, f[0] == 6 ? 1 << f[1] : 0);
			} else if (name.equals("wfd_audio_codecs")) {
				value = "LPCM 00000002 00";
			} else if (name.equals("wfd_client_rtp_ports")) {
				value = "RTP/AVP/UDP;unicast " + RTP_PORT + " 0 mode=play";
			} else if (name.equals("wfd_uibc_capability")) {
				value = "input_category_list=GENERIC;generic_cap_list=SingleTouch;hidc_cap_list=none;port=none";
			}
			if (value != null) sb.append(name + ": " + value + "\r\n");
		}
		return sb.toString();
	}

	/** M4: keeps the presentation URL, the stream's size and the source's UIBC settings. */
	private void setParameters(String body) {
		for (String line : body.split("\r\n")) {
			// Splits at the first colon, together with the spaces after it; lines with no colon
			// are skipped.
			String[] nv = line.split(": *", 2);
			if (nv.length < 2) continue;
			if (nv[0].equals("wfd_presentation_URL")) {
				// Only the first word of the value is kept.
				m_url = nv[1].split(" ")[0];
			} else if (nv[0].equals("wfd_video_formats")) {
				// Each row's bit is tested in its field (index 4 for CEA, 6 for handheld), and
				// every match overwrites the size, so the last matching row wins; for example, a
				// CEA field of 00000020 gives 1280x720. A value with too few fields or a non-hex
				// field throws, which ends the session.
				String[] v = nv[1].split(" ");
				for (int i = 1; i < FORMATS.length; i++) {
					int[] f = FORMATS[i];
					if ((Long.parseLong(v[f[0]], 16) >> f[1] & 1) != 0) {
						g.src_width = f[2];
						g.src_height = f[3];
					}
				}
			} else if (nv[0].equals("wfd_uibc_capability")) {
				Matcher m = Pattern.compile("port=(\\d+)").matcher(nv[1]);
				// Only digits after "port=" count; with "port=none", m_uibcPort keeps its value.
				if (m.find()) m_uibcPort = Integer.parseInt(m.group(1));
			} else if (nv[0].equals("wfd_uibc_setting")) {
				// Any value other than exactly "enable" leaves UIBC off.
				g.uibc_enable = nv[1].equals("enable") ? 1 : 0;
			}
		}
	}

	/** Reads one message: "" holds its first line, "body" its body, the headers their lower-case names. */
	private Map<String, String> read() throws IOException {
		Map<String, String> msg = new HashMap<String, String>();
		String line;
		// Blank lines between messages are skipped, and an end of stream before a first line ends
		// the session through EOFException.
		do {
			line = m_in.readLine();
			if (line == null) throw new EOFException("closed by the source");
		} while (line.isEmpty());
		msg.put("", line);
		// Headers run up to the blank line; lines without a colon are dropped, a repeated header
		// keeps its last value, and lower-cased names let lookups such as "cseq" match any case.
		while ((line = m_in.readLine()) != null && !line.isEmpty()) {
			String[] nv = line.split(": *", 2);
			if (nv.length == 2) msg.put(nv[0].toLowerCase(), nv[1]);
		}
		// A missing Content-Length means an empty body. read may return fewer chars than asked, so
		// the loop continues until the count is reached; for example, a body of 40 may arrive as
		// 30 and then 10.
		char[] body = new char[Integer.parseInt(msg.getOrDefault("content-length", "0"))];
		for (int n = 0, r; n < body.length; n += r) {
			r = m_in.read(body, n, body.length - n);
			if (r < 0) throw new EOFException("closed by the source");
		}
		msg.put("body", new String(body));
		Log.v("wfdsinkemu", "<< " + msg.get(""));
		return msg;
	}

	private void reply(Map<String, String> req, String headers, String body) throws IOException {
		// Every reply is a 200 that echoes the request's CSeq.
		send("RTSP/1.0 200 OK", "CSeq: " + req.get("cseq") + "\r\n" + headers, body);
	}

	/**
	 * Synchronized, so cancel's thread and run cannot take the same CSeq or interleave their
	 * writes.
	 */
	private synchronized void request(String method, String url, String headers) throws IOException {
		send(method + " " + url + " RTSP/1.0", "CSeq: " + (++m_cseq) + "\r\n" + headers, "");
	}

	private synchronized void send(String start, String headers, String body) throws IOException {
		// Type and length are added only when there is a body; the length counts chars, which
		// equal bytes in ISO-8859-1.
		if (!body.isEmpty()) {
			headers += "Content-Type: text/parameters\r\nContent-Length: " + body.length() + "\r\n";
		}
		Log.v("wfdsinkemu", ">> " + start);
		// Start line, headers, blank line and body go out in a single write.
		m_out.write((start + "\r\n" + headers + "\r\n" + body).getBytes("ISO-8859-1"));
	}
}
