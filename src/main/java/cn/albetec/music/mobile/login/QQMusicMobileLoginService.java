/*
 * Runs a foreground Android service that keeps a QQ Music QR-code login alive over an MQTT 5
 * connection carried in WebSocket binary frames. startLogin stores the caller's listener in a
 * static field and starts the service, and onStartCommand creates a QrLoginSession. The session
 * sends CONNECT, subscribes to the QR code's topic, then reacts to PUBLISH messages until it has
 * cookies, hits an error or the time runs out. Each result goes back through postStatus,
 * postSuccess or postError, which run the listener on the main looper. postSuccess and postError
 * also stop the service, dropping the session, listener and wake lock. The static helpers at the
 * end build and parse the MQTT packets byte by byte.
 */
package cn.albetec.music.mobile.login;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cn.albetec.music.mobile.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * QQ 音乐移动端扫码登录前台服务
 *
 * <p>QQ 音乐 App 扫码使用加密的 MQTT over WebSocket 登录协议。</p>
 */
public class QQMusicMobileLoginService extends Service {

    private static final String ACTION_START = "cn.albetec.music.mobile.login.START_QQ_MUSIC_MOBILE_LOGIN";
    private static final String ACTION_STOP = "cn.albetec.music.mobile.login.STOP_QQ_MUSIC_MOBILE_LOGIN";
    private static final String EXTRA_QRCODE_ID = "qrcodeId";
    private static final String EXTRA_TIMEOUT = "timeout";
    private static final String CHANNEL_ID = "qq_music_mobile_login";
    private static final int NOTIFICATION_ID = 20260507;
    /**
     * A ping packet is sent this often once CONNACK succeeds, and then again every interval until
     * the session ends.
     */
    private static final int HEARTBEAT_INTERVAL_MS = 30_000;
    private static final int MQTT_PROTOCOL_LEVEL_V5 = 5;

    private static final int PACKET_CONNECT = 1;
    private static final int PACKET_CONNACK = 2;
    private static final int PACKET_PUBLISH = 3;
    private static final int PACKET_SUBSCRIBE = 8;
    private static final int PACKET_SUBACK = 9;
    private static final int PACKET_PINGRESP = 13;

    /**
     * A CONNACK with either of these reason codes, plus a server reference property, makes the
     * session reconnect on a new path instead of failing.
     */
    private static final int MQTT_CONNACK_USE_OTHER_SERVER = 156;
    private static final int MQTT_CONNACK_SERVER_MOVED = 157;

    private static final int PROPERTY_AUTH_METHOD = 21;
    private static final int PROPERTY_USER_PROPERTY = 38;

    private static final String DEFAULT_WS_PATH = "/ws/handshake";
    private static final String MQTT_ENDPOINT = "wss://mu.y.qq.com:443";

    /**
     * Every listener callback is posted here, so the UI always receives results on the main
     * thread, whichever thread produced them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These are static so that startLogin and cancelLogin can reach them without a service
     * instance. Only one login can be tracked at a time: a second startLogin replaces the listener
     * of the first.
     */
    private static QrLoginListener listener;
    private static QrLoginSession session;

