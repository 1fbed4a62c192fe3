// Stands in for the push server: a TCP server on 127.0.0.1 speaking the push frames that
// SecureChannel and CommandFactory read and write (key exchange 0x25/0x26, AES-GCM frames 0x30 both ways).
// It holds its own P-256 key pair; the program learns the public key and the address through its
// configuration (PushConfig "serverPublicKey", "keyVersion", "serverIps"). Every reply is computed
// from what the device sent. It keeps what the device sends for its caller to read.
package unnamed.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PushServerStandIn implements Closeable {
    /**
     * One message the device sent, decrypted: data starts with its command byte.
     */
    public static final class Frame {
        public final int cmd;
        public final byte[] data;
        // 1-based number of the connection it came on.
        public final int connection;

        Frame(int connection, byte[] data) {
            this.connection = connection;
            this.cmd = data[0] & 0xff;
            this.data = data;
        }

        /**
         * The JSON part of a register (0x40), upstream (0x42) or ack (0x45) message; null if it
         * has none.
         */
        public JSONObject json() throws IOException, JSONException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 3, data.length - 3));
            int control = 2;
            if (cmd == 0x40) {
                in.skipBytes(in.readUnsignedByte() + 1 + 4 + 1 + 1);
            } else if (cmd == 0x42) {
                control = in.readUnsignedByte();
            } else if (cmd == 0x45) {
                in.skipBytes(in.readUnsignedByte());
                in.skipBytes(in.readUnsignedShort() + 1);
                control = in.readUnsignedByte();
                if ((control & 0x20) != 0) {
                    in.skipBytes(in.readUnsignedShort());
                }
            } else {
                return null;
            }
            if ((control & 0x02) == 0) {
                return null;
            }
            byte[] json = new byte[in.readUnsignedShort()];
            in.readFully(json);
            if ((control & 0x01) != 0) {
                json = new GZIPInputStream(new ByteArrayInputStream(json)).readAllBytes();
            }
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        }

        /**
         * The result code of an ack (0x45): the byte after its message id and token.
         */
        public int resultCode() {
            int token = 6 + data[3];
            return data[token + ((data[4 + data[3]] & 0xff) << 8 | data[5 + data[3]] & 0xff)];
        }

        /**
         * The device id of a register message (0x40).
         */
        public String deviceId() {
            return new String(data, 4, data[3] & 0xff, StandardCharsets.UTF_8);
        }
    }

    private static final int GCM_IV = 12;

    private final SecureRandom random = new SecureRandom();

    private final KeyPair keyPair;

    private final int keyVersion;

    private final List<Frame> frames = new ArrayList<>();

    private ServerSocket serverSocket;

    private volatile Session session;

    private int connections;

    public PushServerStandIn(int keyVersion) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        this.keyPair = generator.generateKeyPair();
        this.keyVersion = keyVersion;
    }

    /**
     * Listens on a free port of 127.0.0.1 and serves one device connection at a time.
     */
    public PushServerStandIn start() throws IOException {
        serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "PushServerStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + getPort());
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    /**
     * Base64 of the X.509 form of the public key, as PushConfig's serverPublicKey holds it.
     */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * This server as PushConfig's serverIps list: [{ipv4, ipv4Port, ipv6, ipv6Port}].
     */
    public String getServerIps() {
        try {
            JSONObject entry = new JSONObject().put("ipv4", "127.0.0.1").put("ipv4Port", getPort())
                .put("ipv6", "").put("ipv6Port", -1);
            return new JSONArray().put(entry).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int getConnectionCount() {
        return connections;
    }

    public synchronized List<Frame> getFrames() {
        return new ArrayList<>(frames);
    }

    /**
     * The first frame of the given command received on or after connection number from, waiting
     * up to timeoutMs; null if none came.
     */
    public synchronized Frame awaitFrame(int cmd, int from, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Frame frame : frames) {
                if (frame.cmd == cmd && frame.connection >= from) {
                    return frame;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /**
     * Waits until connection number count has finished its key exchange.
     */
    public synchronized boolean awaitConnection(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (connections < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /**
     * Sends the connected device a push message (0x44). control bit 0x20 adds the cookie, 0x02 the
     * JSON payload.
     */
    public void sendPush(String msgIdHex, String token, int control, byte[] cookie, String json) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] msgId = hexToBytes(msgIdHex);
        body.write(msgId.length);
        body.write(msgId);
        writeBlock(body, token.getBytes(StandardCharsets.UTF_8));
        body.write(control);
        if ((control & 0x20) != 0) {
            writeBlock(body, cookie);
        }
        if ((control & 0x02) != 0) {
            writeBlock(body, json.getBytes(StandardCharsets.UTF_8));
        }
        requireSession().send(0x44, body.toByteArray());
    }

    /**
     * Sends the connected device a command (0x43) whose JSON holds the sub-command as "cmdid";
     * with json null the command carries no payload (control 0).
     */
    public void sendCommand(String json) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(json == null ? 0x00 : 0x02);
        if (json != null) {
            writeBlock(body, json.getBytes(StandardCharsets.UTF_8));
        }
        requireSession().send(0x43, body.toByteArray());
    }

    /**
     * Sends the connected device the heartbeat command (0xDB), which carries nothing past its id.
     */
    public void sendHeartbeatCommand() throws IOException {
        requireSession().send(0xDB, new byte[0]);
    }

    /**
     * Drops the device's connection, as a server going away would.
     */
    public void closeConnection() throws IOException {
        Session current = session;
        if (current != null) {
            current.socket.close();
        }
    }

    @Override
    public void close() throws IOException {
        closeConnection();
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private Session requireSession() throws IOException {
        Session current = session;
        if (current == null) {
            throw new IOException("no device connected");
        }
        return current;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "PushServerStandIn-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            Session current = exchangeKeys(s, in);
            if (current == null) {
                return;
            }
            while (true) {
                int outer = in.read();
                if (outer == -1) {
                    break;
                }
                if (outer != 0x30) {
                    log("unexpected frame 0x" + Integer.toHexString(outer) + ", closing");
                    break;
                }
                byte[] sealed = new byte[in.readUnsignedShort() - 3];
                in.readFully(sealed);
                onMessage(current, current.open(sealed));
            }
        } catch (EOFException e) {
            log("device closed the connection");
        } catch (IOException | GeneralSecurityException e) {
            log("connection ended: " + e);
        }
    }

    /**
     * Reads 0x25 (key version, device public key) and answers 0x26 with status 0 and 12 random
     * bytes when the key version is this server's and the key is a valid P-256 key, status 1
     * otherwise. The AES-256 key is the raw ECDH secret of the two keys.
     */
    private Session exchangeKeys(Socket socket, DataInputStream in) throws IOException {
        if (in.read() != 0x25) {
            log("no key exchange, closing");
            return null;
        }
        int length = in.readUnsignedShort();
        int version = in.readUnsignedByte();
        byte[] devicePublic = new byte[length - 4];
        in.readFully(devicePublic);
        byte[] secret = null;
        if (version == keyVersion) {
            try {
                PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(devicePublic));
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(keyPair.getPrivate());
                agreement.doPhase(key, true);
                secret = agreement.generateSecret();
            } catch (GeneralSecurityException e) {
                log("bad device key: " + e);
            }
        }
        byte[] reply = new byte[16];
        reply[0] = 0x26;
        reply[2] = 16;
        reply[3] = (byte) (secret == null ? 1 : 0);
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        System.arraycopy(nonce, 0, reply, 4, 12);
        OutputStream out = socket.getOutputStream();
        out.write(reply);
        out.flush();
        if (secret == null) {
            log("key exchange refused (key version " + version + ")");
            return null;
        }
        Session current = new Session(socket, new SecretKeySpec(secret, "AES"));
        synchronized (this) {
            connections++;
            current.number = connections;
            session = current;
            notifyAll();
        }
        log("key exchange done, connection " + current.number);
        return current;
    }

    private void onMessage(Session current, byte[] plain) throws IOException {
        Frame frame = new Frame(current.number, plain);
        synchronized (this) {
            frames.add(frame);
            notifyAll();
        }
        log("received 0x" + Integer.toHexString(frame.cmd) + " (" + plain.length + " bytes)");
        switch (frame.cmd) {
            case 0x40:
                current.send(0x41, new byte[] {(byte) registerResult(frame)});
                break;
            case 0x46:
                current.send(0x47, new byte[0]);
                break;
            case 0x54:
                current.send(0x55, new byte[0]);
                break;
            case 0x48:
                current.send(0x49, new byte[0]);
                break;
            case 0x42:
                answerUpload(frame);
                break;
            default:
                break;
        }
    }

    /**
     * A statistics upload (uplink -10) is answered with the report result (command -9): 0 when
     * its "b" holds whole records (time, net type, event id, extra length, extra), 1 otherwise.
     */
    private void answerUpload(Frame frame) throws IOException {
        try {
            JSONObject json = frame.json();
            if (json == null || json.optInt("cmdid") != -10) {
                return;
            }
            ByteBuffer records = ByteBuffer.wrap(Base64.getDecoder().decode(json.getString("b")));
            int result = 0;
            while (result == 0 && records.hasRemaining()) {
                int extra = records.remaining() < 20 ? -1 : records.getInt(records.position() + 16);
                if (extra < 0 || extra > records.remaining() - 20) {
                    result = 1;
                } else {
                    records.position(records.position() + 20 + extra);
                }
            }
            sendCommand(new JSONObject().put("cmdid", -9).put("result", result).toString());
        } catch (JSONException | IllegalArgumentException e) {
            log("bad statistics upload: " + e);
        }
    }

    /**
     * 0 when the register message carries a device id and a JSON object that names the zone, 1
     * otherwise.
     */
    private int registerResult(Frame frame) {
        try {
            JSONObject json = frame.json();
            return !frame.deviceId().isEmpty() && json != null && json.has("zoneId") ? 0 : 1;
        } catch (IOException | JSONException | RuntimeException e) {
            return 1;
        }
    }

    private static void writeBlock(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes.length >>> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void log(String message) {
        System.out.println("[push server stand-in] " + message);
    }

    private final class Session {
        final Socket socket;
        final SecretKeySpec key;
        int number;

        Session(Socket socket, SecretKeySpec key) {
            this.socket = socket;
            this.key = key;
        }

        byte[] open(byte[] sealed) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, GCM_IV));
            return cipher.doFinal(sealed, GCM_IV, sealed.length - GCM_IV);
        }

        /**
         * One message cmd | length(2, counting all of it) | body, sealed in a 0x30 frame.
         */
        synchronized void send(int cmd, byte[] body) throws IOException {
            byte[] plain = new byte[3 + body.length];
            plain[0] = (byte) cmd;
            plain[1] = (byte) (plain.length >>> 8);
            plain[2] = (byte) plain.length;
            System.arraycopy(body, 0, plain, 3, body.length);
            byte[] iv = new byte[GCM_IV];
            random.nextBytes(iv);
            byte[] sealed;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                sealed = cipher.doFinal(plain);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            int length = 3 + GCM_IV + sealed.length;
            ByteArrayOutputStream frame = new ByteArrayOutputStream(length);
            frame.write(0x30);
            frame.write(length >>> 8);
            frame.write(length);
            frame.write(iv, 0, iv.length);
            frame.write(sealed, 0, sealed.length);
            OutputStream out = socket.getOutputStream();
            out.write(frame.toByteArray());
            out.flush();
            log("sent 0x" + Integer.toHexString(cmd) + " (" + plain.length + " bytes)");
        }
    }
}
