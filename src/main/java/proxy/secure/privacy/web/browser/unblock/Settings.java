package proxy.secure.privacy.web.browser.unblock;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	// the app's preferences, shared by Helper, Proxy and the activities
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(Helper.MyPREFERENCES, Context.MODE_PRIVATE);
	}
}
