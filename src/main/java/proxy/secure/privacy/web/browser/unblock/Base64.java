/*
 * Wraps java.util.Base64's standard encoder and decoder; decode throws IllegalArgumentException
 * when its input is not valid Base64.
 */
package proxy.secure.privacy.web.browser.unblock;

public class Base64 {
	// standard alphabet, padded
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
