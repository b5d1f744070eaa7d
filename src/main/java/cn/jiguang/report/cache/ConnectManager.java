/*
 * Sets up the SDK's native push connection and registers the device with the server.
 * discoverServer asks a short list of hosts over UDP for a ServerInfo, or else parses the cached
 * one. connectWithInfo feeds that ServerInfo into connectTo and falls back through its host list,
 * connectAny's looked-up addresses and the stored server, saving whichever host and port
 * connected. registerDevice and reportDeviceInfo then build binary packets with OutputDataUtil,
 * send them over the same native handle and store what the replies carry in SharedCache and
 * DeviceInfo. handleErrorCode turns server codes into app messages and, for some codes, clears
 * device state.
 */
package cn.jiguang.report.cache;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.SdkType;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.api.utils.ProtocolUtil;
import cn.jiguang.apps.AppUtil;
import cn.jiguang.apps.CoreUtils;
import cn.jiguang.apps.ErrorCodes;
import cn.jiguang.apps.StringUtils2;
import cn.jiguang.log.Logger;
import cn.jiguang.report.CoreConfig;
import cn.jiguang.connection.PushConnection;
import cn.jiguang.connection.ReportSender;
import cn.jiguang.connection.ServerInfo;
import cn.jiguang.connection.UserType;
import cn.jiguang.report.net.AddressLookup;
import cn.jiguang.report.net.NetAddress;
import cn.jiguang.report.protocol.packet.LogResponse;
import cn.jiguang.report.protocol.packet.RegisterResponse;
import cn.jiguang.report.protocol.packet.codec.PacketDecoder;
import cn.jiguang.report.protocol.packet.codec.PacketEncoder;
import cn.jiguang.storage.DeviceInfo;
import cn.jiguang.storage.SharedCache;
import cn.jiguang.task.ConnectStatsReporter;
import cn.jiguang.task.IdentityInfo;
import cn.jiguang.task.crypto.AesCrypto;
import cn.jiguang.service.Protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; discoverServer and connectWithInfo are both synchronized on the class, so a
 * discovery and a connection attempt never run at the same time.
 */
public final class ConnectManager {
    /**
     * Text table read by index throughout; entry 1 is the tag passed to every Logger call in the
     * class, and the other entries supply log text, message and bundle keys, and the system
     * service name used in buildRegisterPacket.
     */
    private static final String[] strings;
    /**
     * Discovery hosts in insertion order, so discoverServer tries them in the order they were
     * added; the static block puts false for each, which routes every one through the timed
     * resolveHost rather than a direct lookup.
     */
    private static final LinkedHashMap<String, Boolean> hosts;

    static {
        // Every table entry is XOR-decoded with a repeating five-value key; the loop body runs at least once
        String[] decoded = new String[89];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = "".toCharArray();
            int position = 0;
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 93;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 73;
                        break;
                    default:
                        key = 5;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        hosts = new LinkedHashMap<>();
        for (int index = 0; index < 3; index++) {
            char[] chars = "".toCharArray();
            int position = 0;
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 93;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 73;
                        break;
                    default:
                        key = 5;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            hosts.put(new String(chars).intern(), false);
        }
    }

