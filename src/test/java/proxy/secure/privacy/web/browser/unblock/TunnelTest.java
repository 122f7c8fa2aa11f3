package proxy.secure.privacy.web.browser.unblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
	@ClassRule
	public static final StubBackend backend = new StubBackend();
	static HttpServer site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			byte[] body = ("page " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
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
		socket.connect(InetSocketAddress.createUnresolved(host, port), 20000);
		return socket;
	}

	static void get(Socket socket, String path) throws IOException {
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
		String secondPage = readAll(second);
		String firstPage = readAll(first);
		assertTrue(firstPage, firstPage.startsWith("HTTP/1.1 200") && firstPage.endsWith("page /one"));
		assertTrue(secondPage, secondPage.startsWith("HTTP/1.1 200") && secondPage.endsWith("page /two"));

		// a listed ad host gets no SOCKS5 reply: the channel is closed
		assertThrows(IOException.class, () -> socks(localPort, "ads.doubleclick.net", 80));
	}

	@Test
	public void adRuleFollowsTheHostsListAndTheAdblockSetting() throws Exception {
		SharedPreferences prefs = Settings.getPrefs(RuntimeEnvironment.getApplication());
		Handler handler = new Handler(Looper.getMainLooper());
		Proxy blocking = new Proxy(RuntimeEnvironment.getApplication(), handler, prefs, "127.0.0.1", 1, false);
		StubBackend.waitFor(() -> blocking.isAd("doubleclick.net"));
		assertTrue(blocking.isAd("Stats.G.DoubleClick.net"));
		assertFalse(blocking.isAd("example.com"));
		assertFalse(blocking.isAd("net"));

		prefs.edit().putBoolean("adblock", false).commit();
		Proxy open = new Proxy(RuntimeEnvironment.getApplication(), handler, prefs, "127.0.0.1", 1, false);
		assertFalse(open.isAd("doubleclick.net"));
		assertFalse(open.isAd("stats.g.doubleclick.net"));
	}
}
