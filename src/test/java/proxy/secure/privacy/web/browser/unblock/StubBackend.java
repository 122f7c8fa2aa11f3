/*
 * Picks both ports at construction, so tests know the tunnel port to compare against. before
 * blocks until the backend prints its ready line, and after destroys the process.
 */
package proxy.secure.privacy.web.browser.unblock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// A rule that runs the stub backend (stubs/Backend.java) in its own process; launch() starts the app against it.
class StubBackend extends ExternalResource {
	final int apiPort = freePort(), tunnelPort = freePort();
	private Process process;

	@Override
	protected void before() throws Exception {
		// Runs Backend.java as a single source file with the current JDK, the path taken from the
		// working directory. Errors are merged into stdout so a failed start shows in the
		// exception.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java",
				Integer.toString(apiPort), Integer.toString(tunnelPort)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		// Backend prints this line only after both its servers are up, so reading it is the
		// readiness wait.
		if (line == null || !line.startsWith("stub backend:")) {
			throw new IllegalStateException("the stub backend did not start: " + line);
		}
		System.out.println(line);
		new Thread(() -> out.lines().forEach(System.out::println)).start();
	}

	// the first start of the app, with its API setting pointed at the stub
	BrowserActivity launch() {
		Settings.getPrefs(RuntimeEnvironment.getApplication()).edit()
				.putString("zapiurl", "http://127.0.0.1:" + apiPort + "/").commit();
		return Robolectric.buildActivity(BrowserActivity.class).setup().get();
	}

	@Override
	protected void after() {
		process.destroy();
	}

	// runs the main looper until done holds
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// Fails after 30 seconds; each round idles the main looper first so posted results get
			// run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static int freePort() {
		// Port 0 asks the system for any free port; the socket closes on return, so the port is
		// only known free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
