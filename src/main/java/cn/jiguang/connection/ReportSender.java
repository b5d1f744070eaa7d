/*
 * Runs one push connection for the process: it starts a PushConnection worker, reacts to login,
 * disconnect and heartbeat-reply callbacks, sends heartbeats, and schedules reconnects with
 * exponential backoff. Timing goes through delayed messages on a SenderHandler bound to a
 * background HandlerThread, or to the main looper as a fallback. Codes 1005, 1022 and 1011 are
 * posted and cancelled here. The static callbacks take the sender explicitly and share retryCount,
 * failCount and the static running flag. init must run before the instance methods, since it sets
 * context and handler.
 */
package cn.jiguang.connection;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.analytics.collect.ActiveReporter;
import cn.jiguang.api.JResponse;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.apps.CoreUtils;
import cn.jiguang.apps.StringUtils2;
import cn.jiguang.core.network.protocol.ResponseImpl;
import cn.jiguang.core.network.protocol.codec.PacketEncoder;
import cn.jiguang.report.cache.ConnectManager;
import cn.jiguang.core.report.PushStatus;
import cn.jiguang.core.report.ReportCache;
import cn.jiguang.report.cache.ReportManager;
import cn.jiguang.storage.DeviceInfo;
import cn.jiguang.storage.SharedCache;
import cn.jiguang.logging.Logger;
import cn.jiguang.service.Protocol;

import java.lang.ref.WeakReference;

public final class ReportSender
{
  /**
   * Log tags and messages filled by the static block; index 2 is the log tag used throughout.
   */
  static final String[] strings = new String[53];
  /**
   * Volatile so the double-checked locking in getInstance publishes a fully constructed instance.
   */
  private static volatile ReportSender instance;
  private static final Object lock;
  private int mode;
  /**
   * True between a successful login and a disconnect; together with a nonzero connection handle it
   * separates a logged-in session from one still pending.
   */
  static boolean running;
  WeakReference<Service> serviceRef;
  Context context;
  PushConnection worker;
  SenderHandler handler;
  /**
   * Consecutive reconnect attempts, used as the backoff exponent; reset by login and disconnect,
   * incremented in onDisconnected.
   */
  int retryCount = 0;
  /**
   * Heartbeat timeouts since the last reply; more than one counts as retried too often.
   */
  int failCount = 0;
  private int priority;
  private boolean initialized = false;
  private HandlerThread handlerThread;
  /**
   * Wall-clock time of the last accepted heartbeat reply, checked by sendHeartbeat.
   */
  long lastActiveTime;

  private ReportSender()
  {
  }

  public static ReportSender getInstance()
  {
    if (instance == null)
    {
      synchronized (lock)
      {
        if (instance == null)
        {
          instance = new ReportSender();
        }
      }
    }
    return instance;
  }

  /**
   * Resets both counters, broadcasts the UserType.a state, queues 1005 after 15 s and 1032 after 2
   * s, and reports connection event 1.
   */
  static void onLoginSuccess(ReportSender sender, long connection)
  {
    Logger.debug(strings[2], strings[13] + connection);
    running = true;
    sender.retryCount = 0;
    sender.failCount = 0;
    ConnectManager.broadcastState(sender.context.getApplicationContext(), UserType.a);
    sender.handler.sendEmptyMessageDelayed(1005, 15000L);
    SdkReportManager.getInstance().onLoggedIn();
    sender.handler.sendEmptyMessageDelayed(1032, 2000L);
    ActiveReporter.report(sender.context);
    ReportManager.getInstance();
    ReportManager.reportConnectionEvent(sender.context, connection, 1);
  }

  static void onLoginFailed(ReportSender sender, long connection, int code)
  {
    Logger.debug(strings[2], strings[8] + connection + strings[9] + code);
  }

