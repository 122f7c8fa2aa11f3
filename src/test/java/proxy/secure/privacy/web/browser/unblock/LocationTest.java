/*
 * Drives the location list against a running StubBackend with the proxy preference off, so launch
 * shows the list without starting a proxy. The tests read rows through the adapter and tap them
 * with performItemClick. Because the change request finishes through the main looper, they poll
 * preferences or views with StubBackend.waitFor. A successful change turns the proxy on and
 * recreates the activity; a refused or unanswered one only hides the loading panel.
 */
package proxy.secure.privacy.web.browser.unblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	@ClassRule
	public static final StubBackend backend = new StubBackend();
	BrowserActivity activity;
	SharedPreferences prefs;
	ListView list;

	// the app starts with the proxy off and shows the locations page
	@Before
	public void launch() throws Exception {
		prefs = Settings.getPrefs(RuntimeEnvironment.getApplication());
		// With the proxy off, zlport stays 0 until a location change starts one, which the tap
		// test relies on.
		prefs.edit().putBoolean("proxy", false).commit();
		activity = backend.launch();
		list = activity.findViewById(R.id.listLocation);
		StubBackend.waitFor(() -> list.getAdapter() != null);
	}

	View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	String title(int position) {
		return ((TextView) row(position).findViewById(R.id.location_title)).getText().toString();
	}

	int flag(int position) {
		ImageView icon = row(position).findViewById(R.id.country_icon);
		// Auto has no drawable and reads as 0; otherwise Robolectric reports the resource the
		// drawable was created from.
		return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsAutoAndEachLocationWithItsFlag() {
		// Auto plus StubBackend's three locations gives 4 rows.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Auto", title(0));
		assertEquals(0, flag(0));
		assertEquals("United States", title(1));
		assertEquals(R.drawable.flag_us, flag(1));
		assertEquals("Germany", title(2));
		assertEquals(R.drawable.flag_de, flag(2));
		assertEquals("Japan", title(3));
		assertEquals(R.drawable.flag_jp, flag(3));
		assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
	}

	@Test
	public void tappingALocationChangesItAndRestartsTheBrowser() throws Exception {
		assertEquals(0, prefs.getInt("zlport", 0));
		// Row 2 is Germany, so the restarted app should log in at de.
		list.performItemClick(row(2), 2, 2);

		StubBackend.waitFor(() -> prefs.getInt("zlport", 0) != 0);
		assertTrue(prefs.getBoolean("proxy", false));
		assertNotSame(activity, BrowserActivity.getInstance());
		assertEquals("de", prefs.getString("ziso", null));
	}

	@Test
	public void aRefusedOrUnansweredChangeKeepsTheProxySettingAndHidesTheLoadingPanel() throws Exception {
		// A username StubBackend never signed up, so its change_location is answered with an
		// error.
		prefs.edit().putString("zusername", "00000000000000000000000000000000").commit();
		View loading = activity.findViewById(R.id.loadingPanel);
		list.performItemClick(row(1), 1, 1);
		assertEquals(View.VISIBLE, loading.getVisibility());

		StubBackend.waitFor(() -> loading.getVisibility() == View.GONE);
		assertFalse(prefs.getBoolean("proxy", true));
		assertSame(activity, BrowserActivity.getInstance());

		// a change that gets no answer at all hides it as well
		prefs.edit().putString("zapiurl", "http://127.0.0.1:" + StubBackend.freePort() + "/").commit();
		list.performItemClick(row(1), 1, 1);
		assertEquals(View.VISIBLE, loading.getVisibility());
		StubBackend.waitFor(() -> loading.getVisibility() == View.GONE);
		assertSame(activity, BrowserActivity.getInstance());
	}
}