    /**
     * Keeps the CPU awake for the login window. It is replaced on each start and released in
     * stopSession.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Stores the listener before the start intent is sent, so it is already in place when
     * onStartCommand creates the session. Because the service is started with
     * startForegroundService, onStartCommand must call startForeground.
     */
    public static void startLogin(Context context, String qrcodeId, long timeoutMs, QrLoginListener qrListener) {
        listener = qrListener;
        Intent intent = new Intent(context, QQMusicMobileLoginService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_QRCODE_ID, qrcodeId);
        intent.putExtra(EXTRA_TIMEOUT, timeoutMs);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Failing the session first delivers an error to the listener through postError, which also
     * stops the service. The STOP intent then covers the case where no session exists yet.
     */
    public static void cancelLogin(Context context) {
        if (session != null) {
            session.fail("登录已取消");
        }
        Intent intent = new Intent(context, QQMusicMobileLoginService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service. Since no login can be resumed from
        // nothing, it is treated like a stop.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopSession();
            return START_NOT_STICKY;
        }

        // This is done before the qrcodeId check so that even the error path calls
        // startForeground, as a service started with startForegroundService requires.
        startForeground(NOTIFICATION_ID, buildNotification());

        String qrcodeId = intent.getStringExtra(EXTRA_QRCODE_ID);
        // Defaults to 180000 ms, three minutes, when the caller passed no timeout.
        long timeoutMs = intent.getLongExtra(EXTRA_TIMEOUT, 180000L);
        if (qrcodeId == null || qrcodeId.length() == 0) {
            // postError stops the service, and the listener is told about the failure with an
            // empty id.
            postError("", "缺少 QQ 音乐二维码 ID");
            return START_NOT_STICKY;
        }

        // Replaces any wake lock held by an earlier start, with a new one sized to this timeout.
        acquireWakeLock(timeoutMs);
        // A session still running is ended without a report: startLogin has already handed its
        // listener to the new login, and fail would stop the service along with the new session.
        if (session != null) {
            session.finished = true;
            session.cleanup();
        }
        session = new QrLoginSession(this, qrcodeId, timeoutMs);
        session.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopSession();
        super.onDestroy();
    }

    /**
     * Runs for a stop request, on destroy, and after every success or error. It clears the static
     * session and listener, so later events from a socket that is still closing reach no one.
     */
    private void stopSession() {
        if (session != null) {
            session.cleanup();
            session = null;
        }
        listener = null;
        releaseWakeLock();
        stopForeground(true);
        stopSelf();
    }

    private void postStatus(String qrcodeId, String status) {
        // The listener is read once into a local, so the posted callback still has it even if
        // stopSession clears the field before the main looper runs it.
        QrLoginListener currentListener = listener;
        if (currentListener == null) {
            return;
        }
        mainHandler.post(() -> invokeStatus(currentListener, qrcodeId, status));
    }

    private static void invokeStatus(QrLoginListener currentListener, String qrcodeId, String status) {
        currentListener.onStatus(qrcodeId, status);
    }

    private void postSuccess(String qrcodeId, Map<String, String> cookies) {
        QrLoginListener currentListener = listener;
        // stopSession nulls the listener field, which is why it was copied into currentListener
        // first.
        stopSession();
        if (currentListener == null) {
            return;
        }
        mainHandler.post(() -> invokeSuccess(currentListener, qrcodeId, cookies));
    }

    private static void invokeSuccess(QrLoginListener currentListener, String qrcodeId, Map<String, String> cookies) {
        currentListener.onSuccess(qrcodeId, cookies);
    }

    private void postError(String qrcodeId, String message) {
        QrLoginListener currentListener = listener;
        // This has the same order as postSuccess: the listener is captured, the service is
        // stopped, and only then is the error posted.
        stopSession();
        if (currentListener == null) {
            return;
        }
        mainHandler.post(() -> invokeError(currentListener, qrcodeId, message));
    }

    private static void invokeError(QrLoginListener currentListener, String qrcodeId, String message) {
        currentListener.onError(qrcodeId, message);
    }

    private Notification buildNotification() {
        ensureChannel();
        PendingIntent contentIntent = null;
        // If the package has no launch activity, the notification is built with no tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            contentIntent = PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_scan_music)
                .setContentTitle("QQ 音乐登录中")
                .setContentText("正在等待 QQ 音乐扫码确认")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    private void ensureChannel() {
        // Notification channels exist only from Android O. Below that the builder ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so the user's settings for it are kept.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "QQ 音乐登录",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("保持 QQ 音乐扫码登录连接");
        manager.createNotificationChannel(channel);
    }

    private void acquireWakeLock(long timeoutMs) {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "LEMusic:QQMusicLogin"
            );
            // The lock expires on its own 10 seconds after the login timeout, at least 1 ms, even
            // if stopSession never runs. For example, 180000 ms gives a 190000 ms lock.
            wakeLock.acquire(Math.max(timeoutMs, 1L) + 10000L);
        } catch (Exception ignored) {
            // WakeLock 失败不影响 MQTT 登录主流程。
        }
    }

