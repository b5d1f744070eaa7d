/*
 * Runs one push connection on its own worker thread: start() hands this Runnable to a fresh
 * single-thread executor, and run() opens a native protocol handle, applies the loaded connection
 * settings, and sets up a heartbeat with at most two attempts. After that it reads pushes into a
 * reusable buffer and passes each payload to PushPacketHandler until the connection is stopped,
 * the handle becomes 0, or a read fails. The handle and the closing flag are static, so every
 * instance shares them. stop() and destroy() end the loops from other threads through the volatile
 * stopped flag. Log texts come from a string table built when the class loads.
 */
package cn.jiguang.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jiguang.core.CoreConfig;
import cn.jiguang.core.common.ExecutorUtils;
import cn.jiguang.core.common.ServiceManager;
import cn.jiguang.core.packet.handler.push.PushPacketHandler;
import cn.jiguang.report.cache.ReportCache;
import cn.jiguang.core.report.ReportQueue;
import cn.jiguang.report.cache.SdkReportManager;
import cn.jiguang.storage.DeviceInfo;
import cn.jiguang.storage.SharedCache;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;
import cn.jiguang.util.CoreUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class PushConnection implements Runnable {

    /**
     * 连接句柄
     */
    public static AtomicLong connectionHandle = new AtomicLong(0);
    /**
     * 正在关闭连接时为true
     */
    public static AtomicBoolean closing = new AtomicBoolean(false);

    /**
     * Created anew on each start() while running, and shut down by destroy(); it holds the only
     * thread that executes run().
     */
    private ExecutorService executor;
    private Context context;
    /**
     * Receives the delayed and obtained status messages; this class only posts to it and never
     * handles them itself.
     */
    private Handler handler;
    /**
     * Volatile so that a stop() from another thread ends the heartbeat and receive loops on the
     * worker thread.
     */
    private volatile boolean stopped = false;
    /**
     * True from construction until stop() or closeConnection() clears it; start() does nothing
     * once it is false, so an instance is not restarted.
     */
    private boolean running;

    public PushConnection(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.running = true;
    }

    /**
     * 开启心跳
     */
    private boolean connectWithRetries(int connectRetry) {
        // Each pass makes one heartbeat attempt; stop() ends the loop and the method returns
        // false.
        while (!stopped) {
            // Only the credential-reset path decrements the counter, so connectWithRetries(2)
            // allows at most two attempts: 2, then 1, then 0 returns here.
            if (connectRetry <= 0) {
                Logger.dd(strings[0], strings[10]);
                return false;
            }
            Logger.d(strings[0], strings[6] + connectRetry);

            // 权限检测
            boolean canReport = false;
            // There are three outcomes: a ready cache with a non-empty package token, a successful
            // ReportQueue check, or neither, which closes the connection.
            if (SharedCache.isReady(context)
                    && !TextUtils.isEmpty(SharedCache.getPackageToken(context))) {
                canReport = true;
            } else if (ReportQueue.checkReport(context,
                    connectionHandle.get())) {
                canReport = true;
                // A pending stop recorded by ReportQueue is consumed here and turned into message
                // 1031, posted 100 ms later.
                if (ReportQueue.hasPendingStop()) {
                    ReportQueue.clearPendingStop();
                    handler.sendEmptyMessageDelayed(1031, 100);
                }
            } else {
                // Message 1001 is posted only when DeviceInfo holds a valid config; either way the
                // handle is closed and the method returns false.
                if (!DeviceInfo.hasValidConfig()) {
                    Logger.v(strings[0], strings[12]);
                } else {
                    Logger.v(strings[0], strings[5]);
                    handler.sendEmptyMessageDelayed(1001, 100);
                }
                closeConnection();
                canReport = false;
            }

            if (canReport) {
                // 创建心跳
                int code = ReportQueue.createHeartbeat(context, connectionHandle.get());
                if (code < 0) {
                    return false;
                } else if (code > 0) {
                    // 心跳建立失败
                    long handle = connectionHandle.get();
                    Logger.v(strings[0], strings[11] + code);
                    // Failure is reported with the handle read before any retry, so listeners see
                    // the handle the attempt used.
                    ReportQueue.sendMessage(Message.obtain(handler,
                            7306), handle);
                    // Code 108 is the only retryable failure: credentials are reset and the loop
                    // tries again with one fewer retry.
                    if (code == 108) {
                        CoreUtils.resetCredential(context);
                        connectRetry--;
                        continue;
                    } else if (code == 102) {
                        DeviceInfo.resetToken();
                        handler.sendEmptyMessageDelayed(1003, 100);
                    }
                    return false;
                } else {
                    // 心跳建立成功
                    if (connectionHandle.get() != 0) {
                        long handle = connectionHandle.get();
                        Logger.vv(strings[0], strings[9] + handle);
                        ReportQueue.sendMessage(Message.obtain(handler,
                                7304), handle);
                        // Success also depends on the report manager accepting the connected
                        // report; if it refuses, the caller closes the connection.
                        if (SdkReportManager.getInstance().reportConnected(context)) {
                            return true;
                        }
                        Logger.dd(strings[0], strings[8]);
                        return false;
                    } else {
                        Logger.w(strings[0], strings[7]);
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 关闭连接
     */
    private void closeConnection() {
        // Safe to call when no handle is open; it then only logs.
        Logger.dd(strings[0], strings[4] + connectionHandle.get());
        // A zero handle means nothing is open, so neither Close nor the disconnect message runs.
        if (0 != connectionHandle.get()) {
            try {
                // The shared flag stays true while the native Close runs, so other code can tell
                // that a close is in progress.
                closing.set(true);
                // Close returns the value that becomes the new shared handle, so later checks for
                // 0 see what Close reported.
                connectionHandle
                        .set(Protocol.Close(connectionHandle.get()));
                Logger.dd(strings[0], strings[1] + connectionHandle.get());
                closing.set(false);
            } catch (Exception e) {
                Logger.d(strings[0], strings[3], e);
            }
            // Cleared even when Close throws, so start() will not relaunch this instance.
            running = false;
            if (SdkReportManager.getInstance().shouldNotifyDisconnect()) {
                // The message carries the handle as it stands after Close replaced it, not the
                // handle that was closed.
                ReportQueue.sendMessage(Message.obtain(handler,
                        7301),
                        connectionHandle.get());
            }
        } else {
            Logger.d(strings[0], strings[2]);
        }
    }

    /**
     * 设置连接关闭标志
     */
    public final void stop() {
        // Can be called from any thread; the flags are set first so the worker loops exit once the
        // native call lets RecvPush return.
        Logger.dd(strings[0], strings[13]
                + connectionHandle.get());
        stopped = true;
        running = false;
        if (connectionHandle.get() != 0) {
            // The native stop is called only while a handle is open.
            Protocol.Stop(connectionHandle.get());
        }
    }

    /**
     * 启动连接线程
     */
    public final void start() {
        // Synchronized with destroy() so that an executor cannot be created while another thread
        // is shutting one down.
        synchronized (this) {
            if (running) {
                executor = Executors.newSingleThreadExecutor();
                try {
                    executor.execute(this);
                } catch (RejectedExecutionException e) {
                    // If the executor refuses the task, the instance is stopped so it does not
                    // stay marked running with no thread.
                    Logger.ww(strings[0], strings[30] + e);
                    this.stop();
                }
            }
        }
    }

    public final void destroy() {
        synchronized (this) {
            // Stops first so the worker leaves its loops before its executor is shut down.
            stop();
            ExecutorUtils.prepare();
            ExecutorUtils.shutdown(executor);
        }
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        Logger.ii(strings[0], strings[25]
                + Thread.currentThread().getId());
        // Must run before the protocol calls below, on the worker thread.
        ServiceManager.getInstance().init(context);

        // 初始化协议
        try {
            // Replaces the shared handle with a new native connection; if the native library
            // cannot be linked, run() returns without a close because no handle was set.
            connectionHandle.set(Protocol.InitConn());
            Logger.d(strings[0], strings[22]
                    + connectionHandle.get());
        } catch (UnsatisfiedLinkError e) {
            Logger.ii(strings[0], strings[28], e);
            return;
        }

        // 加载连接信息
        ConnectionInfo connInfo = ReportQueue.loadInfo(context);

        // 设置连接信息
        if (connInfo != null) {
            // 获取所有host，即服务地址列表
            int size = connInfo.hosts.size();
            // Positions in the host list are fixed: index 1 feeds the long-connection address and
            // index 2 the report URL and token, while index 0 is not read here. With 2 hosts, for
            // example, the address is set and the report URL is skipped with a warning.
            if (size != 0) {
                // 设置header信息
                DeviceInfo.setHeaderInfo(connInfo.headerInfo);
                // 设置长连接地址
                if (size > 1) {
                    // A malformed entry at index 1 is logged and skipped, so the report URL and
                    // fallback steps still run.
                    try {
                        ServerEndpoint serverEndpoint = new ServerEndpoint(connInfo.hosts.get(1));
                        DeviceInfo.setServerAddress(serverEndpoint.address, serverEndpoint.token);
                    } catch (Exception e) {
                        Logger.dd(strings[18], strings[21], e);
                    }
                } else {
                    Logger.ww(strings[18], strings[23]);
                }
                // 设置上报地址
                if (size > 2) {
                    // The same host string sets both the report URL and the shared-cache token.
                    ReportCache.buildServerUrl(connInfo.hosts.get(2));
                    SharedCache.setToken(connInfo.hosts.get(2));
                } else {
                    Logger.ww(strings[18], strings[26]);
                }
                // fallback
                if (connInfo.fallback != null) {
                    // The fallback is applied only when the list is non-empty, because it sits
                    // inside the size check.
                    DeviceInfo.setFallback(connInfo.fallback);
                }
            }
        }

        // 检测是否需要建立连接
        if (!stopped) {
            // ReportQueue decides from this instance, the handle and the loaded info (which may be
            // null) whether to connect; every branch below ends in closeConnection().
            if (ReportQueue.shouldStart(this,
                    connectionHandle.get(), connInfo)) {
                // 开启心跳,如果失败则关闭连接
                // 最多尝试两次
                if (connectWithRetries(2)) {
                    // Allocated once and reused for every read; each payload is copied out before
                    // it is handed on.
                    byte[] bRevBuffer = new byte[8 * 1024];
                    // 连接循环中持续读取接收数据
                    while (!stopped) {
                        Logger.dd(strings[0], strings[16]);
                        // Blocks in native code; the timeout argument is 24*60*60 = 86400.
                        int len = Protocol.RecvPush(connectionHandle.get(),
                                bRevBuffer, 24 * 60 * 60);
                        Logger.dd(strings[0], strings[17] + len
                                + strings[15]
                                + connectionHandle.get() + strings[14]
                                + CoreConfig.debugInfo);
                        // 连接已断开则直接退出
                        if (0 == connectionHandle.get()) {
                            // A zero handle after the read means the connection was closed
                            // elsewhere, so run() returns without closing again.
                            Logger.ww(strings[0], strings[24]);
                            return;
                        }
                        // 处理接收数据
                        if (len > 0) {
                            // Only the first len bytes are valid; passing a copy keeps the next
                            // read from overwriting data the handler still holds.
                            byte[] bData = new byte[len];
                            System.arraycopy(bRevBuffer, 0, bData, 0, len);
                            PushPacketHandler.handle(context, bData);
                        } else if (-994 == len) {
                            // -994 is the only non-positive result that keeps the loop reading.
                            Logger.d(strings[0], strings[27]);
                        } else {
                            // Any other non-positive length, for example 0 or -1, ends the loop
                            // and leads to the close below.
                            Logger.dd(strings[0], strings[29] + len);
                            break;
                        }
                    }
                    // 断开连接
                    if (stopped) {
                        Logger.dd(strings[0], strings[20]
                                + connectionHandle.get());
                    }
                    // Runs both after a stop and after a failed read, so the shared handle is
                    // released in either case.
                    closeConnection();
                } else {
                    closeConnection();
                }
            } else {
                closeConnection();
            }
        } else {
            Logger.w(strings[0], strings[19]);
            closeConnection();
        }

    }

    /**
     * Filled once by the static initializer below; every log call in this class indexes into it,
     * from 0 to 30.
     */
    private static final String[] strings;

    static {
        // Holds 31 slots, written in order from index 0 to 30, one for each pass of the outer
        // loop.
        String[] decoded = new String[31];
        int index = 0;
        String encoded = "";
        // Starting at -1 sends the first pass to the default branch, which fills slot 0; each
        // later case fills the next slot and moves to the next step.
        int step = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int pending;
            // When there is more than one character, the first XOR pass is deferred until the
            // bounds check below has run once.
            if (length > 1) {
                pending = 0;
            } else {
                pending = 1;
            }
            // XORs one character per pass and re-checks the position against the length before
            // each further pass.
            xorLoop: while (true) {
                if (pending != 0) {
                    int at = pos;
                    while (true) {
                        char ch = chars[at];
                        int key;
                        // The key repeats every five characters, chosen by position: 1, 107, 55,
                        // 1, 97.
                        switch (pos % 5) {
                            case 0:
                                key = 1;
                                break;
                            case 1:
                                key = 107;
                                break;
                            case 2:
                                key = 55;
                                break;
                            case 3:
                                key = 1;
                                break;
                            default:
                                key = 97;
                                break;
                        }
                        // XOR with the same key restores the character, so the transform is its
                        // own inverse.
                        chars[at] = (char) (ch ^ key);
                        pos++;
                        if (length != 0) {
                            pending = 0;
                            continue xorLoop;
                        }
                        at = length;
                    }
                }
                if (length <= pos) {
                    break;
                }
                pending = 1;
            }
            // Interned so that equal entries share one String instance.
            String value = new String(chars).intern();
            // The step counts completed entries: case k stores slot k+1, sets the index for the
            // next slot and moves to step k+1.
            switch (step) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    decoded[index] = value;
                    index = 5;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    decoded[index] = value;
                    index = 6;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    decoded[index] = value;
                    index = 7;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    decoded[index] = value;
                    index = 8;
                    encoded = "";
                    step = 7;
                    continue;
                case 7:
                    decoded[index] = value;
                    index = 9;
                    encoded = "";
                    step = 8;
                    continue;
                case 8:
                    decoded[index] = value;
                    index = 10;
                    encoded = "";
                    step = 9;
                    continue;
                case 9:
                    decoded[index] = value;
                    index = 11;
                    encoded = "";
                    step = 10;
                    continue;
                case 10:
                    decoded[index] = value;
                    index = 12;
                    encoded = "";
                    step = 11;
                    continue;
                case 11:
                    decoded[index] = value;
                    index = 13;
                    encoded = "";
                    step = 12;
                    continue;
                case 12:
                    decoded[index] = value;
                    index = 14;
                    encoded = "";
                    step = 13;
                    continue;
                case 13:
                    decoded[index] = value;
                    index = 15;
                    encoded = "";
                    step = 14;
                    continue;
                case 14:
                    decoded[index] = value;
                    index = 16;
                    encoded = "";
                    step = 15;
                    continue;
                case 15:
                    decoded[index] = value;
                    index = 17;
                    encoded = "";
                    step = 16;
                    continue;
                case 16:
                    decoded[index] = value;
                    index = 18;
                    encoded = "";
                    step = 17;
                    continue;
                case 17:
                    decoded[index] = value;
                    index = 19;
                    encoded = "";
                    step = 18;
                    continue;
                case 18:
                    decoded[index] = value;
                    index = 20;
                    encoded = "";
                    step = 19;
                    continue;
                case 19:
                    decoded[index] = value;
                    index = 21;
                    encoded = "";
                    step = 20;
                    continue;
                case 20:
                    decoded[index] = value;
                    index = 22;
                    encoded = "";
                    step = 21;
                    continue;
                case 21:
                    decoded[index] = value;
                    index = 23;
                    encoded = "";
                    step = 22;
                    continue;
                case 22:
                    decoded[index] = value;
                    index = 24;
                    encoded = "";
                    step = 23;
                    continue;
                case 23:
                    decoded[index] = value;
                    index = 25;
                    encoded = "";
                    step = 24;
                    continue;
                case 24:
                    decoded[index] = value;
                    index = 26;
                    encoded = "";
                    step = 25;
                    continue;
                case 25:
                    decoded[index] = value;
                    index = 27;
                    encoded = "";
                    step = 26;
                    continue;
                case 26:
                    decoded[index] = value;
                    index = 28;
                    encoded = "";
                    step = 27;
                    continue;
                case 27:
                    decoded[index] = value;
                    index = 29;
                    encoded = "";
                    step = 28;
                    continue;
                case 28:
                    decoded[index] = value;
                    index = 30;
                    encoded = "";
                    step = 29;
                    continue;
                case 29:
                    // Step 29 stores the last slot, index 30, and publishes the finished array to
                    // the static field before the outer loop ends.
                    decoded[index] = value;
                    strings = decoded;
                    break;
                default:
                    // Reached only on the first pass, when step is -1; it stores slot 0 and starts
                    // the chain at step 0.
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }
}
