/*
 * Tests the proxy end to end through a local HTTP site and SOCKS5 clients. It covers concurrent
 * channels, a slow reader of an 8 MiB page, data sent just before a close, and refusal of an ad
 * host. Another test plays the tunnel server itself, decrypting with the proxy's own zcrypt
 * methods to check the login line and the framing of an 8 MiB upload. It expects the failure toast
 * when the server is absent or drops. The last test checks isAd against the hosts list and the
 * adblock preference.
 */
package proxy.secure.privacy.web.browser.unblock;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
	@ClassRule
	public static final StubBackend backend = new StubBackend();
	static HttpServer site;
	/**
	 * 16 characters repeated 2^19 times gives 8,388,608 bytes, far more than socket buffers hold.
	 */
	static final String BIG = "0123456789abcdef".repeat(1 << 19);

	@BeforeClass
	public static void startSite() throws Exception {
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /big answers BIG; any other path answers page followed by the path, so each reply
			// shows which request it came from.
			byte[] body = (path.equals("/big") ? BIG : "page " + path).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	// a SOCKS5 client of the app's local port, connecting by host name
	static Socket socks(int localPort, String host, int port) throws IOException {
		InetSocketAddress proxyAddress = new InetSocketAddress(InetAddress.getLocalHost(), localPort);
		Socket socket = new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS, proxyAddress));
		socket.setSoTimeout(20000);
		// A 4096-byte receive buffer makes a slow reader push back on the proxy quickly.
		socket.setReceiveBufferSize(4096);
		// An unresolved address makes the SOCKS5 request carry the host name, which the ad check
		// needs.
		socket.connect(InetSocketAddress.createUnresolved(host, port), 20000);
		return socket;
	}

	static void get(Socket socket, String path) throws IOException {
		// Connection: close makes the site close after its reply, so readAll ends at that close.
		String request = "GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n";
		socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
	}

	static String readAll(Socket socket) throws IOException {
		try (InputStream in = socket.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void browsesThroughTheTunnelAndRefusesAdHosts() throws Exception {
		SharedPreferences prefs = Settings.getPrefs(backend.launch());
		StubBackend.waitFor(() -> prefs.getInt("zlport", 0) != 0);
		int localPort = prefs.getInt("zlport", 0);
		int sitePort = site.getAddress().getPort();

		// two channels at once, each answered in full, each closed by the site's close
		Socket first = socks(localPort, "localhost", sitePort);
		Socket second = socks(localPort, "localhost", sitePort);
		get(first, "/one");
		get(second, "/two");
		// Reading second before first shows the channels don't wait on each other.
		String secondPage = readAll(second);
		String firstPage = readAll(first);
		assertTrue(firstPage, firstPage.startsWith("HTTP/1.1 200") && firstPage.endsWith("page /one"));
		assertTrue(secondPage, secondPage.startsWith("HTTP/1.1 200") && secondPage.endsWith("page /two"));

		// a client that reads slowly still gets the whole of a large page
		Socket slow = socks(localPort, "localhost", sitePort);
		get(slow, "/big");
		// The client reads nothing for a second, yet the test expects the whole reply afterwards.
		Thread.sleep(1000);
		assertTrue(readAll(slow).endsWith("\r\n\r\n" + BIG));

		// what a client sends just before its close reaches the site
		try (ServerSocket sink = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sink.setSoTimeout(20000);
			Socket last = socks(localPort, "localhost", sink.getLocalPort());
			last.getOutputStream().write("last words".getBytes(US_ASCII));
			// Closing right after the write checks that the buffered bytes still reach the target
			// before the proxy closes it.
			last.close();
			try (Socket target = sink.accept()) {
				assertEquals("last words", new String(target.getInputStream().readAllBytes(), US_ASCII));
			}
		}

		// a listed ad host gets no SOCKS5 reply: the channel is closed
		assertThrows(IOException.class, () -> socks(localPort, "ads.doubleclick.net", 80));
	}

	// reads n bytes of the proxy's tunnel connection and decrypts them, as its server does
	static byte[] receive(Proxy proxy, int[] state, InputStream in, int n) throws IOException {
		byte[] bytes = in.readNBytes(n);
		// Decrypts in place and advances state, so calls must follow the stream's byte order.
		proxy.zcrypt_process(state, bytes, n);
		return bytes;
	}

	@Test
	public void theServerGetsAnEnglishCaseLoginAndWholeFramesAndTheBrowserLearnsOfAMissingServer() throws Exception {
		BrowserActivity activity = backend.launch();
		SharedPreferences prefs = Settings.getPrefs(activity);
		StubBackend.waitFor(() -> prefs.getInt("zlport", 0) != 0);
		String failed = activity.getString(R.string.proxy_failed);

		// no server at the port
		new Proxy(activity, activity.handler, prefs, "127.0.0.1", StubBackend.freePort(), false).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		// a server that reads slowly, on a device whose language is Turkish, then drops the connection
		Locale given = Locale.getDefault();
		try (ServerSocket server = new ServerSocket()) {
			// In the Turkish locale, i uppercases to a dotted capital I, so MIXED-I arriving shows
			// the login is uppercased independent of the locale.
			Locale.setDefault(new Locale("tr", "TR"));
			server.setReceiveBufferSize(4096);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			// Resetting zlport lets the wait below tell when this proxy is listening.
			prefs.edit().putString("zusername", "mixed-i").putInt("zlport", 0).commit();
			Proxy proxy = new Proxy(activity, activity.handler, prefs, "127.0.0.1", server.getLocalPort(), false);
			new Thread(proxy).start();
			Socket tunnel = server.accept();
			tunnel.setSoTimeout(20000);
			InputStream in = tunnel.getInputStream();
			// A fresh state from the proxy's own cipher, keyed as Backend keys its decrypting
			// stream, to read what the proxy sends.
			int[] state = proxy.zcrypt_init("key", false);
			// The login is the username in capitals followed by byte 1.
			assertEquals("MIXED-I\1", new String(receive(proxy, state, in, 8), US_ASCII));

			StubBackend.waitFor(() -> prefs.getInt("zlport", 0) != 0);
			byte[] upload = new byte[1 << 23];
			new Random(1).nextBytes(upload);
			// The target port hardly matters: this test's server never connects anywhere and only
			// reads frames.
			Socket client = socks(prefs.getInt("zlport", 0), "localhost", 9);
			new Thread(() -> {
				try {
					client.getOutputStream().write(upload);
				} catch (IOException ignored) {
				}
			}).start();
			Thread.sleep(500);
			// A connect frame: command, channel and host length, then the host and a two-byte
			// port.
			byte[] connect = receive(proxy, state, in, 3);
			receive(proxy, state, in, connect[2] + 2);
			ByteArrayOutputStream relayed = new ByteArrayOutputStream();
			while (relayed.size() < upload.length) {
				// Each data frame is command 2, a channel, then a big-endian 16-bit length; bytes
				// 0x0F 0xA0 give 3840 + 160 = 4000.
				byte[] head = receive(proxy, state, in, 4);
				assertEquals(2, head[0]);
				relayed.write(receive(proxy, state, in, (head[2] & 0xff) << 8 | head[3] & 0xff));
			}
			// Equal bytes in order prove no frame was split, dropped or reordered.
			assertArrayEquals(upload, relayed.toByteArray());
			// Dropping the tunnel should bring the proxy_failed toast, awaited after the locale is
			// restored.
			tunnel.close();
		} finally {
			Locale.setDefault(given);
		}
		StubBackend.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void adRuleFollowsTheHostsListAndTheAdblockSetting() throws Exception {
		SharedPreferences prefs = Settings.getPrefs(RuntimeEnvironment.getApplication());
		Handler handler = new Handler(Looper.getMainLooper());
		// The address and port 1 don't matter: this Proxy is never run.
		Proxy blocking = new Proxy(RuntimeEnvironment.getApplication(), handler, prefs, "127.0.0.1", 1, false);
		// Waits until this Proxy counts doubleclick.net as an ad host before the other checks.
		StubBackend.waitFor(() -> blocking.isAd("doubleclick.net"));
		// Subdomains in mixed case match; the bare suffix net and unrelated hosts do not.
		assertTrue(blocking.isAd("Stats.G.DoubleClick.net"));
		assertFalse(blocking.isAd("example.com"));
		assertFalse(blocking.isAd("net"));

		prefs.edit().putBoolean("adblock", false).commit();
		// Built after adblock is set false, so it blocks nothing, even a listed host.
		Proxy open = new Proxy(RuntimeEnvironment.getApplication(), handler, prefs, "127.0.0.1", 1, false);
		assertFalse(open.isAd("doubleclick.net"));
		assertFalse(open.isAd("stats.g.doubleclick.net"));
	}
}
