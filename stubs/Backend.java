// Stand-in for the app's backend, which can't be had: its HTTP API and its tunnel server, written from the app's own code.
// Run: java stubs/Backend.java <api port> <tunnel port>
// -Dtunnel.host=ADDRESS is the tunnel address that proxy_login answers (default 127.0.0.1, this machine).

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {
	// the location table: id, iso, name
	static final String[][] LOCATIONS = {
		{"1", "us", "United States"},
		{"2", "de", "Germany"},
		{"3", "jp", "Japan"},
	};
	// username -> chosen location id ("0" is Auto)
	static final Map<String, String> users = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();
	static String tunnelHost;
	static int tunnelPort;

	public static void main(String[] args) throws Exception {
		int apiPort = Integer.parseInt(args[0]);
		tunnelPort = Integer.parseInt(args[1]);
		tunnelHost = System.getProperty("tunnel.host", "127.0.0.1");

		HttpServer api = HttpServer.create(new InetSocketAddress(apiPort), 0);
		api.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = answer(parseForm(form)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		api.setExecutor(Executors.newCachedThreadPool());
		api.start();

		ServerSocket tunnel = new ServerSocket(tunnelPort);
		System.out.println("stub backend: API on port " + apiPort + ", tunnel on " + tunnelHost + ":" + tunnelPort);
		while (true) {
			Socket app = tunnel.accept();
			new Thread(() -> serveTunnel(app)).start();
		}
	}

	static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	static String answer(Map<String, String> form) {
		String function = form.getOrDefault("function", "");
		if (function.equals("proxy_signup")) {
			String username = newUsername();
			users.put(username, "0");
			return ok("\"username\":" + quote(username));
		}
		String username = new String(Base64.getDecoder().decode(form.getOrDefault("username", "")
				.replace('-', '+').replace('_', '/').replace(',', '=')), StandardCharsets.UTF_8);
		String locationId = users.get(username);
		if (locationId == null) {
			return error("unknown user");
		}
		switch (function) {
			case "proxy_login":
				String iso = location(locationId.equals("0") ? LOCATIONS[0][0] : locationId)[1];
				return ok("\"ip\":" + quote(tunnelHost) + ",\"port\":" + quote(Integer.toString(tunnelPort))
						+ ",\"iso\":" + quote(iso) + ",\"adb\":\"0\",\"adi\":\"0\",\"timeout\":\"60\""
						+ ",\"adtf\":\"0\",\"adin\":\"0\",\"admin\":\"0\"");
			case "list_locations":
				StringBuilder list = new StringBuilder("[");
				for (String[] location : LOCATIONS) {
					if (list.length() > 1) list.append(',');
					list.append("{\"id\":").append(quote(location[0])).append(",\"iso\":").append(quote(location[1]))
							.append(",\"name\":").append(quote(location[2])).append('}');
				}
				String encoded = Base64.getEncoder().encodeToString(list.append(']').toString().getBytes(StandardCharsets.UTF_8));
				return ok("\"locations\":" + quote(encoded));
			case "change_location":
				String id = form.getOrDefault("locationId", "");
				if (!id.equals("0") && location(id) == null) {
					return error("unknown location");
				}
				users.put(username, id);
				return ok("\"locationId\":" + quote(id));
			default:
				return error("unknown function");
		}
	}

	static String[] location(String id) {
		for (String[] location : LOCATIONS) {
			if (location[0].equals(id)) return location;
		}
		return null;
	}

	static String newUsername() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	static String ok(String info) {
		return "{\"status\":\"OK\",\"info\":{" + info + "}}";
	}

	static String error(String message) {
		return "{\"status\":\"ERROR\",\"info\":{\"message\":" + quote(message) + "}}";
	}

	static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// The tunnel's stream cipher: an RC4 key schedule whose keystream the sender adds and the receiver subtracts.
	static class Cipher {
		final int[] state = new int[256];
		final int sign;
		int i, j;

		Cipher(String key, int sign) {
			this.sign = sign;
			for (int x = 0; x < 256; x++) state[x] = x;
			for (int x = 0, y = 0; x < 256; x++) {
				y = (state[x] + y + key.charAt(x % key.length())) % 256;
				swap(x, y);
			}
		}

		void swap(int a, int b) {
			int t = state[a];
			state[a] = state[b];
			state[b] = t;
		}

		void process(byte[] buf, int off, int len) {
			for (int x = off; x < off + len; x++) {
				i = (i + 1) % 256;
				j = (state[i] + j) % 256;
				swap(i, j);
				buf[x] = (byte) (buf[x] + sign * state[(state[i] + state[j]) % 256]);
			}
		}
	}

	static class DecryptingStream extends FilterInputStream {
		final Cipher cipher = new Cipher("key", -1);

		DecryptingStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			int n = in.read(buf, off, len);
			if (n > 0) cipher.process(buf, off, n);
			return n;
		}
	}

	// one app connection: the username, then frames 1 (connect), 2 (data) and 4 (close), each for a channel
	static void serveTunnel(Socket app) {
		Map<Integer, Socket> channels = new ConcurrentHashMap<>();
		Map<Integer, ExecutorService> queues = new HashMap<>();
		try (app) {
			OutputStream out = app.getOutputStream();
			Cipher toApp = new Cipher("key", 1);
			DataInputStream in = new DataInputStream(new DecryptingStream(app.getInputStream()));
			StringBuilder name = new StringBuilder();
			for (int b = in.read(); b != 1; b = in.read()) {
				if (b < 0 || name.length() > 64) return;
				name.append((char) b);
			}
			if (users.keySet().stream().noneMatch(user -> user.equalsIgnoreCase(name.toString()))) {
				System.out.println("stub backend: dropped unknown user " + name);
				return;
			}
			while (true) {
				int cmd = in.readUnsignedByte();
				int ch = in.readUnsignedByte();
				// each channel's work runs in order on its own queue, so a slow connect holds up no other channel
				ExecutorService queue = queues.computeIfAbsent(ch, c -> Executors.newSingleThreadExecutor());
				if (cmd == 1) {
					String host = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII);
					int port = in.readUnsignedShort();
					queue.execute(() -> connect(ch, host, port, channels, out, toApp));
				} else if (cmd == 2) {
					byte[] data = in.readNBytes(in.readUnsignedShort());
					queue.execute(() -> {
						Socket target = channels.get(ch);
						try {
							if (target != null) target.getOutputStream().write(data);
						} catch (IOException e) {
							closeQuietly(target); // its reader then tells the app
						}
					});
				} else if (cmd == 4) {
					queue.execute(() -> {
						Socket target = channels.remove(ch);
						if (target != null) closeQuietly(target);
					});
				}
			}
		} catch (IOException e) {
			// the app went away
		} finally {
			queues.values().forEach(ExecutorService::shutdown);
			channels.values().forEach(Backend::closeQuietly);
		}
	}

	static void connect(int ch, String host, int port, Map<Integer, Socket> channels, OutputStream out, Cipher toApp) {
		Socket target;
		try {
			target = new Socket(host, port);
		} catch (IOException e) {
			send(out, toApp, new byte[] {4, (byte) ch});
			return;
		}
		channels.put(ch, target);
		new Thread(() -> {
			byte[] frame = new byte[4 + 4000];
			try {
				InputStream from = target.getInputStream();
				for (int n = from.read(frame, 4, 4000); n > 0; n = from.read(frame, 4, 4000)) {
					frame[0] = 3;
					frame[1] = (byte) ch;
					frame[2] = (byte) (n >> 8);
					frame[3] = (byte) n;
					send(out, toApp, Arrays.copyOf(frame, 4 + n));
				}
			} catch (IOException e) {
				// closed by either side
			}
			if (channels.remove(ch, target)) {
				closeQuietly(target);
				send(out, toApp, new byte[] {4, (byte) ch});
			}
		}).start();
	}

	static void send(OutputStream out, Cipher toApp, byte[] frame) {
		synchronized (toApp) {
			try {
				toApp.process(frame, 0, frame.length);
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				// the app went away
			}
		}
	}

	static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
