/*
 * Prints what the app did against the backend: the username, where it logged in, the local SOCKS5
 * address and each location row with its flag resource name. With -Dlocation set, it taps that row
 * and prints the new login once zlport changes, which shows the restarted proxy is up.
 */
package proxy.secure.privacy.web.browser.unblock;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: mvn -q test -Dtest=RunApp [-Dlocation=ROW] [-Drun.seconds=SECONDS]
// Starts the stub backend, launches BrowserActivity against it and keeps it running.
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	/**
	 * A per-test Rule rather than a ClassRule; with one test the backend lives exactly as long as
	 * run.
	 */
	@Rule
	public final StubBackend backend = new StubBackend();

	@Test
	public void run() throws Exception {
		BrowserActivity activity = backend.launch();
		SharedPreferences prefs = Settings.getPrefs(activity);
		StubBackend.waitFor(() -> prefs.getInt("zlport", 0) != 0);
		System.out.println("username: " + prefs.getString("zusername", ""));
		printLogin(prefs);

		ListView list = activity.findViewById(R.id.listLocation);
		StubBackend.waitFor(() -> list.getAdapter() != null);
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			LocationFragment.LocationListItem item = (LocationFragment.LocationListItem) list.getAdapter().getItem(row);
			// Icon 0 means the row has no flag, as for Auto.
			String flag = item.getIcon() == 0 ? "no flag" : activity.getResources().getResourceEntryName(item.getIcon());
			System.out.println("location row " + row + ": " + item.getTitle() + " (" + flag + ")");
		}

		String location = System.getProperty("location");
		if (location != null) {
			int row = Integer.parseInt(location);
			int oldPort = prefs.getInt("zlport", 0);
			System.out.println("tapping location row " + row);
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
			// Waits for a zlport different from the one before the tap, the mark of the restarted
			// proxy.
			StubBackend.waitFor(() -> prefs.getInt("zlport", 0) != oldPort);
			printLogin(prefs);
		}

		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 120);
		System.out.println("running until " + new java.util.Date(end) + " (-Drun.seconds)");
		while (System.currentTimeMillis() < end) {
			// Idling keeps handler messages and toasts from the proxy thread being processed while
			// nothing else runs.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	static void printLogin(SharedPreferences prefs) throws Exception {
		System.out.println("logged in to: " + prefs.getString("zserver", "") + ":" + prefs.getString("zport", "")
				+ " (location " + prefs.getString("ziso", "") + ")");
		System.out.println("SOCKS5 proxy: " + InetAddress.getLocalHost().getHostAddress() + ":" + prefs.getInt("zlport", 0));
	}
}
