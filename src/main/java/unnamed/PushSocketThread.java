/*
 * Runs one background thread that owns the push connection socket. connectSync, called from
 * another thread, opens a direct or HTTP-proxied TCP socket, sets up the secure protocol and then
 * sets pendingConnect, which run polls every 500 ms. The thread then reads commands through the
 * SecureChannel until reading fails, handling heartbeat replies and registration results here and
 * broadcasting messages as intents. Connection state (socket, ready, netType, lastReceiveTime) is
 * shared between the connecting caller and the reader thread: connectSync and closeSocket lock the
 * instance, and the socket reference is also guarded by socketLock. When a close actually shuts
 * the socket, the state is reset and the heartbeat and response alarms are cancelled.
 */
package unnamed;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.datatype.exception.PushException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class PushSocketThread extends Thread {
    /**
     * Shared by dispatchMessage and processMessage for log text; each use clears it with
     * setLength(0) first, so no text carries over between messages.
     */
    private static final StringBuffer logBuffer = new StringBuffer(64);

    /**
     * Created and started when the class loads, so the reader thread is running before any
     * connectSync call.
     */
    private static PushSocketThread instance = new PushSocketThread();

    /**
     * Set by onConnected once a socket and its protocol are up, and cleared by run when it starts
     * reading; volatile because connectSync runs on a different thread.
     */
    private volatile boolean pendingConnect;

    private SecureChannel reader;

    /**
     * Zero-length array used only as a lock, so isConnected can check the socket without taking
     * the instance lock that connectSync and closeSocket hold.
     */
    private final byte[] socketLock;

    private long connectStartTime;

    /**
     * Boot-relative time (elapsedRealtime) of the last received command; 0 after a close.
     */
    private long lastReceiveTime;

    private volatile boolean ready;

    /**
     * Network type captured at connect time; -1 while no connection is open.
     */
    private volatile int netType;

    private Socket socket;

    /**
     * True from onConnected until readLoop starts on the new socket; while it is true, closeSocket
     * ignores closes for reason 256, the type readLoop uses for read failures.
     */
    private volatile boolean newSocket;
    static {
        instance.start();
    }

    private PushSocketThread() {
        pendingConnect = false;

        reader = new SecureChannel();

        socketLock = new byte[0];

        connectStartTime = 0;

        lastReceiveTime = 0;

        netType = -1;
        updateThreadName();
    }

    /**
     * Runs on the reader thread after readLoop ends. The alarms are cancelled and the service
     * manager told only when closeSocket reports that it closed; the connection monitor is started
     * either way if it is not yet running.
     */
    private void onSocketClosed(int status) {
        try {
            boolean isClosed = closeSocket(status);
            if (isClosed) {
                AlarmScheduler.cancelAlarm(PushService.getAppContext(), "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT");
                AlarmScheduler.cancelAlarm(PushService.getAppContext(), "com.huawei.push.alarm.HEARTBEAT");
                AlarmScheduler.cancelAlarm(PushService.getAppContext(), "com.huawei.android.push.intent.RESPONSE_FAIL");
                ServiceManager.getInstance().onConnectionClosed(status);
            }

            if (!ConnectionMonitor.getInstance().isStarted()) {
                ConnectionMonitor.getInstance().start();
            }
        } catch (Exception e) {
            PushLogger.error("socket closed post handle exception.", e);
        }
    }

    private void reportError(int dataId, Exception exp) {
        StatisticsReporter.reportException(dataId, exp, true, null);
    }

    /**
     * Every message first cancels the response-failure alarm. Commands 71 and 85 are treated as
     * heartbeat replies and are not forwarded; -37 is only recorded. For 65 the registration
     * result is checked: if it is rejected nothing more happens, and if it is accepted the
     * connection is marked ready and connected before falling through, like every other command,
     * to an intent broadcast carrying the message.
     */
    private void dispatchMessage(BaseMsg msg) {
        AlarmScheduler.cancelAlarm(PushService.getAppContext(), "com.huawei.android.push.intent.RESPONSE_FAIL");

        StringBuffer buffer = logBuffer;
        buffer.setLength(0);
        buffer.append("msg received from server:0x").append(msg.getCmdName());
        buffer.append(", subCmdId:0x").append(msg.getSubCmdName());

        PushLogger.info(buffer.toString());

        switch(msg.getCmdId()) {
            case 71:
            case 85:
                AlarmScheduler.cancelAlarm(PushService.getAppContext(), "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT");
                HeartbeatManager.getInstance().onServerResponse(false);
                break;
            case -37:
                StatisticsReporter.reportEvent(96);
                NetRecord.add(96, (byte) 3);
                return;
            case 65:
                if (!RegisterResultHandler.checkRegisterResult(msg)) {
                    return;
                }

                ready = true;
                ServiceManager.getInstance().setConnected(true);
                PowerStatus.reset();
                PhoneStateMonitor.startMonitor();
                HeartbeatManager.getInstance().onServerResponse(true);
                // falls through: the message is forwarded as well
            default:

                Intent intent = new Intent("com.huawei.android.push.intent.MSG_RECEIVED");
                intent.putExtra("push_msg", msg);
                PushService.dispatchIntent(intent);
                break;
        }
    }

    /**
     * Connects to the proxy, asks it to tunnel to ip:port with an HTTP CONNECT request and
     * consumes its reply headers; the reply status is only logged, not checked.
     */
    private void connectViaProxy(String ip, int port, InetSocketAddress proxyAddr, int connectTimeOut) throws IOException {
        PushLogger.forceInfoMessage("create socket with Proxy " + Anonymizer.anonymize(proxyAddr.toString()));
        socket.connect(proxyAddr, connectTimeOut);
        // The proxy's reply is awaited no longer than the connect itself.
        socket.setSoTimeout(connectTimeOut);
        String targetIp = "CONNECT " + ip + ":" + port;

        socket.getOutputStream().write((targetIp + " HTTP/1.1\r\nHost: " + targetIp + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // the stream stays open: closing it would close the socket
        InputStream inputStr = socket.getInputStream();
        // crlfCount tracks progress through CR LF CR LF: CR moves it 0 to 1 or 2 to 3, LF moves it
        // 1 to 2 or 3 to 4, and any other byte resets it to 0. For "HTTP/1.1 200 OK\r\n\r\n" the
        // count after "OK" goes 1, 2, 3, 4 and the loop stops; "\r\nX" drops back to 0.
        int crlfCount = 0;
        StringBuilder readStream = new StringBuilder(64);
        // read the proxy reply up to the empty line that ends its headers
        do {
            int data = inputStr.read();
            if (data == -1) {
                throw new IOException("proxy closed connection");
            }
            char ch = (char) data;
            readStream = readStream.append(ch);
            if (((crlfCount == 0) || (crlfCount == 2)) && (data == 13)) {
                crlfCount++;
                continue;
            }

            if (((crlfCount == 1) || (crlfCount == 3)) && (data == 10)) {
                crlfCount++;
                continue;
            }

            crlfCount = 0;
        } while (crlfCount != 4);
        PushLogger.forceDebug("read data:" + Anonymizer.anonymize(readStream.toString()));
    }

    /**
     * The receive time is stamped before parsing, so heartbeat tracking sees every command,
     * including one that then fails to parse. Exceptions are caught here, so a bad message is
     * logged and counted without ending readLoop.
     */
    private void processMessage(int cmdId, PacketBuffer recvBuffer) {
        try {
            lastReceiveTime = SystemClock.elapsedRealtime();
            HeartbeatManager.getInstance().onMessageReceived(cmdId, lastReceiveTime);
            StringBuffer buffer = logBuffer;
            buffer.setLength(0);
            buffer.append("after decrypt msg length is ").append(recvBuffer.getDataLength());
            PushLogger.forceDebug(buffer.toString());

            BaseMsg msg = CommandFactory.createCommand((byte) cmdId, recvBuffer);
            // createCommand gives null for a command id it does not handle; such a message is
            // recorded and dropped.
            if (msg == null) {
                PushLogger.error("cmd id not expected.");
                NetRecord.add(16, (byte) 3);
                return;
            }

            if (msg instanceof PushMessage) {
                ((PushMessage) msg).setReceivedTime(lastReceiveTime);
            }
            dispatchMessage(msg);
        } catch (InstantiationException e) {
            PushLogger.error("message instantiation exception, cmd id: " + cmdId);
        } catch (Exception e) {
            StatisticsReporter.reportEvent(17);
            PushLogger.error("handle message exception, cmd id: " + cmdId, e);
        }
    }

    /**
     * Timeouts are configured in seconds: a connect timeout of 30 becomes 30000 ms. Every failure
     * is logged and recorded, then surfaces as a single PushException of type 258.
     */
    private void connectSocket(String ip, int port, boolean useProxy) throws PushException {
        try {
            socket = new Socket();
            int conTimeOut = PushConfig.getInstance().getConnectTimeout() * 1000;
            InetSocketAddress socketAddr = getProxyAddress(useProxy);
            if (socketAddr != null) {
                connectViaProxy(ip, port, socketAddr, conTimeOut);
            } else {
                socketAddr = new InetSocketAddress(ip, port);
                PushLogger.info("create socket without proxy and ip=" + Anonymizer.anonymize(ip) + ",port=" + port);
                socket.connect(socketAddr, conTimeOut);
            }
            // Replaces the proxy reply timeout from connectViaProxy with the read timeout that
            // readLoop then runs under.
            socket.setSoTimeout(PushConfig.getInstance().getReadTimeout() * 1000);
            return;
        } catch (SocketTimeoutException e) {
            PushLogger.error("create socket timeout.");
            handleConnectTimeout();
        } catch (SocketException e) {
            reportError(50, e);
            PushLogger.error("call connectSync cause SocketException:", e);
        } catch (IOException e) {
            reportError(50, e);
            PushLogger.error("call connectSync cause IOException:", e);
        } catch (Exception e) {
            reportError(50, e);
            PushLogger.error("call connectSync cause Exception:", e);
        }
        // A separate record code is used when NetworkStateMonitor reports isDataDisabled.
        if (NetworkStateMonitor.getInstance().isDataDisabled()) {
            NetRecord.add(51, (byte) 4);
        } else {
            NetRecord.add(50, (byte) 4);
        }
        throw new PushException("create socket failed", 258);
    }

    public static PushSocketThread getInstance() {
        return instance;
    }

    /**
     * Only SSL mode 5 can succeed, by running the SecureChannel setup over the socket streams.
     * Mode 3 with no forced query pending clears TrsStore, requests a forced TRS query and still
     * fails; any other mode, or mode 3 with a query already forced, fails at once. All failures
     * are type 258.
     */
    private void initProtocol() throws PushException, IOException {
        int useSsl = PushConfig.getInstance().getSslMode();
        if (useSsl == 5) {
            PushLogger.forceInfoMessage("protocol init use ecc");
            if (!reader.init(socket.getInputStream(), socket.getOutputStream())) {
                NetRecord.add(52, (byte) 4);
                throw new PushException("init socket secure protocol failed", 258);
            }
        } else if (useSsl != 3 || AppContext.getInstance().hasForcedTrsQuery()) {
            throw new PushException("init protocol error, USE_SSL:" + useSsl, 258);
        } else {
            TrsStore.getInstance().clear();
            TrsStore.getInstance().setData("");
            PushLogger.forceInfoMessage("protocol use old mode, need force query trs.");
            AppContext.getInstance().forceQueryTrs();
            throw new PushException("protocol use old mode, need force query trs.", 258);
        }
    }

    private void handleConnectTimeout() {
        StatisticsReporter.reportEvent(107);
        NetRecord.add(107, (byte) 4);
    }

    /**
     * Never returns normally. A -1 command id, an interrupt or a lost connection ends the loop
     * with type 256. An IOException is recorded by call state and also thrown as 256, and any
     * other Throwable is logged and ends the same way.
     */
    private void readLoop() throws PushException {
        try {
            // Clearing newSocket lets read-error closes act on this socket from now on.
            newSocket = false;
            while (!isInterrupted() && isConnected()) {
                int cmdId = reader.readCmdId();
                if (cmdId == -1) {
                    break;
                }

                // Command 38 is read but not dispatched.
                if (cmdId != 38) {

                    // The dispatcher wake lock is held only while one message is processed;
                    // processMessage catches any Exception itself, so the release after it is
                    // reached in those cases.
                    WakeLocks.acquireDispatcherBriefly();
                    processMessage(cmdId, reader.getRecvBuffer());
                    WakeLocks.releaseDispatcher();
                }
            }
        } catch (IOException e) {
            if (PhoneStateMonitor.isCallActive()) {
                NetRecord.add(202, (byte) 0);
            } else {
                NetRecord.add(303, (byte) 3);
            }
            throw new PushException(e, 256);
        } catch (Throwable e) {
            PushLogger.error("Socket read exception", e);
        }
        throw new PushException("socket read error", 256);
    }

    /**
     * Called only at the end of a successful connectSync; pendingConnect hands the socket to run,
     * and newSocket shields it from read-error closes until reading starts.
     */
    private void onConnected() {
        pendingConnect = true;
        newSocket = true;
        netType = NetworkStateMonitor.getInstance().getNetType();
        AppContext.getInstance().setNetType(netType);
    }

    private void updateThreadName() {
        setName("SocketRead_" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    /**
     * A proxy address is returned only when the caller asks for one, config allows it,
     * http.proxyHost is non-empty, http.proxyPort parses (-1 counts as absent) and the network
     * type is not 1; otherwise null means a direct connect. The local netType hides the field of
     * the same name.
     */
    private InetSocketAddress getProxyAddress(boolean useProxy) {
        if (useProxy && PushConfig.getInstance().isProxyAllowed()) {
            int netType = NetworkStateMonitor.getInstance().getNetType();
            String proxyIp = System.getProperty("http.proxyHost");
            int proxyPort = IntUtils.parseInt(System.getProperty("http.proxyPort"), -1);
            boolean isValid = !TextUtils.isEmpty(proxyIp) && proxyPort != -1 && netType != 1;
            if (isValid) {
                return new InetSocketAddress(proxyIp, proxyPort);
            }
        }
        return null;
    }

    /**
     * Returns false only for a read-error close (256) that arrives before the read loop has
     * started on the new socket. Otherwise it returns true, even when the socket was already
     * closed or close threw.
     */
    synchronized boolean closeSocket(int reason) {
        if (reason == 256 && this.newSocket) {
            PushLogger.warn("read error trigger close socket but this is new socket, can't close");
            return false;
        } else {
            try {
                if ((this.socket != null) && ((!this.socket.isClosed()) && (this.socket.isConnected()))) {
                    // SO_LINGER with timeout 0 makes close abort the TCP connection with a reset
                    // instead of an orderly shutdown.
                    if (PushConfig.getInstance().isSoLingerZeroEnabled()) {
                        try {
                            PushLogger.forceInfoMessage("setSoLinger 0 when close socket");
                            this.socket.setSoLinger(true, 0);
                        } catch (SocketException e) {
                            PushLogger.forceError("setSoLinger failed", e);
                        }
                    }

                    // The state is reset before closing, so other threads see the connection as
                    // gone from this point.
                    ready = false;
                    lastReceiveTime = 0L;

                    netType = -1;

                    this.socket.close();
                    this.reader.close();

                    PushLogger.info("socket close, total duration: " + (System.currentTimeMillis() - this.connectStartTime) + ", reason: " + reason);
                    // Nulled under socketLock, so isConnected sees either this socket or null.
                    synchronized(this.socketLock) {
                        this.socket = null;
                    }
                } else {
                    PushLogger.info("socket already closed, reason: " + reason);
                }
            } catch (IOException e) {
                PushLogger.error("close socket error, reason: " + reason);

                synchronized(this.socketLock) {
                    this.socket = null;
                }
            }

            return true;
        }
    }

    /**
     * Returns true once the socket is connected and the protocol is set up. On failure it closes
     * with the PushException type, or -1 for any other exception, and tells the service manager.
     * Because it holds the instance lock, a concurrent closeSocket waits until it finishes.
     */
    synchronized boolean connectSync(String ip, int port, boolean useProxy) {
        int errorType = -1;

        try {
            PushLogger.info("start to create socket");
            connectStartTime = System.currentTimeMillis();
            connectSocket(ip, port, useProxy);
            // A socket that is missing, not connected or already closed at this point fails with
            // type 258.
            if (!isConnected()) {
                PushLogger.error("Socket connect failed");
                StatisticsReporter.reportEvent(54);
                throw new PushException("connect server failed", 258);
            } else {
                long connectUsedTime = System.currentTimeMillis() - this.connectStartTime;
                PushLogger.info("connect success cost " + connectUsedTime + " ms");
                AppContext.getInstance().setConnectTime(System.currentTimeMillis());
                initProtocol();
                StatisticsReporter.reportEvent(53, String.valueOf(connectUsedTime));

                onConnected();

                return true;
            }
        } catch (PushException e) {
            PushLogger.error("connect occurs PushException:" + e.getMessage());
            errorType = e.getType();
            reportError(86, e);
        } catch (Exception e) {
            PushLogger.error("call connectSync cause:", e);
            reportError(86, e);
        }

        closeSocket(errorType);
        ServiceManager.getInstance().onConnectionClosed(errorType);
        return false;
    }

    long getLastReceiveTime() {
        return this.lastReceiveTime;
    }

    /**
     * False before any connect, after closeSocket nulls the socket, and for a socket that is
     * closed or never connected.
     */
    public boolean isConnected() {
        synchronized (this.socketLock) {
            boolean isConnected = false;
            if (this.socket != null) {
                isConnected = (this.socket.isConnected() && (!this.socket.isClosed()));
            }


            return isConnected;
        }
    }

    Socket getSocket() {
        return this.socket;
    }

    SecureChannel getReader() {
        return this.reader;
    }

    boolean isReady() {
        return this.ready;
    }

    public int getNetType() {
        return this.netType;
    }

    /**
     * Sleeps 500 ms while nothing is pending; an interrupt during the sleep ends the thread.
     */
    public void run() {
        while (true) {
            if (!pendingConnect) {
                try {
                    sleep(500);
                    continue;
                } catch (InterruptedException e) {
                    PushLogger.error("socket thread was interrupted.");
                    return;
                }
            } else {
                // Cleared before reading, so the next successful connectSync can set it again.
                pendingConnect = false;

                int errorType = -1;
                try {
                    PushLogger.forceInfoMessage("socket connected, start to read data");
                    updateThreadName();
                    readLoop();
                } catch (PushException e) {
                    PushLogger.error("read socket occurs:", e);
                    errorType = e.getType();
                    reportError(86, e);
                }
                // Called after each read session with the type from readLoop's exception.
                onSocketClosed(errorType);
            }
        }
    }
}