  static void sendHeartbeat(ReportSender sender, boolean force)
  {
    // Unforced heartbeats within 18000 ms of the last reply are skipped; a reply at t=0 makes an
    // unforced call at t=10 s only log.
    if (force || System.currentTimeMillis() - sender.lastActiveTime >= 18000L)
    {
      Logger.debug(strings[2], strings[26]);
      // Clears any queued 1005 so it cannot repeat this send.
      sender.handler.removeMessages(1005);
      // Nothing is sent while the connection is closing or before login completes.
      if (PushConnection.closing.get() || !running)
      {
        Logger.verbose(strings[2], strings[25]);
        return;
      }
      Long uid = DeviceInfo.getUid();
      int sid = SharedCache.getSid();
      long rid = SharedCache.getNextRequestId(sender.context);
      short flag = PushStatus.getInstance().getHeartbeatFlag();
      Logger.info(strings[2], strings[23] + rid + strings[21] + flag);
      // Heartbeat packet: length placeholder, version 4, command 2, uid, sid, rid, flag
      OutputDataUtil util = new OutputDataUtil(20480);
      util.writeU16(0);
      util.writeU8(4);
      util.writeU8(2);
      util.writeU64(uid);
      util.writeU32(sid);
      util.writeU64(rid);
      util.writeU8(flag);
      // Writes the byte count so far into the two-byte placeholder at offset 0; the fields above
      // total 2+1+1+8+4+8+1 = 25 bytes.
      util.writeU16At(util.current(), 0);
      byte[] packet = PacketEncoder.encode(util.toByteArray(), 1);
      // If encoding fails, only an error is logged, but the reply deadline below is still armed.
      if (packet == null)
      {
        Logger.error(strings[2], strings[24]);
      }
      else
      {
        Protocol.SendData(PushConnection.connectionHandle.get(), packet, 3);
      }
      // Arms a 10 s reply deadline unless one is queued; onHeartbeatReply removes it when a reply
      // arrives for the current handle.
      if (!sender.handler.hasMessages(1022))
      {
        sender.handler.sendEmptyMessageDelayed(1022, 10000L);
      }
      return;
    }
    Logger.verbose(strings[2], strings[22]);
  }

  public static void setProperty(String key, Object property)
  {
    SdkReportManager.getInstance().setProperty(key, property);
  }

  public static void sendBytes(byte[] bytes, String id, int priority)
  {
    SdkReportManager.getInstance().sendBytes(bytes, id, priority);
  }

  static void stopService(ReportSender sender)
  {
    // The WeakReference may already be cleared, so both the reference and its target are checked
    // before stopSelf.
    if ((sender.serviceRef != null) && (sender.serviceRef.get() != null))
    {
      Logger.info(strings[2], strings[30]);
      sender.serviceRef.get().stopSelf();
    }
    CoreUtils.onStop(sender.context);
    ReportCache.getInstance();
    ReportCache.clear();
    sender.disconnect();
  }

  /**
   * Returns before reporting or reconnecting when no handle exists and the stopped flag is set.
   * Otherwise it destroys the worker and schedules a reconnect only when online. retryCount rises
   * after scheduling, so the first reconnect uses exponent 0, which is 3 s.
   */
  static void onDisconnected(ReportSender sender, long connection)
  {
    Logger.debug(strings[2], strings[19] + connection);
    running = false;
    SdkReportManager.getInstance().onLoggedOut();
    if (PushConnection.connectionHandle.get() == 0L && SharedCache.isStopped(sender.context))
    {
      Logger.info(strings[2], strings[20]);
      return;
    }
    ReportManager.getInstance();
    ReportManager.reportConnectionEvent(sender.context, connection, -1);
    sender.failCount = 0;
    ConnectManager.broadcastState(sender.context.getApplicationContext(), UserType.b);
    if (sender.worker != null)
    {
      sender.worker.destroy();
    }
    if (CoreUtils.isNetworkConnected(sender.context.getApplicationContext()))
    {
      sender.scheduleReconnect();
    }
    sender.retryCount++;
  }

  static void onHeartbeatReply(ReportSender sender, long connection)
  {
    Logger.debug(strings[2], strings[28] + connection);
    // Replies for a handle that is no longer current are ignored, so a stale connection cannot
    // reset the counters.
    if (connection != PushConnection.connectionHandle.get())
    {
      Logger.info(strings[2], strings[27]);
      return;
    }
    if (sender.handler.hasMessages(1022))
    {
      sender.handler.removeMessages(1022);
    }
    sender.lastActiveTime = System.currentTimeMillis();
    sender.failCount = 0;
    ReportManager.getInstance();
    ReportManager.reportConnectionEvent(sender.context, connection, 19);
  }

