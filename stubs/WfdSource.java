/*
 * Stand-in for the Wi-Fi Display source device (not rebuilt here). It plays the source's side of
 * the RTSP session (M1..M7, then keep-alives) with one sink at a time and prints each message it
 * receives and each UIBC packet on its UIBC port, decoded. No RTP is sent.
 * Run: java stubs/WfdSource.java [bind address, default 127.0.0.1] [seconds before TEARDOWN]
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The main thread sends the source's requests in order and waits up to ten seconds for each
 * answer, which a second thread takes from the socket and queues. That same thread answers the
 * sink's own requests, so send is synchronized to keep the two threads' writes to the shared
 * socket from interleaving. cseq counts only this side's requests and carries on across sessions
 * instead of restarting. The UIBC listener runs on its own daemon thread, separate from any RTSP
 * session.
 */
public class WfdSource {
	static final int RTSP_PORT = 7236;
	static final int UIBC_PORT = 7239;
	static final String SESSION = "6B8B4567";
	static String addr;
	static Socket sock;
	static int cseq = 0;
	static BlockingQueue<Map<String, String>> answers = new LinkedBlockingQueue<>();

	public static void main(String[] args) throws Exception {
		addr = args.length > 0 ? args[0] : "127.0.0.1";
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 0;
		ServerSocket uibc = new ServerSocket(UIBC_PORT, 1, InetAddress.getByName(addr));
		Thread t = new Thread(() -> uibc(uibc));
		t.setDaemon(true);
		t.start();
		ServerSocket server = new ServerSocket(RTSP_PORT, 1, InetAddress.getByName(addr));
		System.out.println("WFD source listening on " + addr + ":" + RTSP_PORT);
		while (true) {
			sock = server.accept();
			try {
				session(seconds);
			} catch (Exception e) {
				System.out.println("session: " + e);
			}
			sock.close();
			System.out.println("session ended");
		}
	}

	static void session(long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		answers.clear();
		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
		Thread reader = new Thread(() -> answerSink(in));
		reader.start();
		String url = "rtsp://" + addr + "/wfd1.0/streamid=0";
		request("OPTIONS * RTSP/1.0", "Require: org.wfa.wfd1.0\r\n", "");
		answer();
		request("GET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0", "",
				"wfd_video_formats\r\nwfd_audio_codecs\r\nwfd_client_rtp_ports\r\nwfd_uibc_capability\r\n");
		Map<String, String> caps = answer();
		// The audio codec is always LPCM here, whatever wfd_audio_codecs the sink listed, since
		// the sink's audio answer is never read.
		request("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0", "",
				"wfd_video_formats: " + pick(caps.get("wfd_video_formats")) + "\r\n"
				+ "wfd_audio_codecs: LPCM 00000002 00\r\n"
				+ "wfd_presentation_URL: " + url + " none\r\n"
				+ "wfd_client_rtp_ports: " + caps.get("wfd_client_rtp_ports") + "\r\n"
				+ "wfd_uibc_capability: input_category_list=GENERIC;generic_cap_list=SingleTouch;"
				+ "hidc_cap_list=none;port=" + UIBC_PORT + "\r\n"
				+ "wfd_uibc_setting: enable\r\n");
		answer();
		request("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0", "", "wfd_trigger_method: SETUP\r\n");
		answer();
		// The reader answers M6 (SETUP) and M7 (PLAY); until the sink leaves, keep-alives.
		while (reader.isAlive()) {
			long left = seconds > 0 ? end - System.currentTimeMillis() : 5000;
			if (left <= 0) {
				request("SET_PARAMETER " + url + " RTSP/1.0", "", "wfd_trigger_method: TEARDOWN\r\n");
				reader.join(10000);
				break;
			}
			reader.join(Math.min(left, 5000));
			if (reader.isAlive()) request("GET_PARAMETER " + url + " RTSP/1.0", "Session: " + SESSION + "\r\n", "");
		}
	}

