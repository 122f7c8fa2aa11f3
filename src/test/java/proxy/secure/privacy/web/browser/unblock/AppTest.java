/*
 * Checks the first start against a running StubBackend: a new user is signed up, logged in and
 * handed the tunnel address, and the app stores a local proxy port. A second test feeds
 * Helper.getLogin a login answer whose ip is a host name and expects it refused with nothing
 * stored.
 */
package proxy.secure.privacy.web.browser.unblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@ClassRule
	public static final StubBackend backend = new StubBackend();

	@Test
	public void firstStartSignsUpLogsInAndRunsTheProxy() throws Exception {
		SharedPreferences prefs = Settings.getPrefs(backend.launch());
		// The wait ends once the app has stored a local proxy port in zlport.
		StubBackend.waitFor(() -> prefs.getInt("zlport", 0) != 0);

		assertEquals(32, prefs.getString("zusername", "").length());
		assertEquals("127.0.0.1", prefs.getString("zserver", null));
		assertEquals(Integer.toString(backend.tunnelPort), prefs.getString("zport", null));
		// The new user starts on Auto, which StubBackend answers with its first location, us.
		assertEquals("us", prefs.getString("ziso", null));
	}

	@Test
	public void loginRefusesAServerThatIsNoIPv4Address() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String answer = "{\"status\":\"OK\",\"info\":{\"ip\":\"tunnel.example\",\"port\":\"9000\",\"iso\":\"us\"}}";

		assertFalse(new Helper(activity).getLogin(answer));
		SharedPreferences prefs = Settings.getPrefs(activity);
		assertNull(prefs.getString("zserver", null));
		assertNull(prefs.getString("zport", null));
	}
}
