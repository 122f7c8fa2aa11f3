/*
 * Logs in and starts the local proxy. onCreate signs up once when no username is stored, then logs
 * in on an AsyncTask. If that succeeds with the proxy preference on, it runs a Proxy on its own
 * thread. The proxy reports back through handler on the main looper. restartApp recreates the
 * activity, so onCreate runs that whole sequence again.
 */
package proxy.secure.privacy.web.browser.unblock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class BrowserActivity extends Activity {
	/**
	 * Set in each onCreate, so after recreate() it points at the new activity; tests compare it to
	 * tell whether a restart happened.
	 */
	private static BrowserActivity instance;
	private Proxy proxy;
	SharedPreferences sharedpreferences;

	// status messages from the proxy thread (4: it could not reach or lost its server)
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Log.i("BrowserActivity", "proxy connecting");
			} else if (msg.what == 2) {
				// Reads the port from the zlport preference, not from the message.
				Log.i("BrowserActivity", "proxy listening on port " + sharedpreferences.getInt("zlport", 0));
			} else if (msg.what == 3) {
				Log.i("BrowserActivity", "proxy has its first client");
			} else if (msg.what == 4) {
				Toast.makeText(BrowserActivity.this, R.string.proxy_failed, Toast.LENGTH_LONG).show();
			}
		}
	};

	public static BrowserActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_browser);
		sharedpreferences = Settings.getPrefs(this);

		new LoginThread().execute();
		new LocationFragment(this).refresh();
	}

	public void restartApp() {
		if (proxy != null) {
			// proxy stays null until a login with the proxy preference on has started one.
			proxy.set_state(true);
		}
		recreate();
	}

	class LoginThread extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... uri) {
			Helper helper = new Helper(BrowserActivity.this);
			if (sharedpreferences.getString("zusername", "").isEmpty()) {
				String getValues[] = {"proxy_signup"};
				// The login below reads zusername back from preferences, so the signup result has
				// to be stored there first.
				helper.getUsername(helper.getApiRequest(getValues));
			}
			String getValues[] = {"proxy_login", sharedpreferences.getString("zusername", "")};
			return helper.getLogin(helper.getApiRequest(getValues));
		}

		@Override
		protected void onPostExecute(Boolean loggedIn) {
			if (loggedIn && sharedpreferences.getBoolean("proxy", true)) {
				int port = Integer.parseInt(sharedpreferences.getString("zport", "0"));
				proxy = new Proxy(BrowserActivity.this, handler, sharedpreferences, sharedpreferences.getString("zserver", ""), port, false);
				new Thread(proxy).start();
			}
		}
	}
}
