package unnamed;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The channel to the push server over PushSocketThread and its SecureChannel. Connecting blocks
 * on the network and the key exchange, so it runs on a thread of its own, one connect at a time;
 * reading then goes on in PushSocketThread.
 */
public class PushConnection {
    private static final String ACTION_RESPONSE_FAIL = "com.huawei.android.push.intent.RESPONSE_FAIL";

    private static final PushConnection INSTANCE = new PushConnection();

    private final ExecutorService connectThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PushConnect");
        thread.setDaemon(true);
        return thread;
    });

    // The server addresses; filled from PushConfig before each connect.
    private final PushMessageInfo connectInfo = new PushMessageInfo();

    // Guards SecureChannel's shared buffers: frames go out one at a time.
    private final Object sendLock = new Object();

    private volatile boolean connecting;

    private volatile boolean forceSkip;

    private PushConnection() {
    }

    public static PushConnection getInstance() {
        return INSTANCE;
    }

    public boolean isConnected() {
        return PushSocketThread.getInstance().isConnected();
    }

    /**
     * Connected, or a connect under way.
     */
    public boolean hasConnection() {
        return connecting || isConnected();
    }

    /**
     * Connected and registered: the server accepted the register message.
     */
    public boolean isConnectionNormal() {
        return isConnected() && PushSocketThread.getInstance().isReady();
    }

    public boolean hasReconnectTask() {
        return ReconnectController.getInstance().hasReconnectTask();
    }

    public PushMessageInfo getConnectInfo() {
        return connectInfo;
    }

    public Socket getSocket() {
        return PushSocketThread.getInstance().getSocket();
    }

    /**
     * elapsedRealtime of the last frame received, 0 when closed.
     */
    public long getLastMessageTime() {
        return PushSocketThread.getInstance().getLastReceiveTime();
    }

    /**
     * The force-connect skip control: set on a new token request (and after a call or a region
     * switch) so that the next connect goes ahead without waiting for a pending reconnect.
     */
    public void setForceSkip(boolean forceSkip) {
        PushLogger.forceInfoMessage("set force connect skip control: " + forceSkip);
        this.forceSkip = forceSkip;
    }

    public boolean isSkipControlSet() {
        return forceSkip;
    }

    /**
     * Encrypts and writes one command. False when there is no connection, its key exchange has not
     * been answered yet, or the write fails. An upstream message (0x42) arms RESPONSE_FAIL, which
     * every frame from the server cancels; it is armed before the write, as the answer may arrive
     * before the write returns.
     */
    public boolean send(BufferedCommand cmd) {
        if (!isConnected() || !PushSocketThread.getInstance().getReader().isInitialized()) {
            PushLogger.warn("push connection is not connected or not initialized, cmd 0x" + cmd.getCmdName() + " not sent");
            return false;
        }
        boolean expectsResponse = cmd instanceof UpLinkMsg && ((UpLinkMsg) cmd).getPayload() != null;
        if (expectsResponse) {
            armResponseTimeout((UpLinkMsg) cmd);
        }
        boolean sent;
        try {
            synchronized (sendLock) {
                sent = PushSocketThread.getInstance().getReader().sendUpLink(cmd);
            }
        } catch (IOException e) {
            PushLogger.error("send cmd 0x" + cmd.getCmdName() + " failed", e);
            sent = false;
        }
        PushLogger.info("cmd sent to server:0x" + cmd.getCmdName() + ", subCmdId:0x" + cmd.getSubCmdName() + ", result:" + sent);
        if (!sent && expectsResponse) {
            AlarmScheduler.cancelAlarm(PushService.getAppContext(), ACTION_RESPONSE_FAIL);
        }
        return sent;
    }

    private void armResponseTimeout(UpLinkMsg msg) {
        Intent intent = new Intent(ACTION_RESPONSE_FAIL);
        intent.putExtra("cmdId", msg.getCmdId());
        intent.putExtra("subCmdId", msg.getSubCmdId());
        intent.putExtra("upStreamMessage", msg.getPayload().toString());
        intent.putExtra("sendMode", msg.getSendMode());
        AlarmScheduler.setExactAlarm(PushService.getAppContext(), intent, PushConfig.getInstance().getReadTimeout() * 1000L);
    }

    /**
     * Starts a connect to the configured server unless connected or already connecting. The
     * address is the primary IPv4 entry of the server list, or the standby one when AppContext
     * says not to use the public server, as GetPushInfoHandler reports them. Without one the
     * configuration is queried first.
     */
    void connect() {
        synchronized (this) {
            if (hasConnection()) {
                PushLogger.info("push connection exists or is connecting, no new connect");
                return;
            }
            connecting = true;
        }
        connectThread.execute(() -> {
            try {
                if (!connectConfigured()) {
                    // No configuration held (none stored yet, or cleared for a forced query): this
                    // connect waits for the configuration server's answer and goes on with it.
                    Future<?> query = RegionQueryHelper.getInstance().queryTrsIfNeeded("");
                    if (query != null) {
                        query.get();
                    }
                    if (query == null || !connectConfigured()) {
                        PushLogger.forceWarnMessage("no push server address configured");
                    }
                }
            } catch (Exception e) {
                PushLogger.error("connect push server exception", e);
            } finally {
                connecting = false;
            }
        });
    }

    /**
     * Connects to the configured address; false, without connecting, when none is configured.
     */
    private boolean connectConfigured() {
        PushConfig config = PushConfig.getInstance();
        PushUtils.parseServerIps(config.getServerIps(), connectInfo, config.getServerIp(), config.getServerPort());
        boolean usePublicServer = AppContext.getInstance().isUsePublicServer();
        String ip = usePublicServer ? connectInfo.getAppId() : connectInfo.getTitle();
        int port = usePublicServer ? connectInfo.getVersion() : connectInfo.getExtraFlags();
        if (TextUtils.isEmpty(ip) || port <= 0) {
            return false;
        }
        PushSocketThread.getInstance().connectSync(ip, port, true);
        return true;
    }

    /**
     * Closes the socket on purpose with a reset code. ServiceManager is told first: the reader
     * thread reports its own read failure as soon as the socket closes, and by then ServiceManager
     * must know the close was meant.
     */
    public void disconnect(int reason) {
        PushLogger.forceInfoMessage("disconnect push connection, reason: " + reason);
        ServiceManager.getInstance().onConnectionClosed(reason);
        PushSocketThread.getInstance().closeSocket(reason);
    }
}
