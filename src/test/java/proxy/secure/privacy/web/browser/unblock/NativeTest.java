/*
 * Checks that Native.killTor ends a process whose executable is named tor but spares one named
 * notor, whose name merely contains tor. Both are copies of /bin/sleep running for 60 seconds.
 */
package proxy.secure.privacy.web.browser.unblock;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
	@Test
	public void killTorEndsTorAndNothingElse() throws Exception {
		Path dir = Files.createTempDirectory("tor");
		Path sleep = Paths.get("/bin/sleep");
		Path tor = Files.copy(sleep, dir.resolve("tor"));
		Path other = Files.copy(sleep, dir.resolve("notor"));
		Process torProcess = new ProcessBuilder(tor.toString(), "60").start();
		Process otherProcess = new ProcessBuilder(other.toString(), "60").start();
		try {
			// Gives both processes time to start before killTor looks for them.
			Thread.sleep(200);
			Native.killTor();

			assertTrue(torProcess.waitFor(5, TimeUnit.SECONDS));
			assertTrue(otherProcess.isAlive());
		} finally {
			torProcess.destroyForcibly();
			otherProcess.destroyForcibly();
		}
	}
}
