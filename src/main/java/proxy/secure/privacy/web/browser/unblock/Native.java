/*
 * Loads the native library "app" when the class initializes, and declares a native method from it.
 */
package proxy.secure.privacy.web.browser.unblock;

public class Native {
	static {
		System.loadLibrary("app");
	}
	public static native void killTor();
}