    /**
     * wakeLock is cleared in finally, so a release that throws still leaves no stale reference
     * behind.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        } finally {
            wakeLock = null;
        }
    }

    /**
     * Holds one connection attempt along with its redirects, its timers and the finished flag.
     * Once finished is set, timers and packets do nothing more. cleanup shuts down the OkHttp
     * dispatcher, so a session can't be restarted and each login needs a new instance.
     */
    private static class QrLoginSession {
        private final QQMusicMobileLoginService service;
        private final String qrcodeId;
        /**
         * The deadline is fixed when the session is created. Reconnects after a redirect only get
         * the time that is left, not a fresh timeout.
         */
        private final long expiresAt;
        private final OkHttpClient httpClient;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Random random = new Random();
        /**
         * This is kept in a field so that cleanup can remove exactly the callback that start
         * posted.
         */
        private final Runnable timeoutTask = this::onTimeout;

        private WebSocket client;
        /**
         * Set by fail, by a successful cookie result, or directly by onStartCommand when replacing
         * a session. Every entry point checks it so that only one outcome is ever reported.
         */
        private boolean finished = false;
        /**
         * PUBLISH packets are ignored until SUBACK confirms the subscription. It is reset on each
         * connect.
         */
        private boolean subscribed = false;
        /**
         * Caps CONNACK redirects at three. A fourth redirect code goes to fail like any other
         * nonzero code.
         */
        private int redirectCount = 0;
        /**
         * Grows through joinUrl with each redirect and is appended to the endpoint on the next
         * connect.
         */
        private String wsPath = DEFAULT_WS_PATH;

        private final Runnable heartbeatTask = new Runnable() {
            @Override
            public void run() {
                if (finished) return;
                if (client != null) {
                    // Sends a two-byte MQTT ping request, type 12 with zero remaining length. The
                    // server answers with type 13, which parsePacket labels "pingresp" and
                    // onPacket ignores.
                    client.send(ByteString.of((byte) 0xC0, (byte) 0x00));
                }
                // The task reposts itself, so a single post in onConnack keeps the heartbeat going
                // until cleanup removes it.
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        };

        QrLoginSession(QQMusicMobileLoginService service, String qrcodeId, long timeoutMs) {
            this.service = service;
            this.qrcodeId = qrcodeId;
            this.expiresAt = System.currentTimeMillis() + timeoutMs;
            // Zero read and write timeouts mean no limit, so the socket can stay idle while
            // waiting for the scan.
            this.httpClient = new OkHttpClient.Builder()
                    .writeTimeout(0, TimeUnit.MILLISECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
        }

        void start() {
            // The timeout is posted at least 1 ms ahead, so a deadline already passed still fails
            // through onTimeout instead of posting a negative delay.
            handler.postDelayed(timeoutTask, Math.max(expiresAt - System.currentTimeMillis(), 1L));
            connect();
        }

        private void connect() {
            if (finished) return;

            // Checked again here because connect also runs after a redirect, which may come close
            // to the deadline.
            long remaining = expiresAt - System.currentTimeMillis();
            if (remaining <= 0L) {
                fail("二维码已过期");
                return;
            }

            subscribed = false;
            // The endpoint can be replaced through a JVM system property. Otherwise MQTT_ENDPOINT
            // is used, with wsPath appended, which starts as DEFAULT_WS_PATH.
            String url = System.getProperty("qqmusic.mqtt.endpoint", MQTT_ENDPOINT) + wsPath;
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Origin", "https://y.qq.com")
                    .addHeader("Referer", "https://y.qq.com/")
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36")
                    .build();

            // Assigning client here makes any earlier socket stale. onFailure and onClosed compare
            // against it to ignore events from that old socket.
            client = httpClient.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket activeClient, Response response) {
                    // A new client id is made on every open, so each reconnect after a redirect
                    // presents a different id.
                    activeClient.send(ByteString.of(buildConnect(generateClientId(), qrcodeId)));
                }

                @Override
                public void onMessage(WebSocket activeClient, ByteString bytes) {
                    onPacket(activeClient, bytes.toByteArray());
                }

                @Override
                public void onFailure(WebSocket activeClient, Throwable error, Response response) {
                    // Events from a socket that a redirect replaced, or that cleanup already
                    // dropped (client null), must not fail the live session.
                    if (activeClient != client) return;
                    if (finished) return;
                    fail(error == null || error.getMessage() == null ? "QQ 音乐 App MQTT 网络错误" : error.getMessage());
                }

                @Override
                public void onClosed(WebSocket activeClient, int code, String reason) {
                    if (activeClient != client) return;
                    if (finished) return;
                    fail("QQ 音乐 App MQTT 连接已断开");
                }
            });
        }