	/** The sink's capabilities' video format with only the first format it offers: CEA, else handheld. */
	static String pick(String formats) {
		String[] v = formats.split(" ");
		int field = Long.parseLong(v[4], 16) != 0 ? 4 : 6;
		long bit = Long.lowestOneBit(Long.parseLong(v[field], 16));
		v[4] = v[5] = v[6] = "00000000";
		v[field] = String.format("%08x", bit);
		v[0] = String.format("%02x", Long.numberOfTrailingZeros(bit) << 3 | (field == 4 ? 0 : 2));
		return String.join(" ", v);
	}

	/** Reads the sink's messages: answers go to the queue, requests are answered here. */
	static void answerSink(BufferedReader in) {
		try {
			for (Map<String, String> msg; (msg = read(in)) != null; ) {
				String start = msg.get("");
				String headers = "";
				if (start.startsWith("RTSP/")) {
					answers.add(msg);
					continue;
				} else if (start.startsWith("OPTIONS")) {
					headers = "Public: org.wfa.wfd1.0, SETUP, TEARDOWN, PLAY, PAUSE, GET_PARAMETER, SET_PARAMETER\r\n";
				} else if (start.startsWith("SETUP")) {
					// The server port in the SETUP answer is always 19002, and no stream is ever
					// sent from it.
					headers = "Session: " + SESSION + ";timeout=30\r\nTransport: " + msg.get("transport") + ";server_port=19002\r\n";
				} else if (start.startsWith("PLAY")) {
					headers = "Session: " + SESSION + "\r\n";
				}
				send("RTSP/1.0 200 OK", "CSeq: " + msg.get("cseq") + "\r\n" + headers, "");
				if (start.startsWith("TEARDOWN")) sock.close();
			}
		} catch (IOException e) {
			System.out.println("reader: " + e);
		}
	}

	static Map<String, String> answer() throws Exception {
		Map<String, String> msg = answers.poll(10, TimeUnit.SECONDS);
		if (msg == null) throw new IOException("no answer from the sink");
		return msg;
	}

	/** Reads one message: "" holds its first line, the others its headers and parameters by name. */
	static Map<String, String> read(BufferedReader in) throws IOException {
		Map<String, String> msg = new HashMap<>();
		String text = "", line = in.readLine();
		if (line == null) return null;
		msg.put("", line);
		while ((line = in.readLine()) != null && !line.isEmpty()) text += line + "\r\n";
		parse(msg, text);
		char[] body = new char[Integer.parseInt(msg.getOrDefault("content-length", "0"))];
		for (int n = 0, r; n < body.length; n += r) {
			if ((r = in.read(body, n, body.length - n)) < 0) return null;
		}
		parse(msg, new String(body));
		System.out.print("<< " + msg.get("") + "\n" + (text + new String(body)).replaceAll("(?m)^(.)", "   $1").replace("\r", ""));
		return msg;
	}

	static void parse(Map<String, String> map, String lines) {
		for (String line : lines.split("\r\n")) {
			String[] nv = line.split(": *", 2);
			if (nv.length == 2) map.put(nv[0].toLowerCase(), nv[1]);
		}
	}

	static void request(String start, String headers, String body) throws IOException {
		send(start, "CSeq: " + ++cseq + "\r\n" + headers, body);
	}

	static synchronized void send(String start, String headers, String body) throws IOException {
		if (!body.isEmpty()) headers += "Content-Type: text/parameters\r\nContent-Length: " + body.length() + "\r\n";
		System.out.println(">> " + start);
		sock.getOutputStream().write((start + "\r\n" + headers + "\r\n" + body).getBytes("ISO-8859-1"));
	}

	/** Prints each UIBC packet: generic input type, then the first pointer's x and y. */
	static void uibc(ServerSocket server) {
		while (true) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				for (byte[] p = new byte[4]; ; ) {
					in.readFully(p, 0, 4);
					int length = (p[2] & 0xff) << 8 | p[3] & 0xff;
					if (p.length < length) p = java.util.Arrays.copyOf(p, length);
					in.readFully(p, 4, length - 4);
					System.out.println("UIBC type=" + p[4] + " x=" + ((p[9] & 0xff) << 8 | p[10] & 0xff)
							+ " y=" + ((p[11] & 0xff) << 8 | p[12] & 0xff));
				}
			} catch (IOException e) {
				System.out.println("UIBC connection closed");
			}
		}
	}
}