    /**
     * Tries each looked-up address in turn and, if none connects, the server stored in DeviceInfo;
     * on success it saves the host and port and returns 0, otherwise it returns the last nonzero
     * connectTo result or -1.
     */
    private static int connectAny(PushConnection pushConnection, long handle) {
        int port = 0;
        String host = null;
        int result = -1;
        try {
            // An exception anywhere in this block is logged and leaves result as it was, so the
            // stored-server fallback below still runs.
            List<NetAddress> addresses = AddressLookup.lookup(strings[49]);
            if (addresses.size() <= 0) {
                InetAddress address;
                // When lookup returns nothing and the fallback host cannot be resolved in time, or
                // resolves to a blank address, -1 is returned at once, skipping the stored-server
                // fallback below.
                if ((address = ConnectManager.resolveHost(strings[44])) == null) {
                    return -1;
                }
                if (TextUtils.isEmpty(host = address.getHostAddress())) {
                    return -1;
                }
                // fallback ports, tried in order
                int[] ports = {7000, 7002, 7003, 7004, 7005, 7006, 7007, 7008, 7009};
                // Stops at the first port that returns 0; if all nine fail, result keeps the last
                // port's code, that of 7009.
                for (int index = 0; index < ports.length; index++) {
                    port = ports[index];
                    Logger.debug(strings[1], strings[47] + host + strings[45] + port);
                    if ((result = ConnectManager.connectTo(pushConnection, handle, host, port)) == 0) {
                        break;
                    }
                }
            } else {
                for (NetAddress netAddress : addresses) {
                    if (TextUtils.isEmpty(netAddress.getHost().toString())) {
                        continue;
                    }
                    // A resolution failure for one entry only skips that entry, so one bad host
                    // does not end the loop.
                    InetAddress address = null;
                    try {
                        address = ConnectManager.resolveHost(netAddress.getHost().toString());
                    } catch (Exception exception) {}
                    if (address == null) {
                        continue;
                    }
                    host = address.getHostAddress();
                    port = netAddress.getPort();
                    Logger.debug(strings[1], strings[48] + host + strings[45] + port);
                    // Blank resolved addresses and port 0 are skipped without calling connectTo;
                    // result is assigned only when a connection is attempted, so it may still hold
                    // an earlier entry's failure.
                    if (StringUtils2.isEmpty(host) || port == 0 || (result = ConnectManager.connectTo(pushConnection, handle, host, port)) != 0) {
                        continue;
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            Logger.verbose(strings[1], strings[50]);
        }
        // Last resort: the server saved by an earlier successful connect.
        if (result != 0) {
            host = DeviceInfo.getHost();
            port = DeviceInfo.getPort();
            Logger.debug(strings[1], strings[46] + host + strings[45] + port);
            if (StringUtils2.isEmpty(host) || port == 0) {
                Logger.debug(strings[1], strings[51]);
                return -1;
            }
            result = ConnectManager.connectTo(pushConnection, handle, host, port);
        }
        if (result != 0) {
            return result;
        }
        // Reached only with result 0, so the stored server names the host and port that just
        // connected.
        DeviceInfo.saveServer(host, port);
        Logger.infoAlways(strings[1], strings[52] + host + strings[45] + port);
        return result;
    }

    /**
     * Returns -991 without touching the native layer when the connection is stopped, otherwise
     * Protocol.InitPush's result, where 0 means connected; callers compare only against 0, so -991
     * counts as an ordinary failure.
     */
    private static int connectTo(PushConnection pushConnection, long handle, String host, int port) {
        if (!pushConnection.isStopped()) {
            int result;
            if ((result = Protocol.InitPush(handle, host, port)) != 0) {
                // Rechecks the stopped state after the native call, so a failure that follows a
                // stop during InitPush is logged at trace level rather than debug.
                if (!pushConnection.isStopped()) {
                    Logger.debug(strings[1], strings[74] + result);
                } else {
                    Logger.trace(strings[1], strings[74] + result);
                }
            }
            return result;
        }
        Logger.warn(strings[1], strings[75]);
        return -991;
    }

    /**
     * Runs UDP discovery only when DeviceInfo allows this package or reports the stored host as
     * expired; otherwise it returns the parsed cached info, which may be null. The UDP branch
     * returns the first reply that parses into a valid ServerInfo, or null.
     */
    public static synchronized ServerInfo discoverServer(Context context) {
        if (DeviceInfo.isPackageAllowed(AppUtil.getPackageName(context)) || DeviceInfo.isHostExpired()) {
            String host = "";
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // Built once and sent unchanged to every host.
                byte[] request = ConnectManager.buildRegisterPacket(context, SharedCache.getAccountName(context), SharedCache.getUid(context));
                Iterator<Map.Entry<String, Boolean>> iterator = hosts.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Boolean> entry = iterator.next();
                    host = entry.getKey();
                    Logger.debug(strings[1], strings[70] + host + strings[65]);
                    Boolean value = entry.getValue();
                    InetAddress address;
                    // A null or false flag uses resolveHost, which gives up after three seconds;
                    // true uses a plain blocking lookup.
                    if (value == null || !value) {
                        address = ConnectManager.resolveHost(host);
                    } else {
                        address = InetAddress.getByName(host);
                    }
                    if (address != null) {
                        // Sends the full 128-byte request to port 19000 of the resolved address.
                        DatagramPacket packet = new DatagramPacket(request, 128, address, 19000);
                        String reply;
                        try {
                            // A reply that does not arrive within six seconds throws
                            // SocketTimeoutException, an IOException, so the loop moves on to the
                            // next host.
                            socket.setSoTimeout(6000);
                            socket.send(packet);
                            byte[] buffer = new byte[1024];
                            DatagramPacket replyPacket = new DatagramPacket(buffer, 1024);
                            Logger.debug(strings[1], strings[69]);
                            socket.receive(replyPacket);
                            // Copies only the bytes received, so the unused tail of the 1024-byte
                            // buffer stays out of the reply string, which is decoded in the
                            // platform default charset.
                            byte[] data = new byte[replyPacket.getLength()];
                            System.arraycopy(replyPacket.getData(), 0, data, 0, data.length);
                            reply = new String(data);
                            Logger.info(strings[1], strings[72] + reply);
                        } catch (IOException exception) {
                            Logger.debug(strings[1], strings[64] + host, exception);
                            continue;
                        }
                        ServerInfo serverInfo;
                        if ((serverInfo = ConnectManager.parseServerInfo(reply)) == null) {
                            Logger.warnAlways(strings[1], strings[64] + host);
                            continue;
                        }
                        Logger.infoAlways(strings[1], strings[68] + host);
                        // Records the successful discovery before returning; this is the only
                        // non-null return of the UDP branch.
                        DeviceInfo.markDiscovered();
                        return serverInfo;
                    }
                    Logger.debug(strings[1], strings[73] + host, new Exception(strings[71] + host));
                }
            } catch (AssertionError error) {
                Logger.debug(strings[1], strings[73] + host, error);
            } catch (Throwable throwable) {
                Logger.debug(strings[1], strings[73] + host, throwable);
            } finally {
                // Closes the socket on every exit path, including the successful return.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (AssertionError error) {
                        Logger.error(strings[1], strings[67] + error.toString());
                    }
                }
            }
            return null;
        }
        Logger.info(strings[1], strings[66]);
        return ConnectManager.parseServerInfo(DeviceInfo.getCachedInfo());
    }

    /**
     * Hosts and ports are both read from the same text; a result that reports itself invalid, or
     * any exception while parsing, gives null.
     */
    private static ServerInfo parseServerInfo(String info) {
        try {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.parseHosts(info);
            serverInfo.parsePorts(info);
            if (!serverInfo.isInvalid()) {
                return serverInfo;
            }
        } catch (Exception exception) {
            Logger.debug(strings[1], strings[76], exception);
        }
        return null;
    }

    /**
     * Codes 1005, 1006 and 1009 send a message and clear state through logout; 1008 and 10001 only
     * send a message; 1007 and any other code are only logged. logError controls just the two logs
     * at the top, not the handling. For example, code 1009 sends the account-name message and then
     * clears DeviceInfo state.
     */
    public static void handleErrorCode(Context context, int code, boolean logError) {
        if (logError) {
            Logger.errorAlways(strings[1], strings[78] + code);
            String message;
            if (!TextUtils.isEmpty(message = ErrorCodes.getMessage(code))) {
                Logger.warnAlways(strings[1], strings[81] + message);
            }
        }
        // Read before branching, although only codes 1005, 1008 and 1009 use it.
        String accountName = SharedCache.getAccountName(context);
        if (1006 != code) {
            if (1007 != code) {
                if (1005 != code) {
                    if (1009 != code) {
                        if (1008 != code) {
                            if (10001 != code) {
                                Logger.info(strings[1], strings[80] + code);
                                return;
                            }
                            CoreUtils.sendMessage(context, strings[85], -1);
                            return;
                        }
                        CoreUtils.sendMessage(context, strings[84] + accountName + strings[79], -1);
                        return;
                    }
                    CoreUtils.sendMessage(context, strings[84] + accountName + strings[86], -1);
                    ConnectManager.logout();
                    return;
                }
                CoreUtils.sendMessage(context, strings[77] + CoreConfig.sdkTag + strings[87] + accountName + strings[82], -1);
                ConnectManager.logout();
                return;
            }
            Logger.info(strings[1], strings[88]);
            return;
        }
        CoreUtils.sendMessage(context, strings[77] + CoreConfig.sdkTag + strings[83], -1);
        ConnectManager.logout();
    }

    /**
     * Acts only when the mode differs from the stored one: it stores the mode and broadcasts a
     * bundle whose flag says whether the new mode's enum name equals table entry 20. Passing the
     * current mode again is only traced.
     */
    public static void setUserType(Context context, UserType userType) {
        Logger.debug(strings[1], strings[18]);
        if (userType != SharedCache.getMode(context)) {
            SharedCache.setMode(context, userType);
            Bundle bundle = new Bundle();
            boolean matches = userType.name().equals(strings[20]);
            bundle.putBoolean(strings[21], matches);
            CoreUtils.sendMessage(context, strings[19], bundle);
            return;
        }
        Logger.trace(strings[1], strings[17] + userType);
    }

    /**
     * Replaces any data the message already carried with a bundle holding only the handle, then
     * dispatches it to its target Handler, which must be set.
     */
    public static void sendMessage(Message message, long handle) {
        Bundle bundle = new Bundle();
        bundle.putLong(strings[43], handle);
        message.setData(bundle);
        message.sendToTarget();
    }

    public static boolean isReady() {
        return DeviceInfo.isConnectAllowed();
    }

    /**
     * Registration handshake over the connected handle: sends the identity fields, waits for one
     * reply and succeeds only on command 0 with code 0. On success the account details go to
     * SharedCache and the alias is broadcast; any other code goes to handleErrorCode with logging
     * on.
     */
    public static boolean registerDevice(Context context, long handle) {
        byte[] responseBuffer = new byte[128];
        String imei = IdentityInfo.getInstance().getImei();
        String androidId = IdentityInfo.getInstance().getAndroidId();
        String imsi = IdentityInfo.getInstance().getImsi();
        String mac = IdentityInfo.getInstance().getMac();
        short sdkFlags = SdkReportManager.getInstance().getSdkFlags();
        Logger.verbose(strings[1], strings[16] + imei + strings[9] + androidId + strings[15] + imsi + strings[7] + mac + strings[5] + sdkFlags);
        long sessionKey = DeviceInfo.getSessionKey();
        // The random index is set on AesCrypto before encoding and is also written into the header
        // below.
        int keyIndex = Math.abs(new Random().nextInt());
        AesCrypto.setKeyIndex(keyIndex);
        // Header: a U16 length placeholder, the bytes 13 and 0, the session key, the key index and
        // a U64 zero; the identity fields follow as length-prefixed byte arrays.
        OutputDataUtil outputDataUtil = new OutputDataUtil(20480);
        outputDataUtil.writeU16(0);
        outputDataUtil.writeU8(13);
        outputDataUtil.writeU8(0);
        outputDataUtil.writeU64(sessionKey);
        outputDataUtil.writeU32(keyIndex);
        outputDataUtil.writeU64(0L);
        outputDataUtil.writeByteArrayincludeLength(imei.getBytes());
        outputDataUtil.writeByteArrayincludeLength(androidId.getBytes());
        outputDataUtil.writeByteArrayincludeLength(imsi.getBytes());
        outputDataUtil.writeU8(0);
        outputDataUtil.writeByteArrayincludeLength(mac.getBytes());
        SdkReportManager.getInstance().getAllFlags();
        outputDataUtil.writeU8(sdkFlags);
        // Writes current() into the placeholder at offset 0 only after every field is written, so
        // the value reflects the finished body.
        outputDataUtil.writeU16At(outputDataUtil.current(), 0);
        byte[] packet = PacketEncoder.encode(outputDataUtil.toByteArray(), 0);
        if (packet == null) {
            return false;
        }
        // Only -991 from SendData aborts here; any other return still goes on to wait for a reply.
        if (Protocol.SendData(handle, packet, 0) == -991) {
            return false;
        }
        // The reply is read into the fixed 128-byte buffer; a zero or negative count is a failure
        // and is logged with the count.
        int received = Protocol.RecvPush(handle, responseBuffer, 30);
        if (received <= 0) {
            Logger.errorAlways(strings[1], strings[3] + received);
            return false;
        }
        JResponse response;
        if ((response = PacketDecoder.decode(responseBuffer)) == null) {
            Logger.error(strings[1], strings[12]);
            return false;
        }
        Logger.verbose(strings[1], response.toString());
        // The cast below relies on a command-0 reply decoding to a RegisterResponse.
        if (0 != response.getCommand()) {
            Logger.error(strings[1], strings[6]);
            return false;
        }
        RegisterResponse registerResponse = (RegisterResponse) response;
        int code = registerResponse.code;
        // The code is stored in DeviceInfo and ReportSender whether or not registration succeeded.
        DeviceInfo.saveRegisterCode(context, code);
        ReportSender.getInstance().setRegisterCode(code);
        if (code == 0) {
            long juid = registerResponse.getJuid();
            String session = registerResponse.getSession();
            String alias = registerResponse.getAlias();
            String serial = registerResponse.getSerial();
            Logger.infoAlways(strings[1], strings[4] + juid + strings[11] + alias + strings[14] + serial);
            Logger.trace(strings[1], strings[10] + session);
            // An empty alias or a zero juid is logged as an error, but the values are still saved
            // and registration still returns true.
            if (StringUtils2.isEmpty(alias) || 0L == juid) {
                Logger.errorAlways(strings[1], strings[13]);
            }
            CoreUtils.saveSerial(context, serial);
            SharedCache.setAccountDetails(context, juid, session, alias, serial);
            CoreUtils.sendMessage(context, strings[8], strings[2], alias);
            return true;
        }
        ConnectManager.handleErrorCode(context, code, true);
        return false;
    }

    /**
     * With serverInfo, tries its primary host and port, then each listed host with the port at the
     * same index, then connectAny. Without it, tries DeviceInfo's cached host and port, then
     * connectAny. Returns true once any attempt yields 0.
     */
    public static synchronized boolean connectWithInfo(PushConnection pushConnection, long handle, ServerInfo serverInfo) {
        if (serverInfo != null) {
            String host = serverInfo.getHost();
            int port = serverInfo.getPort();
            Logger.debug(strings[1], strings[59] + host + strings[45] + port);
            int result;
            // A null host or port 0 skips the primary attempt but still falls through to the host
            // list.
            if (host == null || port == 0) {
                result = -1;
                Logger.warnAlways(strings[1], strings[55]);
            } else {
                result = ConnectManager.connectTo(pushConnection, handle, host, port);
            }
            if (result != 0) {
                List<String> hostList = serverInfo.getHosts();
                // index advances only after a failed attempt, which keeps hosts and ports in step:
                // with hosts a, b and ports p0, p1, a failure on a tries b on p1.
                int index = 0;
                for (String candidate : hostList) {
                    host = candidate;
                    port = (Integer) serverInfo.getPorts().get(index);
                    Logger.debug(strings[1], strings[54] + host + strings[45] + port + strings[57] + index);
                    if ((result = ConnectManager.connectTo(pushConnection, handle, host, port)) == 0) {
                        break;
                    }
                    index++;
                }
            }
            if (result != 0) {
                // connectAny saves the server itself on success, so this branch returns without
                // saving again.
                if (ConnectManager.connectAny(pushConnection, handle) != 0) {
                    Logger.warnAlways(strings[1], strings[56]);
                    return false;
                }
                return true;
            }
            // Only a primary or list attempt that connected reaches here, so host and port hold
            // the pair that succeeded.
            DeviceInfo.saveServer(host, port);
            Logger.infoAlways(strings[1], strings[52] + host + strings[45] + port);
            return true;
        }
        String cachedHost = DeviceInfo.getCachedHost();
        int cachedPort = DeviceInfo.getCachedPort();
        // A cached success returns at once without saving the server again; a null cached host
        // goes straight to connectAny.
        if (cachedHost != null) {
            Logger.debug(strings[1], strings[58] + cachedHost + strings[45] + cachedPort);
            if (ConnectManager.connectTo(pushConnection, handle, cachedHost, cachedPort) == 0) {
                return true;
            }
        }
        return ConnectManager.connectAny(pushConnection, handle) == 0;
    }

    /**
     * Fills a fixed 128-byte request at set offsets: two zero bytes, the tag at 2, the operator
     * code at 34, the uid at 38, the account name at 42, a table string at 92 and a zero int at
     * 102. The offsets leave 32 bytes for the tag, 50 for the name and 10 for the string at 92.
     */
    private static byte[] buildRegisterPacket(Context context, String accountName, long uid) {
        String channel = CoreUtils.getChannel(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(strings[60]);
        String networkOperator = "";
        try {
            // If the service is missing or the call throws, the operator stays empty and its code
            // stays 0.
            networkOperator = telephonyManager.getNetworkOperator();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        String deviceTag = SdkReportManager.getInstance().getMessageStatus() + channel;
        int operatorCode = 0;
        try {
            // A numeric operator string such as "12345" becomes 12345; an empty or non-numeric one
            // leaves 0.
            operatorCode = Integer.valueOf(networkOperator);
        } catch (Exception exception) {}
        byte[] packet = new byte[128];
        System.arraycopy(new byte[2], 0, packet, 0, 2);
        ProtocolUtil.fillStringData(packet, deviceTag, 2);
        ProtocolUtil.fillIntData(packet, operatorCode, 34);
        // Keeps only the low 31 bits so the value fits a non-negative int: 0x180000005 becomes 5.
        ProtocolUtil.fillIntData(packet, (int) (uid & 0x7FFFFFFFL), 38);
        // Names over 50 characters are cut to their first 49 before writing.
        ProtocolUtil.fillStringData(packet, accountName.length() > 50 ? accountName.substring(0, 49) : accountName, 42);
        ProtocolUtil.fillStringData(packet, strings[61], 92);
        ProtocolUtil.fillIntData(packet, 0, 102);
        return packet;
    }

    /**
     * Sends the log-in report over the handle. Returns 0 on success, the server's nonzero code, -1
     * for an unusable packet or reply or for code 10000, or the LogPush result on transport
     * failure. After a packet is built, every path reports the result, elapsed time and a failure
     * flag to ConnectStatsReporter.
     */
    public static int reportDeviceInfo(Context context, long handle) {
        int reportFlag = 0;
        byte[] responseBuffer = new byte[128];
        long uid = SharedCache.getUid(context);
        String session;
        // A session that normalizes to null is sent as an empty byte array instead of failing.
        if ((session = StringUtils2.normalize(SharedCache.getSession(context))) == null) {
            session = "";
        }
        String accountName = SharedCache.getAccountName(context);
        int coreVersion = 0;
        int analyticsVersion = 0;
        int shareVersion = 0;
        int pushVersion = 0;
        // ReportManager.init() is called before each of the four lookups; a missing or empty value
        // leaves that version at 0.
        ReportManager.init();
        String coreValue = ReportManager.getValue(SdkType.JCORE.name(), "");
        if (!TextUtils.isEmpty(coreValue)) {
            coreVersion = CoreUtils.toInt(coreValue);
        }
        ReportManager.init();
        String analyticsValue = ReportManager.getValue(SdkType.JANALYTICS.name(), "");
        if (!TextUtils.isEmpty(analyticsValue)) {
            analyticsVersion = CoreUtils.toInt(analyticsValue);
        }
        ReportManager.init();
        String shareValue = ReportManager.getValue(SdkType.JSHARE.name(), "");
        if (!TextUtils.isEmpty(shareValue)) {
            shareVersion = CoreUtils.toInt(shareValue);
        }
        ReportManager.init();
        String pushValue = ReportManager.getValue(SdkType.JPUSH.name(), "");
        if (!TextUtils.isEmpty(pushValue)) {
            pushVersion = CoreUtils.toInt(pushValue);
        }
        byte networkType = IdentityInfo.getInstance().getNetworkType(context);
        Logger.infoAlways(strings[1], strings[23] + uid + strings[22] + accountName + strings[26] + coreVersion + strings[28] + pushVersion
                + strings[34] + analyticsVersion + strings[33] + shareVersion + strings[29] + networkType);
        // Timing starts before the packet is built, so the reported duration covers encoding as
        // well as the round trip.
        long startTime = System.currentTimeMillis();
        short allFlags = SdkReportManager.getInstance().getAllFlags();
        Logger.verbose(strings[1], strings[25] + uid + strings[41] + allFlags);
        long sessionKey = DeviceInfo.getSessionKey();
        // Body: a U16 length placeholder, the bytes 17 and 1, the session key, a U32 zero, the
        // uid, the bytes 97 and 0, a U16 zero, then the session and the four versions in push,
        // analytics, share, core order, which differs from the order they are logged in.
        OutputDataUtil outputDataUtil = new OutputDataUtil(20480);
        outputDataUtil.writeU16(0);
        outputDataUtil.writeU8(17);
        outputDataUtil.writeU8(1);
        outputDataUtil.writeU64(sessionKey);
        outputDataUtil.writeU32(0L);
        outputDataUtil.writeU64(uid);
        outputDataUtil.writeU8(97);
        outputDataUtil.writeU8(0);
        outputDataUtil.writeU16(0);
        outputDataUtil.writeByteArrayincludeLength(session.getBytes());
        outputDataUtil.writeU32((long) pushVersion);
        outputDataUtil.writeU32((long) analyticsVersion);
        outputDataUtil.writeU32((long) shareVersion);
        outputDataUtil.writeU32((long) coreVersion);
        outputDataUtil.writeByteArrayincludeLength(accountName.getBytes());
        outputDataUtil.writeU8(0);
        outputDataUtil.writeU8(allFlags);
        outputDataUtil.writeU8(networkType);
        outputDataUtil.writeU16At(outputDataUtil.current(), 0);
        byte[] packet = PacketEncoder.encode(outputDataUtil.toByteArray(), 1);
        if (packet == null || packet.length <= 0) {
            return -1;
        }
        int result = Protocol.LogPush(handle, responseBuffer, packet, 0);
        long endTime = System.currentTimeMillis();
        // 9999 is treated like 0 here: the reply buffer is decoded and the server code decides the
        // outcome.
        if (result == 0 || result == 9999) {
            JResponse response = PacketDecoder.decode(responseBuffer);
            LogResponse logResponse = null;
            if (response instanceof LogResponse) {
                logResponse = (LogResponse) response;
            }
            // A reply that is not a LogResponse is reported with flag 1 and returns -1 at once.
            if (logResponse == null) {
                Logger.warnAlways(strings[1], strings[37] + result + strings[30]);
                ConnectStatsReporter.report(context, result, endTime - startTime, 1);
                return -1;
            }
            Logger.verbose(strings[1], logResponse.toString());
            int code = logResponse.code;
            // From here on, result carries the server code rather than the transport status.
            result = code;
            ReportSender.getInstance().setMode(code);
            if (code != 0) {
                // Code 10000 becomes -1 with flag 1; any other nonzero code is returned unchanged
                // with flag 0.
                if (code != 10000) {
                    Logger.warnAlways(strings[1], strings[35] + ErrorCodes.getMessage(code));
                } else {
                    Logger.warnAlways(strings[1], strings[42] + code);
                    reportFlag = 1;
                    result = -1;
                }
            } else {
                int sid = logResponse.getSid();
                // The server sends seconds; multiplying by 1000L in long arithmetic gives
                // milliseconds without int overflow, so 12 becomes 12000.
                long serverTime = logResponse.getTimeSeconds() * 1000L;
                SharedCache.setSid(context, sid);
                DeviceInfo.setServerTime(serverTime);
                Logger.infoAlways(strings[1], strings[36] + sid + strings[38] + serverTime);
                Logger.debug(strings[1], strings[40]);
                try {
                    Bundle bundle = new Bundle();
                    // The broadcast carries the server time together with the local clock as read
                    // at this point.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(strings[24], serverTime);
                    jsonObject.put(strings[27], System.currentTimeMillis());
                    bundle.putString(strings[32], jsonObject.toString());
                    CoreUtils.sendMessage(context, strings[31], bundle);
                } catch (JSONException e) {
                    Logger.warn(strings[1], strings[39] + e.getMessage());
                }
            }
        } else {
            // Any other LogPush return is a transport failure: it is flagged 1 and returned
            // unchanged.
            reportFlag = 1;
            Logger.warnAlways(strings[1], strings[37] + result);
        }
        ConnectStatsReporter.report(context, result, endTime - startTime, reportFlag);
        return result;
    }

    /**
     * Runs the lookup on a ResolveThread and waits at most 3000 ms, returning whatever the thread
     * holds by then; an interrupted wait or any exception gives null.
     */
    private static InetAddress resolveHost(String host) {
        ResolveThread resolveThread = new ResolveThread(host);
        try {
            resolveThread.start();
            resolveThread.join(3000L);
            return resolveThread.getResult();
        } catch (InterruptedException interruptedException) {
            Logger.error(strings[1], strings[63]);
            return null;
        } catch (Exception exception) {
            Logger.error(strings[1], strings[62] + exception);
            return null;
        }
    }

    public static void resetState() {
        Logger.verbose(strings[1], strings[53]);
        DeviceInfo.clearHosts();
    }

    /**
     * Called by handleErrorCode for codes 1005, 1006 and 1009 to clear DeviceInfo state.
     */
    private static void logout() {
        Logger.verbose(strings[1], strings[0]);
        DeviceInfo.clearState();
    }

}