        private String generateClientId() {
            // Gives the current milliseconds followed by four random digits from 1000 to 9999. For
            // example, 1700000000000 and 4321 give "17000000000004321".
            return String.valueOf(System.currentTimeMillis()) + (random.nextInt(9000) + 1000);
        }

        private void onPacket(WebSocket activeClient, byte[] data) {
            if (finished) return;
            // Any parse error, including an index out of range from a truncated frame or bad JSON
            // in the cookie payload, ends the login through fail.
            try {
                MqttPacket packet = parsePacket(data);
                if ("connack".equals(packet.type)) {
                    onConnack(activeClient, packet);
                } else if ("suback".equals(packet.type)) {
                    onSuback(packet);
                } else if ("publish".equals(packet.type) && subscribed) {
                    onPublish(packet);
                }
            } catch (Exception e) {
                fail("解析 QQ 音乐 App 登录消息失败: " + e.getMessage());
            }
        }

        private void onConnack(WebSocket activeClient, MqttPacket packet) {
            if (packet.code == 0) {
                // The topic is "management.qrcode_login/" followed by the QR code id, sent with
                // packet id 1. Heartbeats start only after the broker accepts the connection.
                activeClient.send(ByteString.of(buildSubscribe(1, "management.qrcode_login/" + qrcodeId)));
                handler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL_MS);
                return;
            }

            // A redirect needs one of the two redirect codes, a server reference in the CONNACK
            // properties, and fewer than three earlier redirects.
            if ((packet.code == MQTT_CONNACK_USE_OTHER_SERVER || packet.code == MQTT_CONNACK_SERVER_MOVED)
                    && packet.serverReference != null
                    && redirectCount < 3) {
                redirectCount++;
                wsPath = joinUrl(wsPath, packet.serverReference);
                try {
                    // The old socket is closed before connect replaces client. Its later onClosed
                    // is then dropped by the client comparison.
                    activeClient.close(1000, "redirect");
                } catch (Exception ignored) {
                    // ignored
                }
                connect();
                return;
            }