  /**
   * Example: while logged in, the first timeout gives failCount 1 and a heartbeat retry in 5 s.
   * The second gives 2, so the worker is closed and a reconnect scheduled. While a login is
   * pending, the retry waits 10 s instead.
   */
  static void onHeartbeatTimeout(ReportSender sender)
  {
    if (PushStatus.getInstance().isHeartbeatEnabled())
    {
      sender.failCount++;
      Logger.debug(strings[2], strings[17] + sender.failCount);
      Logger.trace(strings[2], strings[18]);
      if (!isPendingConnect())
      {
        if ((!running) || (sender.hasRetriedTooOften()))
        {
          if (sender.worker != null)
          {
            sender.worker.close();
          }
          sender.scheduleReconnect();
          return;
        }
        Logger.debug(strings[2], strings[14]);
        sender.handler.sendEmptyMessageDelayed(1005, 5000L);
        return;
      }
      Logger.debug(strings[2], strings[15]);
      sender.handler.sendEmptyMessageDelayed(1005, 10000L);
      return;
    }
    Logger.verbose(strings[2], strings[16]);
  }

  public static boolean isRunning()
  {
    return running;
  }

  public static long getSessionId()
  {
    return PushConnection.connectionHandle.get();
  }

  final boolean hasRetriedTooOften()
  {
    // True from the second consecutive failure, e.g. failCount 2.
    return this.failCount > 1;
  }

  static boolean isPendingConnect()
  {
    // A nonzero handle without running means a connection exists but login has not finished.
    return PushConnection.connectionHandle.get() != 0L && !running;
  }

  final void scheduleReconnect()
  {
    Logger.debug(strings[2], strings[40] + this.retryCount);

    // No reconnect is queued when offline or when ConnectManager.isReady() is true.
    if ((!CoreUtils.isNetworkConnected(this.context.getApplicationContext())) || (ConnectManager.isReady()))
    {
      Logger.debug(strings[2], strings[39]);
    }
    else
    {
      int networkType = CoreUtils.getNetworkType(this.context.getApplicationContext());

      // Exponential backoff from 3 s, capped at half the heartbeat interval
      int delay = (int) (3.0D * Math.pow(2.0D, this.retryCount) * 1000.0D);
      int heartbeatInterval = DeviceInfo.getHeartbeatInterval();
      // Example: retryCount 2 gives 3*4*1000 = 12000 ms; with a 20 s heartbeat interval the cap is
      // 10000, so 10000 is used. Large exponents saturate the int cast and are then capped.
      if (delay > heartbeatInterval * 1000 / 2)
      {
        delay = heartbeatInterval * 1000 / 2;
      }
      // From the fifth retry on, reconnects are queued only when the network type is 1; an already
      // queued 1011 also blocks another so attempts do not stack.
      if ((this.retryCount >= 5) && (networkType != 1))
      {
        Logger.info(strings[2], strings[42]);
      }
      else if (this.handler.hasMessages(1011))
      {
        Logger.info(strings[2], strings[41]);
      }
      else
      {
        Logger.debug(strings[2], strings[38] + delay);
        this.handler.sendEmptyMessageDelayed(1011, delay);
      }
    }
  }

  public final void setMode(int sdkMode)
  {
    this.mode = sdkMode;
  }

  public final void setService(Service service)
  {
    // A null service is ignored and any earlier reference is kept.
    if (service != null)
    {
      this.serviceRef = new WeakReference<>(service);
    }
  }

  public final void init(Context context)
  {
    // Later calls return at once, even with a different context; a null context leaves the sender
    // uninitialized so a later call can still succeed.
    if (this.initialized)
    {
      return;
    }
    if (context == null)
    {
      Logger.info(strings[2], strings[43]);
      return;
    }
    Logger.info(strings[2], strings[45]);
    this.context = context.getApplicationContext();
    if (!SharedCache.isStopped(context))
    {
      CoreUtils.onStart(this.context);
    }
    try
    {
      // Reuses the background thread while it is alive; a null looper or any exception falls back
      // to the main looper, so handler is non-null after init.
      if ((this.handlerThread == null) || (!this.handlerThread.isAlive()))
      {
        this.handlerThread = new HandlerThread(strings[44]);
        this.handlerThread.start();
      }
      if (this.handlerThread.getLooper() != null)
      {
        this.handler = new SenderHandler(this, this.handlerThread.getLooper());
      }
      else
      {
        this.handler = new SenderHandler(this, Looper.getMainLooper());
      }
    }
    catch (Exception e)
    {
      this.handler = new SenderHandler(this, Looper.getMainLooper());
    }
    // Both receive or follow the handler, so they must come after it is created.
    ReportCache.getInstance().init(this.context);
    SdkReportManager.getInstance().init(this.context, this.handler);

    this.initialized = true;
  }

