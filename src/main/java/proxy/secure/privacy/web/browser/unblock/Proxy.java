/*
 * Runs a local SOCKS5 front end on a single selector thread and multiplexes up to 48 client
 * connections over one persistent connection to a remote relay server. run() resolves both hosts,
 * binds a listener on an ephemeral local port, opens the server connection, sends the upper-cased
 * username followed by a 1 byte, stores the port under "zlport", and then loops on select. Each
 * client socket moves through a per-channel state: 0 for the greeting, 1 for the connect request,
 * 2 for relaying. Its bytes are sent upstream as frames made of a command byte and a channel byte.
 * Server bytes are decrypted, gathered in server_buf and parsed as close frames (4) or
 * length-prefixed data frames (3). Both directions go through a stateful RC4-like keystream held
 * in local_state and remote_state, so every byte must be processed once and in wire order.
 */
package proxy.secure.privacy.web.browser.unblock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Does all its socket work inside run(), which loops until an exception escapes the selector loop
 * or setup fails.
 */
public class Proxy implements Runnable {

    private Thread t;


    /**
     * Both are resolved at the start of run(); setup stops if either is null.
     */
    InetAddress local = null, remote = null;
    int remote_port = 0;

    String mapping_file = null;
    final HashMap mappings = new HashMap();

    Executor executor;

    /**
     * Channel ids index bc, sc and rb and travel to the server as a single byte, so they must stay
     * below 256.
     */
    final static int CHANNELSIZE = 48;
    /**
     * Rotating cursor for getFreeChannel; because it advances before checking, the first channel
     * handed out is 1, not 0.
     */
    int channelIndex = 0;
    /**
     * Per-channel slots: bc marks a slot in use, sc holds its client socket, and rb holds
     * handshake bytes until a full SOCKS message has arrived.
     */
    boolean[] bc = new boolean[CHANNELSIZE];
    SocketChannel[] sc = new SocketChannel[CHANNELSIZE];
    ByteBuffer[] rb = new ByteBuffer[CHANNELSIZE];
    /**
     * local_state encrypts everything written to server_socket and remote_state decrypts
     * everything read from it; each array carries its own stream position between calls.
     */
    int[] local_state, remote_state;
    boolean encryption_enabled = true;

    SocketChannel server_socket = null;
    /**
     * transfer_buf takes one read from any socket, write_buf assembles one outgoing frame or
     * reply, and server_buf keeps server bytes across reads until whole frames are present.
     */
    ByteBuffer transfer_buf = ByteBuffer.allocate(BUFSIZE);
    ByteBuffer write_buf = ByteBuffer.allocate(BUFSIZE * 2);
    ByteBuffer server_buf = ByteBuffer.allocate(BUFSIZE * 8);

    /**
     * A client read is capped at 4096 bytes, so a state-2 frame (4-byte header plus payload)
     * always fits in the 8192-byte write_buf.
     */
    final static int BUFSIZE = 4096;

    /**
     * volatile, so a value written by set_state from another thread is seen by the loop in run(),
     * which sleeps in 250 ms steps while it is true.
     */
    volatile boolean pause = false;

    final static int MAX_THREAD_POOL_SIZE = 64;
    final static int MIN_THREAD_POOL_SIZE = 4;

    boolean isTrusted = false;
    public static final String MyPREFERENCES = "MyPrefs";

    SharedPreferences sharedpreferences;

    /**
     * Read from "zusername" with an empty default; it becomes the first bytes sent to the server.
     */
    String username;
    String remote_host;

    final Handler handler;


    /**
     * Read from "adblock" with a default of true; it gates only the hosts-list lookup in isAd, not
     * the fixed domain check.
     */
    boolean adblock;


    /**
     * true holds the loop before its next select; false lets it continue.
     */
    public void set_state(boolean state) {
        pause = state;

    }

    /**
     * The asset is read one lower-cased entry per line into hosts; the set is static, so every
     * constructed instance adds to the same set.
     */
    private static final String FILE = "hosts.txt";
    private static final Set<String> hosts = new HashSet<>();
    private static final List<String> whitelist = new ArrayList<>();

    /**
     * Static, so each constructor call overwrites verbose for every instance.
     */
    static boolean verbose = false, debug = false;

