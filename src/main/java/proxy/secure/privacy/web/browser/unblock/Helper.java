/*
 * Talks to a backend API over HTTPS with public-key pinning and turns its JSON replies into stored
 * preferences. getApiRequest builds a form-encoded POST from a function name and its arguments,
 * swaps the process-wide default hostname verifier for a pinning one during the call, and returns
 * the raw reply or an empty string. getUsername and getLogin parse such replies and write their
 * fields into the preferences loaded in the constructor. The static helpers do hex conversion, MD5
 * hashing, IPv4 checking and NUL trimming.
 */
package proxy.secure.privacy.web.browser.unblock;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Helper {
	/**
	 * Base64 encodings of the two public keys accepted by the pinning verifier in getApiRequest; a
	 * peer certificate key is compared to them as an exact string.
	 */
	final String googlePublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnCoEd1zYUJE6BqOC4NhQSLyJP/EZcBqIRn7gj8Xxic4h7lr+YQ23MkSJoHQLU09VpM6CYpXu61lfxuEFgBLEXpQ/vFtIOPRT9yTm+5HpFcTP9FMN9Er8n1Tefb6ga2+HwNBQHygwA0DaCHNRbH//OjynNwaOvUsRBOt9JN7m+fwxcfuU1WDzLkqvQtLL6sRqGrLMU90VS4sfyBlhH82dqD5jK4Q1aWWEyBnFRiL4U5W+44BKEMYq7LqXIBHHOZkQBKDwYXqVJYxOUnXitu0IyhT8ziJqs07PRgOXlwN+wLHee69FM8+6PnG33vQlJcINNYmdnfsOEXmJHjfFr45yaQIDAQAB";
	final String apiPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwgJnd4dr8N4vDBm0OLtco4uiKJ14DjEnSwyTfVTnlu5c6dpo9Q3g0z0NIkad3VGjCb9uHxJFXdS++2x382FaOW6uy8NEwWKcNY9qannN6U47DLptBgmkgImo61QoLeTeQygrBAIiB9a8DPF95LHG1I/HwG40G1RyN5iAvv4L7BcqdMU9uJIHSPVTBmmM/A5ascnV2vnVgHZSvCFDrsT1cXAZfAb4NA3m8blApssw3iHGgOriTBAo6N3VylI+Hb8fL/R0yKR3Azo+EEZEehZGI+/DxArLOvNpBNgTILPmVU0tzN6z8MUiC0B4R5d6INFoc1ByffIKjoUq0xgTir+QbwIDAQAB";
	public static final String MyPREFERENCES = "MyPrefs";
	/**
	 * Read for the API URL and written by getUsername and getLogin; all reads and writes go
	 * through this one instance.
	 */
	SharedPreferences sharedpreferences;
	Activity act;
	
	/**
	 * The activity is kept for its package manager, which getApiRequest uses to read the app's
	 * version name.
	 */
	public Helper (Activity act) {
		this.act = act;
		
		sharedpreferences = Settings.getPrefs(act);
	}
	private String keySuffix1() {
		char k[] = {'K','E','Y','_','S','U','F','F','I','X'};
		return new String(k);
	}
	private String keyPrefix() {
		char k[] = {'K','E','Y','_','P','R','E','F','I','X'};
		return new String(k);
	}
	/**
	 * Joins its pieces in a fixed order: the prefix text, part A, 658, part B, 95, then the suffix
	 * text.
	 */
	public String getK() {
		String header = keyPrefix();
		String text = header+"KEY_PART_A";
		String number1 = Integer.toString(658);
		String number2 = Integer.toString(95);
		text += number1;
		text += "KEY_PART_B";
		text += number2;
		text += keySuffix1();
		
		return text;
	}
	/**
	 * values[0] is the API function name; values[1] must hold the username for login, list and
	 * change calls, and values[2] the location id for change_location.
	 */
	public String getApiRequest(String values[]) {
		String result ="";
		String function = values[0];
		String api_version = "4.0.1";
		String api_key= "YOUR_API_KEY";
		String signature = "x+.5;"+Integer.toString(12*2);
		try {
			//get the url
			String urlStr = sharedpreferences.getString("zapiurl", String.format("https://www.%s.com", "google"));
			
	    	// accept the peer only if its certificate names the host and one of its certificates carries a pinned public key
	    	HostnameVerifier pinnedKeyVerifier = new HostnameVerifier() {
	    	    @Override
				public boolean verify(String hostname, SSLSession session) {
	    	    	try {
	    	    		// The strict host-name check runs first, so a matching key on a
	    	    		// certificate for another host is still rejected.
	    	    		if (!SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(hostname, session)) {
	    	    			return false;
	    	    		}
						// Any certificate in the chain may match, so a pinned key on an
						// intermediate or root certificate is enough.
						X509Certificate[] chain = session.getPeerCertificateChain();
						for(int i = 0; i < chain.length; i++){
							X509Certificate certificate = chain[i];
							
							String encoded = Base64.encode(certificate.getPublicKey().getEncoded());
							if (encoded.equals(googlePublicKey)) {
								return true;
							}
							if (encoded.equals(apiPublicKey)) {
								return true;
							}
						}
					} catch (Exception e) {
						// A failure here, such as an unverified peer, falls through to the false
						// below.
						e.printStackTrace();
					}
	    	        return false;
	    	    }
	    	};
	    	// An HTTPS connection takes the default verifier when it is created, so this must be
	    	// set before openConnection.
	    	HttpsURLConnection.setDefaultHostnameVerifier(pinnedKeyVerifier);
	        
				String version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0 ).versionName;
				String sessionParam = "";
				// proxy_signup sends no session parameters; the username is Base64-URL encoded,
				// while the location id is appended as given.
				if (!function.equals("proxy_signup")) {
					if (function.equals("proxy_login")) {
						sessionParam += "&username="+base64_url_encode(values[1]);
					}
					else if (function.equals("list_locations")) {
						sessionParam += "&username="+base64_url_encode(values[1]);
					}
					else if (function.equals("change_location")) {
						sessionParam += "&locationId="+values[2]+"&username="+base64_url_encode(values[1]);
					}
				}
				String data = "device=android&version="+version +"&api_version="+api_version+"&api_key="
											+api_key+"&function="+function+sessionParam;

				URL url = new URL(urlStr);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Close");
				// The Host header is fixed, whatever host the stored URL names.
				connection.setRequestProperty("Host", "api.backend.example");
				connection.setDoInput(true);
				connection.setDoOutput(true);

				OutputStream os;
				os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(data);
				writer.flush();
				// Closing the writer closes the request stream and sends the body.
				writer.close();

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine drops line breaks, so a multi-line reply comes back joined with no
				// separators.
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();
				connection.disconnect();
				result = sb.toString();
				
				// Restoring the strict verifier keeps the pinning verifier from applying to later
				// HTTPS connections in the process.
				HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				
				return result;
			} catch (Exception e) {
				// Any failure, including an HTTP error status raised by getInputStream, restores
				// the verifier and returns an empty string, which the callers test with isEmpty.
				HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				return "";
			}
	}
	/**
	 * Returns true only when status is "OK" and info.username has exactly 32 characters; a null
	 * status, a wrong type or a parse error is caught and yields false.
	 */
	public boolean getUsername(String result) {
		boolean retValue = false;
		try {
			//parse the JSON string
			JSONParser parser = new JSONParser();
			Object obj = parser.parse(result);
		    JSONObject jsonObject = (JSONObject) obj;
		    String status = (String) jsonObject.get("status");
		    if (status.equals("OK")) {
		    	String username = (String) ((JSONObject) jsonObject.get("info")).get("username");
		    	if (username.length() == 32) {
			    	//now we save the new user info
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("zusername",username);
					editor.commit();
					retValue = true;
		    	}
		    }		
		
		} catch(Exception ex) {
			
		}
		return retValue;
	}
	public boolean getLogin(String result) {
		boolean retValue = false;
		try {
			//parse the JSON string
			JSONParser parser = new JSONParser();
			Object obj = parser.parse(result);
		    JSONObject jsonObject = (JSONObject) obj;
		    String status = (String) jsonObject.get("status");
		    if (status.equals("OK")) {
		    	//get the latest server credentials
		    	JSONObject info = ((JSONObject) jsonObject.get("info"));
		    	String ip = (String) info.get("ip");
		    	String iso = (String) info.get("iso");
		    	String port = (String) info.get("port");
		    	String adb = (String) info.get("adb");
		    	String adi = (String) info.get("adi");
		    	String timeout = (String) info.get("timeout");
		    	String adtf = (String) info.get("adtf");
		    	String adin = (String) info.get("adin");
		    	String admin = (String) info.get("admin");
		    	
		    	// None of the server fields are stored unless the ip is a dotted IPv4 address, so
		    	// a bad reply leaves the old settings in place.
		    	if (validIP(ip)) {
			    	//if the ip is valid
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("zserver",ip);
					editor.putString("zport",port);
					editor.putString("zadb",adb);
					editor.putString("zadi",adi);
					editor.putString("ztimeout", timeout);
					editor.putString("zadtransfer", adtf);
					editor.putString("zadinterval", adin);
					editor.putString("zadmaxinterval", admin);
					editor.putString("ziso", iso);
					// commit writes synchronously, so the new values are readable as soon as this
					// returns.
					editor.commit();
					retValue = true;					
		    	}
		    	
		    }		
		
		} catch(Exception ex) {
			
		}
		
		return retValue;
	}
	/**
	 * getBytes uses the platform charset; for example "ab?" encodes to "YWI/", which becomes
	 * "YWI_", and padding "=" becomes ",".
	 */
	public String base64_url_encode(String aString) {
		String result = Base64.encode(aString.getBytes());
		result = result.replace("+", "-");
		result = result.replace("/", "_");
		result = result.replace("=", ",");
		return result;
	}
	public static String md5(String text) throws Exception {
        //get the MD5 signature
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(text.getBytes());
        byte[] byteData = md.digest();       
        // MD5 gives 16 bytes, so the result is always 32 lowercase hex characters.
        return byteArrayToHexString(byteData).toLowerCase(Locale.ENGLISH);
    }
       
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String byteArrayToHexString(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF"
	        // rather than indexing out of range.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    
	    return new String(hexChars);
    }
    public static boolean validIP(String ip) 
    {
        if (ip == null || ip.isEmpty()) return false;
        ip = ip.trim();
        if ((ip.length() < 6) & (ip.length() > 15)) return false;

        try {
            final Pattern IP_ADDRESS = Pattern.compile(
              "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"
            );
            Matcher matcher = IP_ADDRESS.matcher(ip);
            return matcher.matches();
        }
        catch (PatternSyntaxException ex) {
            return false;
        }
    }

    // returns the part of the string before the first NUL character
    public String removeLeadingZeros(String value) {
    	// A null input returns null, and a string with no NUL is returned whole; for example
    	// "ab\0cd" yields "ab".
    	if (value == null) return null;
		char[] ca = value.toCharArray();
		int i = 0;
	    while (i < value.length() && ca[i] != 0) i++;
	    return value.substring(0, i);
    }
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Two hex digits make one byte, so "0aFF" gives {0x0A, (byte) 0xFF}; an odd length throws
        // StringIndexOutOfBoundsException when the loop reads the last lone digit.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    public class TrustAllX509TrustManager implements X509TrustManager {
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() { 
            return new java.security.cert.X509Certificate[0]; 
        } 

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {} 

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {} 
    }
	


}