  public final void handleBroadcast(Bundle bundle)
  {
    // The wake lock is held only around the work below and released on every non-stopped path.
    if (!SharedCache.isStopped(this.context))
    {
      CoreUtils.acquireWakeLock(this.context);
      String action = bundle.getString(strings[36]);
      if (!StringUtils2.isEmpty(action))
      {
        // Only an action equal to UserType.a's name triggers a connect: a fresh one with no
        // handle, otherwise message 1006. Other actions only log.
        if (!action.equals(UserType.a.name()))
        {
          if (!action.equals(UserType.b.name()))
            Logger.info(strings[2], strings[33]);
          else
            Logger.info(strings[2], strings[37]);
        }
        else
        {
          Logger.info(strings[2], strings[34]);
          if (PushConnection.connectionHandle.get() == 0L)
            requestConnect();
          else
            this.handler.sendEmptyMessage(1006);
        }
      }
      else
      {
        Logger.info(strings[2], strings[35]);
      }
      CoreUtils.releaseWakeLock();
    }
    else
    {
      Logger.warn(strings[2], strings[0]);
    }
  }

  public final void handleResponse(JResponse response, long handle)
  {
    // The cast assumes every response passed in is a ResponseImpl.
    int code = ((ResponseImpl)response).getCode();
    switch (code)
    {
    case 2:
      Logger.info(strings[2], strings[52]);
      // Code 2 forwards message 7303 with this handle to ConnectManager.
      ConnectManager.sendMessage(Message.obtain(this.handler, 7303), handle);
      break;
    case 10:
      Logger.info(strings[2], strings[51]);
      // Code 10 sets the response's request id to -1.
      response.getHead().setRequestId(Long.valueOf(-1L));
      break;
    default:
      Logger.warn(strings[2], strings[50] + code);
    }
  }

  public final void reportAction(String sessionId, Bundle reportInfo)
  {
    Logger.info(strings[2], strings[47]);

    ReportManager.getInstance();
    // The action is always handed to ReportManager first, whatever the stopped state.
    ReportManager.handleAction(this.context, sessionId, PushConnection.connectionHandle.get(), reportInfo, this.handler);

    // Leaving the stopped state marks the connection active and starts a worker only if no handle
    // exists.
    if (SharedCache.isStopped(this.context))
    {
      ConnectionState.setActive(this.context, true);
      SharedCache.setStopped(this.context, false);
      if (PushConnection.connectionHandle.get() == 0L)
      {
        startWorker();
      }
      else
      {
        Logger.info(strings[2], strings[46]);
      }
    }
    else
    {
      Logger.debug(strings[2], strings[48]);
    }
  }

  public final void reportActionWithSource(String sessionId, Bundle reportInfo, String source)
  {
    Logger.info(strings[2], strings[31] + source);
    ReportManager.getInstance();
    ReportManager.handleAction(this.context, sessionId, PushConnection.connectionHandle.get(), reportInfo, this.handler);

    // Stopping applies only while running and only if PushStatus.isStopAllowed(); it sets the
    // stopped flag, stops the service and disconnects.
    if (SharedCache.isStopped(this.context))
    {
      Logger.debug(strings[2], strings[32]);
      return;
    }
    PushStatus.getInstance();
    if (PushStatus.isStopAllowed())
    {
      ConnectionState.setActive(this.context, false);
      SharedCache.setStopped(this.context, true);
      if ((this.serviceRef != null) && (this.serviceRef.get() != null))
      {
        Logger.info(strings[2], strings[30]);
        this.serviceRef.get().stopSelf();
      }

      disconnect();
    }
    else
    {
      Logger.info(strings[2], strings[29]);
    }
  }

  public final Handler getHandler()
  {
    return this.handler;
  }

  public final void setPriority(int pushPriority)
  {
    this.priority = pushPriority;
  }