    private static final Locale locale = Locale.ENGLISH;

    /**
     * Opens no sockets; it only reads preferences, stores the target and starts loading the hosts
     * list in the background, so run() must be called to do any networking.
     */
    public Proxy(final Context context, Handler handler, final SharedPreferences sharedpreferences, final String remote_host, int port, boolean verbose) {

        Proxy.verbose = verbose;

        this.sharedpreferences = sharedpreferences;

        username = sharedpreferences.getString("zusername", "");

        adblock = sharedpreferences.getBoolean("adblock", true);

        this.handler = handler;

        this.remote_host = remote_host;

        this.remote_port = port;

        totalTransfer = 0;

        loadHosts(context);

    }

    /**
     * Loads the hosts asset on a separate thread so the constructor returns at once; any exception
     * is swallowed, so a missing or unreadable file leaves the set as it was.
     */
    private static void loadHosts(final Context context) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                AssetManager mng = context.getAssets();
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(mng.open(FILE)));
                    String line = in.readLine();
                    while (line != null) {
                        // A fixed English locale makes case folding independent of the device
                        // locale (for example, the Turkish dotted i).
                        line = line.toLowerCase(locale);
                        hosts.add(line);
                        line = in.readLine();
                    }
                } catch (final Exception e) {
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Exception e) {
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Counts raw bytes read from the server socket, before decryption; run() resets it to zero
     * once setup succeeds.
     */
    private long totalTransfer;

    public long getTotalTransfer() {

        return totalTransfer;
    }


    /**
     * Checks the host and each parent suffix with at least two labels against hosts. For
     * "a.b.example.com" it tries "example.com", then "b.example.com", then "a.b.example.com",
     * stopping at the first match. A host without a dot makes parts[length - 2] throw; the catch
     * then returns false without reaching the fixed-domain check.
     */
    public boolean isAd(String url) {
        boolean flag = false;
        try {
            String host = url.toLowerCase(locale);

            if (adblock) {

                String[] parts = host.split("\\.");
                String hostName = parts[parts.length - 2] + "." + parts[parts.length - 1];

                for (int i = parts.length - 2; i >= 0; i--) {

                    flag = hosts.contains(hostName);
                    if (flag) {
                        break;
                    }

                    // Prepends the next label to the left, so each pass tests one level deeper in
                    // the domain.
                    if (i > 0) hostName = parts[i - 1] + "." + hostName;
                }

            }

            // Applied whether or not adblock is set, and as a plain substring test, so any host
            // containing these strings matches.
            if (!flag && (host.contains("mozilla.com") || host.contains("mozilla.org") || host.contains("openh264.org"))) {
                flag = true;
            }

            if (flag && verbose) {
                log("[Proxy] AdBlock: " + host);
            }

        } catch (Exception ignored) {
        }
        return flag;
    }

    /**
     * Returns 32 lower-case hex characters for the MD5 digest of the word's bytes in the platform
     * default charset.
     */
    public static String md5(String word) throws Exception {


        MessageDigest mdEnc = MessageDigest.getInstance("MD5");

        mdEnc.reset();

        mdEnc.update(word.getBytes());

        byte[] digest = mdEnc.digest();

        String out = byteArrayToHexString(digest);

        return out.toLowerCase(Locale.ENGLISH);

    }


    // RC4-like key schedule; state[256] and state[257] hold the stream indices,
    // state[258] the direction (1 = add keystream, 0 = subtract keystream)
    int[] zcrypt_init(String key, boolean direction) {

        // Uses the standard 256-entry permutation plus three control cells, so every state array
        // is 259 ints long.
        int swap, i, j = 0;
        int k = key.length();
        int[] state = new int[256 + 3];

        for (i = 0; i < 256; i++)
            state[i] = i;
        for (i = 0; i < 256; i++) {
            // Key characters are used cyclically through i % k; an empty key would make this
            // division throw ArithmeticException.
            j = (state[i] + j + key.charAt(i % k)) % 256;
            swap = state[i];
            state[i] = state[j];
            state[j] = swap;
        }

        // Both indices start at 0, so two sides stay in step only when both start from the same
        // key and process the same bytes in the same order.
        state[256 + 1] = 0;
        state[256 + 0] = 0;
        state[256 + 2] = direction ? 1 : 0;

        return state;

    }

    /**
     * Applies one keystream step per byte, in place, over the first size bytes. Adding and then
     * subtracting the same keystream byte restores the input: 250 + 10 = 260 % 256 = 4, and 4 - 10
     * = -6, which casts to the byte 0xFA, that is 250. Because the permutation is mutated and the
     * indices are saved, processing a buffer twice or skipping one desynchronizes every later
     * byte.
     */
    void zcrypt_process(int[] state, byte[] buf, int size) {

        int i = state[256 + 0], j = state[256 + 1], swap;

        for (int x = 0; x < size; x++) {
            i = (i + 1) % 256;
            j = (state[i] + j) % 256;
            swap = state[i];
            state[i] = state[j];
            state[j] = swap;
            if (state[256 + 2] == 1)
                buf[x] = (byte) (((buf[x] & 0xff) + state[(state[i] + state[j]) % 256]) % 256);
            else
                buf[x] = (byte) (((buf[x] & 0xff) - state[(state[i] + state[j]) % 256]) % 256);
        }

        // Saving i and j lets the next call continue the same keystream instead of restarting it.
        state[256 + 0] = i;
        state[256 + 1] = j;

    }

    /**
     * The what codes used in run() are 1 when it starts, 2 after setup succeeds, 3 on the first
     * accepted client, and 4 when setup fails or the server closes.
     */
    private void sendHandlerMessage(final int what) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Closes the client socket and, only if the slot is still marked in use, sends the encrypted
     * two-byte close frame (0x04, channel) to the server before resetting the slot. Calling it
     * again on a freed slot sends nothing, because bc is already false.
     */
    private void free_channel(int ch_index, int state) {
        try {
            sc[ch_index].close();
        } catch (Exception e) {
        }
        // send close to server
        if (bc[ch_index]) {
            if (verbose)
                Proxy.log("[Proxy] Send Channel Close to Server for " + ch_index);
            try {
                write_buf.clear();
                write_buf.put((byte) 0x04);
                write_buf.put((byte) (ch_index & 0xff));

                write_buf.flip();

                if (encryption_enabled) {
                    zcrypt_process(local_state, write_buf.array(), write_buf.remaining());
                }
                while (write_buf.hasRemaining()) server_socket.write(write_buf);
            } catch (Exception e) {
            }
        }
        sc[ch_index] = null;
        rb[ch_index].clear();
        // Clearing the flag makes the slot available to getFreeChannel again.
        bc[ch_index] = false;
    }

    /**
     * Marks the slot in use and empties its handshake buffer so a reused slot starts with no
     * leftover bytes.
     */
    private void set_channel(int ch_index, SocketChannel sc1) {

        sc[ch_index] = sc1;
        rb[ch_index].clear();
        bc[ch_index] = true;
    }

    /**
     * Must run for every slot before any client is accepted, since set_channel and free_channel
     * call rb[ch_index].clear().
     */
    private void init_channel(int ch_index) {
        // initializes channel to empty values
        sc[ch_index] = null;
        // 260 bytes holds a full greeting: 2 header bytes plus up to 255 method bytes.
        rb[ch_index] = ByteBuffer.allocate(260);
        rb[ch_index].clear();
        bc[ch_index] = false;
    }


    @Override
    public void run() {

        // Ensures message 3 is sent only once, on the first accepted connection.
        boolean showProgress = true;

        // Set by each pass of the server-frame parser that consumes a frame; the parser repeats
        // only while this is true.
        boolean isworked = false;

        sendHandlerMessage(1);

        Selector selector;

        try {
            // get host
            local = InetAddress.getLocalHost();
            // Resolves the relay host by name, which may block on a DNS lookup.
            remote = InetAddress.getByName(remote_host);

            if (remote == null || local == null) {
                return;

            }

            // Port 0 lets the system pick a free port; the port actually chosen is read back later
            // for logging and for "zlport".
            MyInetSocketAddress listen_address = new MyInetSocketAddress(local, 0);
            // Built without a channel id, so its id stays -1; in the read branch, that -1 tells
            // the server socket apart from client sockets.
            MyInetSocketAddress remote_address = new MyInetSocketAddress(remote, remote_port);

            ServerSocketChannel listen_socket = ServerSocketChannel.open();
            listen_socket.configureBlocking(false);
            listen_socket.socket().bind(listen_address);

            selector = Selector.open();

            listen_socket.register(selector, SelectionKey.OP_ACCEPT, listen_address);

            if (verbose)
                Proxy.log("[Proxy] listening on port: " + listen_socket.socket().getLocalPort());


            // make a persistent connection to server
            server_socket = SocketChannel.open(remote_address);
            // The connect above completes in blocking mode; only then is the socket switched to
            // non-blocking for the selector.
            server_socket.configureBlocking(false);
            server_socket.register(selector, SelectionKey.OP_READ, remote_address);

            // initialize encryption
            local_state = zcrypt_init("key", true);
            // Same key for both streams, but the incoming one subtracts the keystream, undoing the
            // server's additions.
            remote_state = zcrypt_init("key", false);

            // authenticate with remote host (no wait!!)
            write_buf.clear();
            // Sends the upper-cased username as ASCII with a terminating 1 byte; these are the
            // first bytes through local_state, so the server's decrypting stream starts on them.
            write_buf.put(username.toUpperCase(Locale.ENGLISH).getBytes("US-ASCII"));
            write_buf.put((byte) 1);
            write_buf.flip();
            if (encryption_enabled) {
                zcrypt_process(local_state, write_buf.array(), write_buf.remaining());
            }

            server_socket.write(write_buf);

            if (verbose)
                Proxy.log("[Proxy] remote: " + toString(server_socket));

            final SharedPreferences.Editor editor = sharedpreferences.edit();
            // Publishes the chosen listen port; commit() writes the preference synchronously.
            editor.putInt("zlport", listen_socket.socket().getLocalPort());
            editor.commit();

            // initialize channels
            server_buf.clear();
            for (int i = 0; i < CHANNELSIZE; i++)
                init_channel(i);

            sendHandlerMessage(2);

            this.totalTransfer = 0;

        } catch (Exception ex) {

            // Any setup failure, whether DNS, bind or connect, reports code 4 and ends run()
            // without entering the loop.
            sendHandlerMessage(4);
            return;

        }


        while (true) {
            try {

                // While paused, selector events wait until the flag clears.
                while (pause) {
                    Thread.sleep(250);
                }

                // Blocks until at least one registered channel is ready.
                selector.select();
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();

                while (it.hasNext()) {

                    // The selection key represents an I/O channel for which there
                    // is some activity we're interested in
                    SelectionKey key = it.next();

                    if (key.isValid()) {
                        if (key.isReadable()) {

                            MyInetSocketAddress listen_address = (MyInetSocketAddress) key.attachment();

                            // Client keys carry their slot id; only the server key's attachment
                            // has id -1.
                            if (listen_address.channelId() != -1) {
                                SocketChannel local_sock = (SocketChannel) key.channel();

                                try {
                                    transfer_buf.clear();
                                    int num = -1;
                                    try {
                                        // Drains the client socket until it returns 0 (nothing
                                        // more, or transfer_buf full) or -1 at end of stream; data
                                        // left unread is picked up on a later select.
                                        do {
                                            num = local_sock.read(transfer_buf);
                                            if (num < 0) {
                                                // data read before the close is relayed first; the close follows below
                                                if (transfer_buf.position() == 0)
                                                    free_channel(listen_address.channelId(), listen_address.getState());
                                                if (verbose)
                                                    Proxy.log("[Proxy]", "Client Closed Channel (" + listen_address.channelId() + ") on " + toString(listen_address));
                                                break;
                                            }
                                        } while (num > 0);
                                    } catch (Exception ex) {
                                        if (verbose)
                                            Proxy.log("[Proxy]", "Read from channel " + toString(listen_address));
                                    }

                                    // Switches transfer_buf to read mode so the state handlers
                                    // below see exactly the bytes just received.
                                    transfer_buf.flip();

                                    // During the handshake, bytes accumulate in rb and it is
                                    // flipped to read mode; if no complete message is found, the
                                    // branch further down compacts it back for the next append.
                                    if (listen_address.getState() == 0 || listen_address.getState() == 1) {
                                        rb[listen_address.channelId()].put(transfer_buf);
                                        rb[listen_address.channelId()].flip();
                                    }

                                    // A greeting is VER, NMETHODS and the methods, so it is
                                    // complete when exactly NMETHODS + 2 bytes are buffered. For
                                    // example, 05 01 00 has 1 method and 3 bytes. The reply 05 00
                                    // selects no authentication and moves the channel to state 1.
                                    if (listen_address.getState() == 0 && local_sock != null && rb[listen_address.channelId()].remaining() >= 2 &&
                                            rb[listen_address.channelId()].remaining() == (rb[listen_address.channelId()].array()[1] & 0xFF) + 2) {
                                        try {
                                            // auth request version 5
                                            write_buf.clear();
                                            write_buf.put((byte) 5);
                                            // no auth required
                                            write_buf.put((byte) 0);
                                            write_buf.flip();
                                            local_sock.write(write_buf);
                                            rb[listen_address.channelId()].clear();
                                            listen_address.setState(1);

                                        } catch (Exception ex) {
                                            if (verbose)
                                                Proxy.log("[Proxy]", "State 0 " + toString(listen_address));
                                        }
                                    } else if (listen_address.getState() == 1 && local_sock != null && rb[listen_address.channelId()].remaining() >= 5 &&
                                            rb[listen_address.channelId()].remaining() == (rb[listen_address.channelId()].array()[4] + 7)) {
                                        // connect request
                                        try {
                                            // send command to server via control socket
                                            write_buf.clear();
                                            // The open frame is 0x01, the channel id, and then the
                                            // request from offset 4 onward: the length byte, the
                                            // name and the two port bytes.
                                            write_buf.put((byte) 1);
                                            write_buf.put((byte) (listen_address.channelId() & 0xFF));
                                            write_buf.put(rb[listen_address.channelId()].array(), 4, rb[listen_address.channelId()].remaining() - 4);


                                            write_buf.flip();

                                            byte[] buffer = rb[listen_address.channelId()].array();
                                            // Takes only the name bytes, skipping the 5-byte
                                            // prefix and the 2-byte port, decoded with the default
                                            // charset.
                                            String url = new String(Arrays.copyOfRange(buffer, 5, rb[listen_address.channelId()].remaining() - 2));

                                            if (verbose)
                                                Proxy.log("[Proxy] url " + url);

                                            // A blocked host gets no SOCKS reply; the prepared
                                            // open frame is dropped without touching local_state,
                                            // and free_channel still sends a close frame for this
                                            // id.
                                            if (Proxy.this.isAd(url)) {

                                                free_channel(listen_address.channelId(), listen_address.getState());

                                            } else {

                                                // Encrypting only frames that are actually sent
                                                // keeps local_state in step with what the server
                                                // receives.
                                                if (encryption_enabled) {
                                                    zcrypt_process(local_state, write_buf.array(), write_buf.remaining());
                                                }

                                                while (write_buf.hasRemaining()) server_socket.write(write_buf);

                                                // SOCKS5 reply: succeeded, IPv4 0.0.0.0 and port
                                                write_buf.clear();
                                                write_buf.put((byte) 5);
                                                write_buf.put((byte) 0);
                                                write_buf.put((byte) 0);
                                                // ipv4
                                                write_buf.put((byte) 1);

                                                write_buf.put((byte) 0);
                                                write_buf.put((byte) 0);
                                                write_buf.put((byte) 0);
                                                write_buf.put((byte) 0);

                                                // The bound-port field is filled with the relay
                                                // server's port.
                                                write_buf.putShort((short) server_socket.socket().getPort());
                                                write_buf.flip();
                                                local_sock.write(write_buf);

                                                // From now on, every read on this channel is
                                                // forwarded as a data frame.
                                                listen_address.setState(2);
                                            }
                                        } catch (Exception ex) {
                                            if (verbose)
                                                Proxy.log("[Proxy]", "State 1 " + toString(listen_address));
                                        }
                                    } else if (listen_address.getState() == 2) {
                                        // A data frame is 0x02, the channel id, a two-byte
                                        // big-endian length (ByteBuffer's default order) and the
                                        // payload; at most 4096 bytes, so the length always fits.
                                        try {
                                            // send command to server via control socket
                                            write_buf.clear();
                                            write_buf.put((byte) 2);
                                            write_buf.put((byte) (listen_address.channelId() & 0xFF));
                                            write_buf.putShort((short) transfer_buf.remaining());
                                            write_buf.put(transfer_buf);

                                            write_buf.flip();

                                            if (encryption_enabled) {
                                                zcrypt_process(local_state, write_buf.array(), write_buf.remaining());
                                            }
                                            while (write_buf.hasRemaining()) server_socket.write(write_buf);
                                        } catch (Exception ex) {
                                            if (verbose)
                                                Proxy.log("[Proxy]", "State 2 " + toString(listen_address));
                                        }
                                    } else if (listen_address.getState() == 0 || listen_address.getState() == 1) {
                                        // compact buffer
                                        rb[listen_address.channelId()].compact();
                                    }

                                    // Runs after any data read before end of stream has been
                                    // relayed; if free_channel already ran above, this call sends
                                    // no second close frame.
                                    if (local_sock == null || num < 0) {
                                        free_channel(listen_address.channelId(), listen_address.getState());
                                    }
                                } catch (Exception ex) {
                                    if (verbose) {
                                        Proxy.log("[Proxy] extreme ", "Socket Error! " + toString(listen_address));
                                        Proxy.log("[Proxy].loop()", "exception: " + ex);
                                    }
                                    // Any failure while handling a client frees its channel, so
                                    // the server is told to close it.
                                    try {
                                        // remove and close channel
                                        if (listen_address.channelId() != -1)
                                            free_channel(listen_address.channelId(), listen_address.getState());
                                    } catch (Exception ex1) {
                                        if (verbose)
                                            Proxy.log("[Proxy].loop()2", "exception: " + ex1);
                                    }
                                }

                            } else {
                                // handle received server data
                                SocketChannel c = (SocketChannel) key.channel();

                                try {
                                    transfer_buf.clear();
                                    // A single read per event; whatever it returns is appended to
                                    // server_buf below.
                                    int num = c.read(transfer_buf);

                                    // End of stream from the server closes it and reports code 4;
                                    // the loop keeps running for any other keys.
                                    if (num < 0) {
                                        if (verbose)
                                            Proxy.log("[Proxy]", "Server Channel Fault!! " + toString(listen_address));
                                        c.close();
                                        sendHandlerMessage(4);

                                    }
                                    if (num <= 0) {
                                        if (verbose)
                                            Proxy.log("[Proxy]", "server socket error ! " + toString(listen_address));
                                    } else {
                                        // Counted before decryption, so it is the byte count on
                                        // the wire.
                                        this.totalTransfer += num;
                                    }

                                    transfer_buf.flip();

                                    // decrypt in single place
                                    if (encryption_enabled) {
                                        // Decrypting each byte once, as it arrives and before any
                                        // framing, keeps remote_state aligned even when a frame is
                                        // split across reads.
                                        zcrypt_process(remote_state, transfer_buf.array(), transfer_buf.remaining());
                                    }

                                    // server_buf stays in write mode between reads; it is flipped
                                    // here so the parser sees old leftovers and new bytes together
                                    // from index 0.
                                    server_buf.put(transfer_buf);
                                    server_buf.flip();

                                    // Each pass consumes at most one whole frame from the front;
                                    // the loop stops when a pass consumes nothing or fewer than 2
                                    // bytes remain.
                                    do {
                                        isworked = false;
                                        int ch_id = 0, cmd = 0;

                                        // Reading array()[0] and array()[1] is valid because the
                                        // buffer is always compacted, so read mode starts at
                                        // position 0.
                                        if (server_buf.remaining() >= 2) {
                                            cmd = server_buf.array()[0] & 0xFF;
                                            ch_id = server_buf.array()[1] & 0xFF;
                                        }

                                        if (server_buf.remaining() >= 2 && cmd == 4) {

                                            if (verbose)
                                                Proxy.log("[Proxy] Remote Closed Channel " + ch_id + " Command " + cmd);

                                            isworked = true;
                                            listen_address.setState(0);
                                            // free_channel replies with its own close frame only
                                            // if the slot was still marked in use.
                                            free_channel(ch_id, listen_address.getState());
                                            // chop out command sequence
                                            // compact: left in read mode
                                            if (server_buf.limit() == 2) {
                                                server_buf.clear();
                                                server_buf.flip();
                                            } else {
                                                // Skips the consumed bytes, shifts the rest to index
                                                // 0 and flips back to read mode: with a limit of 10,
                                                // bytes 2..9 move to 0..7, leaving position 0 and
                                                // limit 8.
                                                server_buf.position(2);
                                                server_buf.compact();
                                                server_buf.flip();
                                            }
                                        } else if (server_buf.remaining() >= 4 && cmd == 3) {
                                            // we have enough bytes to parse the message
                                            short len = (short) (server_buf.array()[2] << 8 | (server_buf.array()[3] & 0xFF));
                                            // is complete message buffered?
                                            if (server_buf.remaining() >= 4 + len && len != 0) {
                                                isworked = true;
                                                write_buf.clear();
                                                write_buf.put(server_buf.array(), 4, len);
                                                write_buf.flip();
                                                try {
                                                    while (write_buf.hasRemaining()) sc[ch_id].write(write_buf);
                                                } catch (Exception ex) {
                                                    // close channel locally
                                                    free_channel(ch_id, listen_address.getState());
                                                    if (verbose)
                                                        Proxy.log("[Proxy]", "Local Socket " + ch_id + " Already Closed on Write! " + ex.getMessage());
                                                }
                                                // chop out relayed portion
                                                // compact: left in read mode
                                                if (server_buf.limit() == 4 + len) {
                                                    server_buf.clear();
                                                    server_buf.flip();
                                                } else {
                                                    server_buf.position(len + 4);
                                                    server_buf.compact();
                                                    server_buf.flip();
                                                }
                                            } else if (server_buf.remaining() >= 4 && len == 0) {
                                                // close local socket
                                                free_channel(ch_id, listen_address.getState());
                                                isworked = true;
                                                // compact: left in read mode
                                                if (server_buf.limit() == 4) {
                                                    server_buf.clear();
                                                    server_buf.flip();
                                                } else {
                                                    server_buf.position(4);
                                                    server_buf.compact();
                                                    server_buf.flip();
                                                }
                                            }
                                        }
                                    } while (isworked && server_buf.remaining() >= 2);

                                    // compact buffer for more data
                                    if (server_buf.remaining() != 0) {
                                        server_buf.compact();
                                    } else {
                                        server_buf.clear();
                                    }
                                } catch (Exception ex) {
                                    if (verbose) {
                                        Proxy.log("[Proxy] Server Loop", "exception: " + ex);
                                    }
                                }
                            }

                        } else if (key.isAcceptable()) {
                            // a connection is ready to be accepted by the ServerSocketChannel

                            if (showProgress) {
                                showProgress = false;
                                sendHandlerMessage(3);
                            }


                            // we received a new connection request
                            int ch_index = getFreeChannel();
                            if (ch_index == -1) {
                                if (verbose)
                                    Proxy.log("Proxy", "Channels Full !");
                                Thread.sleep(1000);
                            } else {
                                try {
                                    // accept connection
                                    ServerSocketChannel listen_sock = (ServerSocketChannel) key.channel();
                                    SocketChannel local_sock = listen_sock.accept();

                                    // The attachment carries the slot id, and its state starts at
                                    // 0, so the first bytes from this client are treated as a
                                    // SOCKS greeting.
                                    MyInetSocketAddress local_address = new MyInetSocketAddress(local_sock.socket().getInetAddress(), local_sock.socket().getPort(), ch_index);
                                    local_sock.configureBlocking(false);
                                    local_sock.register(selector, SelectionKey.OP_READ, local_address);

                                    set_channel(ch_index, local_sock);

                                    if (verbose)
                                        Proxy.log("[Proxy]", "Accepted Local Connection Channel(" + ch_index + ") from " + toString(local_sock));

                                } catch (Exception ex) {
                                    if (verbose)
                                        Proxy.log("[Proxy]", "Accept Local Error (not handled proper)!");
                                }
                            }
                        }
                    }

                    // remove the handled key from the selected set
                    it.remove();

                } // while has entry

            } catch (Exception ex) {
                // Any exception that escapes the per-key handling, including an interrupt during
                // sleep, ends run() for good.
                if (verbose)
                    Proxy.log("[Proxy].outer loop() fatal", "exception: " + ex);
                return;
            }

        } // selector

    }

    short toUint16(int x) {
        return (short) (x);
    }

    /**
     * Upper-case digits indexed by nibble value, shared by both hex helpers.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();


    /**
     * Writes each byte as two characters, high nibble first, so 0x3C becomes "3C" and the output
     * is twice the input length.
     */
    public static String byteArrayToHexString(byte[] b) {
        char[] hexChars = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int intVal = b[i] & 0xff;
            hexChars[i * 2] = hexArray[intVal >>> 4];
            hexChars[i * 2 + 1] = hexArray[intVal & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Converts only the first nBytes bytes; an nBytes larger than the array throws.
     */
    public static String bytesToHex(byte[] bytes, int nBytes) {
        char[] hexChars = new char[nBytes * 2];
        for (int j = 0; j < nBytes; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * An address that also carries a channel slot (-1 for the listener and the server) and the
     * SOCKS progress state (0 greeting, 1 connect, 2 relaying); run() attaches one to each
     * selection key.
     */
    static class MyInetSocketAddress extends InetSocketAddress {
        int channel_id = -1;
        int state = 0;

        public MyInetSocketAddress(int port) {
            super(port);
        }

        public MyInetSocketAddress(int port, int channel_id) {
            super(port);
            this.channel_id = channel_id;
        }

        public MyInetSocketAddress(String hostname, int port) {
            super(hostname, port);
        }

        public MyInetSocketAddress(String hostname, int port, int channel_id) {
            super(hostname, port);
            this.channel_id = channel_id;
        }

        public MyInetSocketAddress(InetAddress addr, int port) {
            super(addr, port);
        }

        public MyInetSocketAddress(InetAddress addr, int port, int channel_id) {
            super(addr, port);
            this.channel_id = channel_id;
        }


        public int channelId() {
            return channel_id;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        /**
         * Adds the channel id to the usual address text for log lines.
         */
        @Override
        public String toString() {
            return super.toString() + " [channel: " + channelId() + "]";
        }
    }


    /**
     * Builds a "from to (n bytes)" line with a leading newline, logs it only when verbose, and
     * returns it either way.
     */
    static String printRelayedData(String from, String to, int bytes) {
        StringBuilder ret = new StringBuilder();
        ret.append("\n[PROXY] ").append(from);
        ret.append(" to ").append(to).append(" (").append(bytes).append(" bytes)");

        if (verbose)
            Proxy.log("[Proxy].relay()", ret.toString());
        return ret.toString();
    }

    /**
     * Returns null for a null channel or socket; getHostName may trigger a reverse DNS lookup.
     */
    String toString(SocketChannel sc) {
        String ret = null;
        StringBuilder sb = new StringBuilder();

        if (sc != null) {
            Socket s = sc.socket();
            if (s != null)
                ret = sb.append(s.getInetAddress().getHostName()).append(':').append(s.getPort()).toString();
        }
        return ret;
    }

    /**
     * Returns null for a null address; for this class, the channel id is appended.
     */
    String toString(InetSocketAddress sa) {
        StringBuilder sb = new StringBuilder();
        return sa == null ? null : sb.append(sa.getAddress().getHostName()).append(':').append(sa.getPort()).append(sa instanceof MyInetSocketAddress ? " [channel id =" + ((MyInetSocketAddress) sa).channelId() + ']' : "").toString();
    }


    /**
     * Scans forward from the slot after the cursor, wrapping at 48, and checks the starting slot
     * last. With the cursor at 47 and slot 0 free, it returns 0. If every slot is busy, the scan
     * comes back around and returns -1.
     */
    int getFreeChannel() {
        int st = channelIndex;
        do {
            channelIndex = (channelIndex + 1) % CHANNELSIZE;
        } while (bc[channelIndex] && channelIndex != st);
        return bc[channelIndex] ? -1 : channelIndex;
    }

    /**
     * Prints to standard output with the method name in brackets.
     */
    static void log(String method_name, String msg) {
        System.out.println("[" + method_name + "]: " + msg);
    }

    static void log(String txt) {
        System.out.println(txt);
    }

}