            fail("QQ 音乐 App MQTT 连接失败: " + packet.code);
        }

        private void onSuback(MqttPacket packet) {
            // SUBACK reason codes 0 to 2 grant a QoS level, and higher values are failures.
            // parseSuback gives 0xFF when the packet carries no reason code.
            if (packet.code > 2) {
                fail("QQ 音乐 App MQTT 订阅失败: " + packet.code);
                return;
            }
            subscribed = true;
            // "scan" tells the listener the QR code is now live and waiting to be scanned.
            sendStatus(service, qrcodeId, "scan");
        }

        private void onPublish(MqttPacket packet) throws JSONException {
            // The kind of event comes from the "type" user property, not from the topic or
            // payload. A message without it is ignored.
            String type = packet.properties.get("type");
            if ("scanned".equals(type)) {
                sendStatus(service, qrcodeId, "conf");
                return;
            }
            if ("canceled".equals(type)) {
                fail("用户拒绝了登录请求");
                return;
            }
            if ("timeout".equals(type)) {
                fail("二维码已过期");
                return;
            }
            if ("loginFailed".equals(type)) {
                fail("QQ 音乐 App 登录失败");
                return;
            }
            // Unknown types are ignored, so the session keeps waiting for a known one.
            if (!"cookies".equals(type)) {
                return;
            }

            Map<String, String> cookies = parseCookies(packet.payload);
            if (cookies.isEmpty()) {
                fail("QQ 音乐 App 返回的 Cookie 无效");
                return;
            }

            // finished is set and cleanup runs before the success is reported. No later packet or
            // the timeout task can then turn this into an error.
            finished = true;
            cleanup();
            sendSuccess(service, qrcodeId, cookies);
        }

        private void onTimeout() {
            fail("二维码已过期");
        }

        /**
         * Expects a JSON object with a "cookies" object inside. Each entry is either an object
         * whose "value" field is taken, defaulting to "", or a plain value turned into a string.
         * For example, {"cookies":{"a":{"value":"1"},"b":2}} gives a=1 and b=2. A missing
         * "cookies" gives an empty map, which onPublish treats as failure.
         */
        private Map<String, String> parseCookies(byte[] payload) throws JSONException {
            Map<String, String> cookies = new HashMap<>();
            JSONObject root = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            JSONObject cookieObject = root.optJSONObject("cookies");
            if (cookieObject == null) {
                return cookies;
            }
            for (Iterator<String> iterator = cookieObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                Object value = cookieObject.opt(key);
                if (value instanceof JSONObject) {
                    cookies.put(key, ((JSONObject) value).optString("value", ""));
                } else if (value != null) {
                    cookies.put(key, String.valueOf(value));
                }
            }
            return cookies;
        }

        /**
         * Repeated or late calls are ignored, so the listener gets at most one error. sendError
         * then stops the whole service.
         */
        void fail(String reason) {
            if (finished) return;
            finished = true;
            cleanup();
            sendError(service, qrcodeId, reason);
        }

        /**
         * Used both for a final stop and by onStartCommand when replacing a session. It cancels
         * both timers, closes the socket and shuts down this session's HTTP dispatcher.
         */
        void cleanup() {
            handler.removeCallbacks(timeoutTask);
            handler.removeCallbacks(heartbeatTask);
            if (client != null) {
                try {
                    client.close(1000, "closed");
                } catch (Exception ignored) {
                    // ignored
                }
                client = null;
            }
            // After this shutdown the client can't start new calls, so nothing can reconnect after
            // cleanup.
            httpClient.dispatcher().executorService().shutdown();
        }
    }

    /**
     * Holds the result of parsing one incoming frame. code holds the CONNACK reason or the first
     * SUBACK reason. payload and properties are filled only for PUBLISH.
     */
    private static class MqttPacket {
        String type;
        int code;
        String serverReference;
        byte[] payload = new byte[0];
        Map<String, String> properties = new HashMap<>();
    }

    /**
     * endIndex is the offset just past the property block, where a SUBACK's reason codes or a
     * PUBLISH payload begin.
     */
    private static class PacketProperties {
        int endIndex;
        String serverReference;
        Map<String, String> userProperties = new HashMap<>();
    }

    /**
     * nextIndex is the offset right after the decoded string or number, so readers can be chained.
     */
    private static class DecodedString {
        String text;
        int nextIndex;
    }

    private static class DecodedLength {
        int value;
        int nextIndex;
    }

    private static void sendStatus(QQMusicMobileLoginService service, String qrcodeId, String status) {
        service.postStatus(qrcodeId, status);
    }

    private static void sendSuccess(QQMusicMobileLoginService service, String qrcodeId, Map<String, String> cookies) {
        service.postSuccess(qrcodeId, cookies);
    }

    private static void sendError(QQMusicMobileLoginService service, String qrcodeId, String message) {
        service.postError(qrcodeId, message);
    }

    /**
     * The variable header is the protocol name "MQTT", protocol level 5, the connect flags byte
     * 0x02, a two-byte keep-alive of 0x002D (45), then the properties. The payload holds only the
     * client id.
     */
    private static byte[] buildConnect(String clientId, String qrcodeId) {
        ByteArrayOutputStream variableHeader = new ByteArrayOutputStream();
        writeBytes(variableHeader, encodeString("MQTT"));
        variableHeader.write(MQTT_PROTOCOL_LEVEL_V5);
        variableHeader.write(0x02);
        variableHeader.write(0x00);
        variableHeader.write(0x2D);
        // A LinkedHashMap keeps the user properties in insertion order on the wire. The QR code id
        // is sent as both the hashTag and the userID.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("tmeAppID", "qqmusic");
        properties.put("business", "management");
        properties.put("hashTag", qrcodeId);
        properties.put("clientTag", "management.user");
        properties.put("userID", qrcodeId);
        // The properties carry the authentication method "pass" followed by the five user
        // properties.
        writeBytes(variableHeader, encodeProperties("pass", properties));

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeBytes(payload, variableHeader.toByteArray());
        writeBytes(payload, encodeString(clientId));
        return wrapPacket((PACKET_CONNECT << 4) & 0xF0, payload.toByteArray());
    }

    private static byte[] buildSubscribe(int packetId, String topic) {
        ByteArrayOutputStream variableHeader = new ByteArrayOutputStream();
        // The packet id is written as two bytes, high byte first. For id 1 that gives 0x00 0x01.
        variableHeader.write((packetId >> 8) & 0xFF);
        variableHeader.write(packetId & 0xFF);
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("authorization", "tmelogin");
        properties.put("pubsub", "unicast");
        writeBytes(variableHeader, encodeProperties(null, properties));

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeBytes(payload, variableHeader.toByteArray());
        writeBytes(payload, encodeString(topic));
        // A subscription options byte of 0 follows the topic filter.
        payload.write(0);
        // SUBSCRIBE requires the low flag bits 0010, so the first byte is 0x82.
        return wrapPacket((PACKET_SUBSCRIBE << 4) & 0xF0 | 0x02, payload.toByteArray());
    }

    /**
     * Builds the MQTT frame: one fixed-header byte, the payload length as a variable-length
     * integer, then the payload. For example, a 200-byte payload gets the length bytes 0xC8 0x01.
     */
    private static byte[] wrapPacket(int fixedHeader, byte[] payload) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(fixedHeader);
        writeBytes(packet, encodeVarInt(payload.length));
        writeBytes(packet, payload);
        return packet.toByteArray();
    }

    /**
     * Writes the property block: an optional authentication method, then one user property per map
     * entry as a key string and a value string. The block is prefixed by its total byte length as
     * a variable-length integer.
     */
    private static byte[] encodeProperties(String authMethod, Map<String, String> userProperties) {
        ByteArrayOutputStream properties = new ByteArrayOutputStream();
        if (authMethod != null) {
            properties.write(PROPERTY_AUTH_METHOD);
            writeBytes(properties, encodeString(authMethod));
        }
        for (Map.Entry<String, String> entry : userProperties.entrySet()) {
            properties.write(PROPERTY_USER_PROPERTY);
            writeBytes(properties, encodeString(entry.getKey()));
            writeBytes(properties, encodeString(entry.getValue()));
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeBytes(output, encodeVarInt(properties.size()));
        writeBytes(output, properties.toByteArray());
        return output.toByteArray();
    }

    private static MqttPacket parsePacket(byte[] data) throws Exception {
        // The packet type is the high nibble of the first byte, so 0x20 gives 2 (CONNACK) and 0x90
        // gives 9 (SUBACK). The remaining length starts at index 1.
        int firstByte = data[0] & 0xFF;
        DecodedLength remainingLength = readVarInt(data, 1);
        byte[] body = new byte[remainingLength.value];
        // Only the declared remaining length is copied, so any extra bytes after it in the frame
        // are ignored.
        System.arraycopy(data, remainingLength.nextIndex, body, 0, body.length);

        int packetType = firstByte >> 4;
        if (packetType == PACKET_CONNACK) {
            return parseConnack(body);
        }
        if (packetType == PACKET_SUBACK) {
            return parseSuback(body);
        }
        if (packetType == PACKET_PUBLISH) {
            return parsePublish(firstByte, body);
        }

        MqttPacket packet = new MqttPacket();
        packet.type = packetType == PACKET_PINGRESP ? "pingresp" : "other";
        return packet;
    }

    private static MqttPacket parseConnack(byte[] body) throws Exception {
        // A CONNACK body is the acknowledge flags at index 0, the reason code at index 1, then
        // properties from index 2.
        PacketProperties properties = parseProperties(body, 2);
        MqttPacket packet = new MqttPacket();
        packet.type = "connack";
        packet.code = body[1] & 0xFF;
        packet.serverReference = properties.serverReference;
        return packet;
    }

    private static MqttPacket parseSuback(byte[] body) throws Exception {
        // A SUBACK body begins with a two-byte packet id, so properties start at index 2 and
        // reason codes follow them.
        PacketProperties properties = parseProperties(body, 2);
        MqttPacket packet = new MqttPacket();
        packet.type = "suback";
        // Only the first reason code is read. The single subscribe request has just one topic.
        packet.code = body.length > properties.endIndex ? body[properties.endIndex] & 0xFF : 0xFF;
        return packet;
    }

    private static MqttPacket parsePublish(int firstByte, byte[] body) throws Exception {
        // The topic name is read only to find where the rest of the packet starts. Routing depends
        // on user properties, not the topic.
        DecodedString topic = readString(body, 0);
        int index = topic.nextIndex;
        // The QoS sits in bits 1 and 2 of the first byte. For example, 0x32 gives QoS 1. With a
        // QoS above 0, a two-byte packet id comes before the properties and is skipped.
        int qos = (firstByte & 0x06) >> 1;
        if (qos > 0) {
            index += 2;
        }
        PacketProperties properties = parseProperties(body, index);
        MqttPacket packet = new MqttPacket();
        packet.type = "publish";
        packet.properties = properties.userProperties;
        // Whatever follows the property block to the end of the body is the application payload,
        // here the JSON that parseCookies reads.
        packet.payload = new byte[body.length - properties.endIndex];
        System.arraycopy(body, properties.endIndex, packet.payload, 0, packet.payload.length);
        return packet;
    }

    // 只保留用户属性和服务器引用，其余 MQTT 5 属性按长度跳过
    private static PacketProperties parseProperties(byte[] body, int startIndex) throws Exception {
        // The loop runs until it reaches the offset given by the block's length prefix. Each
        // identifier decides how many bytes its value takes.
        DecodedLength propertyLength = readVarInt(body, startIndex);
        int index = propertyLength.nextIndex;
        int propertyEnd = index + propertyLength.value;
        PacketProperties properties = new PacketProperties();
        while (index < propertyEnd) {
            int identifier = body[index++] & 0xFF;
            // The first four groups skip fixed-width values of 1, 2 and 4 bytes, then single
            // strings. The next two groups handle length-prefixed binary data and variable-length
            // integers. Any identifier not listed throws, which fails the session.
            if (identifier == 0x01 || identifier == 0x17 || identifier == 0x18 || identifier == 0x24
                    || identifier == 0x25 || identifier == 0x28 || identifier == 0x29 || identifier == 0x2A) {
                index += 1;
            } else if (identifier == 0x13 || identifier == 0x21 || identifier == 0x22 || identifier == 0x23) {
                index += 2;
            } else if (identifier == 0x02 || identifier == 0x11 || identifier == 0x27) {
                index += 4;
            } else if (identifier == 0x03 || identifier == 0x08 || identifier == 0x12 || identifier == PROPERTY_AUTH_METHOD
                    || identifier == 0x1A || identifier == 0x1F) {
                DecodedString value = readString(body, index);
                index = value.nextIndex;
            } else if (identifier == 0x09 || identifier == 0x16) {
                int length = ((body[index] & 0xFF) << 8) | (body[index + 1] & 0xFF);
                index += 2 + length;
            } else if (identifier == 0x0B) {
                DecodedLength value = readVarInt(body, index);
                index = value.nextIndex;
            } else if (identifier == PROPERTY_USER_PROPERTY) {
                DecodedString key = readString(body, index);
                DecodedString value = readString(body, key.nextIndex);
                // A repeated user-property key overwrites the earlier value, so only the last one
                // is kept.
                properties.userProperties.put(key.text, value.text);
                index = value.nextIndex;
            } else if (identifier == 0x1C) {
                DecodedString value = readString(body, index);
                // Identifier 0x1C carries the server reference that onConnack uses to redirect.
                properties.serverReference = value.text;
                index = value.nextIndex;
            } else {
                throw new Exception("暂不支持的 MQTT 属性: " + identifier);
            }
        }
        properties.endIndex = index;
        return properties;
    }

    private static byte[] encodeString(String value) {
        // The string is written as a two-byte big-endian length followed by its UTF-8 bytes. For
        // example, "MQTT" becomes 00 04 4D 51 54 54.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 2);
        buffer.put((byte) ((bytes.length >> 8) & 0xFF));
        buffer.put((byte) (bytes.length & 0xFF));
        buffer.put(bytes);
        return buffer.array();
    }

    private static DecodedString readString(byte[] body, int index) {
        // The length is read from two big-endian bytes, and the text is the UTF-8 bytes that
        // follow.
        int length = ((body[index] & 0xFF) << 8) | (body[index + 1] & 0xFF);
        DecodedString value = new DecodedString();
        value.text = new String(body, index + 2, length, StandardCharsets.UTF_8);
        value.nextIndex = index + 2 + length;
        return value;
    }

    /**
     * Writes seven bits per byte, lowest group first, and sets the high bit when more bytes
     * follow. For example, 200 becomes 0xC8 0x01, and 0 becomes the single byte 0x00.
     */
    private static byte[] encodeVarInt(int value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        do {
            int digit = value % 128;
            value /= 128;
            if (value > 0) {
                digit |= 0x80;
            }
            output.write(digit);
        } while (value > 0);
        return output.toByteArray();
    }

    /**
     * Does the reverse of encodeVarInt. For example, 0xC8 0x01 decodes to 72 + 1*128 = 200, with
     * nextIndex two bytes past the start.
     */
    private static DecodedLength readVarInt(byte[] body, int index) throws Exception {
        int multiplier = 1;
        int value = 0;
        int nextIndex = index;
        while (true) {
            byte encodedByte = body[nextIndex++];
            value += (encodedByte & 127) * multiplier;
            multiplier *= 128;
            if (multiplier > 128 * 128 * 128 * 128) {
                throw new Exception("MQTT 剩余长度无效");
            }
            if ((encodedByte & 128) == 0) {
                break;
            }
        }

        DecodedLength result = new DecodedLength();
        result.value = value;
        result.nextIndex = nextIndex;
        return result;
    }

    private static void writeBytes(ByteArrayOutputStream output, byte[] bytes) {
        output.write(bytes, 0, bytes.length);
    }

    /**
     * Joins a redirect reference onto the current path. If the last segment contains ":", it is
     * replaced. Otherwise the reference is appended. For example, "/ws/handshake" with "x" gives
     * "/ws/handshake/x", while "a/b:1" with "c" gives "a/c".
     */
    private static String joinUrl(String base, String path) {
        String url = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        int slash = url.lastIndexOf('/');
        String lastPath = slash >= 0 ? url.substring(slash + 1) : url;
        if (lastPath.contains(":")) {
            return url.substring(0, slash + 1) + path;
        }
        return url + "/" + path;
    }

    /**
     * QQ 音乐扫码登录监听器
     */
    public interface QrLoginListener {
        /**
         * The status is "scan" once the subscription is accepted and "conf" once the code has been
         * scanned. All three callbacks arrive on the main thread.
         */
        void onStatus(String qrcodeId, String status);
        void onSuccess(String qrcodeId, Map<String, String> cookies);
        void onError(String qrcodeId, String message);
    }
}