  public final void handleWakeRequest(Bundle bundle)
  {
    if (!SharedCache.isStopped(this.context))
    {
      CoreUtils.acquireWakeLock(this.context);
      if (PushConnection.connectionHandle.get() == 0L)
      {
        requestConnect();
      }
      else
      {
        int delayMillis = bundle.getInt(strings[1], 0);
        // An empty string under strings[3] sends 1005 at once. A nonzero delay replaces queued
        // 1005 and 1004 with a delayed 1004, e.g. 3000 gives 1004 after 3 s. A zero delay sends
        // 1005 only if no 1004 is queued.
        if (StringUtils2.isEmpty(bundle.getString(strings[3])))
        {
          this.handler.sendEmptyMessage(1005);
        }
        else if (delayMillis != 0)
        {
          this.handler.removeMessages(1005);
          this.handler.removeMessages(1004);
          this.handler.sendEmptyMessageDelayed(1004, delayMillis);
        }
        else
        {
          this.handler.removeMessages(1005);
          if (!this.handler.hasMessages(1004))
            this.handler.sendEmptyMessage(1005);
        }
      }
      CoreUtils.releaseWakeLock();
    }
    else
    {
      Logger.debug(strings[2], strings[0]);
    }
  }

  /**
   * Resetting both counters makes the next backoff start again at 3 s; the worker is destroyed but
   * kept, and startWorker replaces it later.
   */
  public final void disconnect()
  {
    Logger.info(strings[2], strings[49]);
    running = false;
    this.retryCount = 0;
    this.failCount = 0;
    ConnectManager.broadcastState(this.context, UserType.b);
    if (this.worker != null)
      this.worker.destroy();
  }

  public final void requestConnect()
  {
    Logger.trace(strings[2], strings[12]);

    // Skips when a login is pending or the session is healthy (running with failCount at most 1);
    // otherwise queued reconnects and heartbeats are cancelled before starting.
    if (!isPendingConnect())
    {
      if ((running) && (!hasRetriedTooOften()))
      {
        Logger.debug(strings[2], strings[10]);
      }
      else
      {
        this.handler.removeMessages(1011);
        this.handler.removeMessages(1005);
        startWorker();
      }
    }
    else
    {
      Logger.debug(strings[2], strings[11]);
    }
  }

  public final void startWorker()
  {
    // Locks the instance so concurrent callers cannot start two workers.
    synchronized (this)
    {
      Logger.debug(strings[2], strings[4] + android.os.Process.myPid());

      if (!CoreUtils.isNetworkConnected(this.context.getApplicationContext()))
      {
        Logger.notice(strings[2], strings[6]);
      }
      else if (SharedCache.isStopped(this.context))
      {
        Logger.debug(strings[2], strings[0]);
      }
      else if (this.mode == 102)
      {
        // Mode 102 refuses to start a worker.
        Logger.error(strings[2], strings[5]);
      }
      else
      {
        if (this.worker != null)
        {
          Logger.debug(strings[2], strings[7] + this.worker.isRunning());
          // A running worker is kept; a stopped one is destroyed and replaced with a new one on
          // the same handler.
          if (this.worker.isRunning())
            return;
        }
        if (this.worker != null)
        {
          this.worker.destroy();
          this.worker = null;
        }

        this.worker = new PushConnection(this.context.getApplicationContext(), this.handler);
        this.worker.start();
      }
    }
  }

  static
  {
    // The 53 entries match the size of strings, so every index used in logging is set.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", ""
    };
    // Each entry is XOR-obfuscated with a repeating five-value key
    for (int i = 0; i < encoded.length; i++)
    {
      char[] chars = encoded[i].toCharArray();
      for (int keyIndex = 0; keyIndex < chars.length; keyIndex++)
      {
        int key;
        // The key value depends on position modulo 5, e.g. position 7 uses the value for case 2,
        // 31.
        switch (keyIndex % 5)
        {
        case 0:
          key = 119;
          break;
        case 1:
          key = 20;
          break;
        case 2:
          key = 31;
          break;
        case 3:
          key = 105;
          break;
        default:
          key = 126;
        }
        chars[keyIndex] = (char)(chars[keyIndex] ^ key);
      }
      strings[i] = new String(chars).intern();
    }
    running = false;
    // Created during class initialization, before getInstance can synchronize on it.
    lock = new Object();
  }
}
