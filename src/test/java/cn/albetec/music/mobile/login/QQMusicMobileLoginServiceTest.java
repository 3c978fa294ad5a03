/*
 * Tests the login service under Robolectric against a LoginServerStub that serves WebSocket MQTT
 * on loopback. Each test starts a login through the static startLogin, then plays the host: it
 * builds the service from the intent startLogin queued and delivers a start command. A
 * RecordingListener turns the callbacks into strings. The stub answers on its own threads, so the
 * tests idle the main looper in a polling loop until the expected number of events has arrived,
 * then check those events and the packets the stub logged.
 */
package cn.albetec.music.mobile.login;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import loginstub.LoginServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class QQMusicMobileLoginServiceTest {

    /** Records the listener's callbacks as "status id value", "success id cookies" or "error id message". */
    static class RecordingListener implements QQMusicMobileLoginService.QrLoginListener {
        /**
         * A synchronized list, so that adds made from any thread are seen by the size() that
         * idleUntil polls.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStatus(String qrcodeId, String status) {
            events.add("status " + qrcodeId + " " + status);
        }

        @Override
        public void onSuccess(String qrcodeId, Map<String, String> cookies) {
            events.add("success " + qrcodeId + " " + cookies);
        }

        @Override
        public void onError(String qrcodeId, String message) {
            events.add("error " + qrcodeId + " " + message);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    /**
     * Stays null in tests that never call startStub, which is why stopStub checks it.
     */
    private LoginServerStub stub;

    /** Starts the stand-in login server on a free loopback port and points the service at it. */
    private void startStub(String serverReference) throws Exception {
        stub = new LoginServerStub(serverReference);
        // Port 0 lets the system choose a free port, so the URL is built from the port that start
        // returns; stopStub clears the property again.
        System.setProperty("qqmusic.mqtt.endpoint", "ws://127.0.0.1:" + stub.start(0));
    }

    @After
    public void stopStub() throws Exception {
        // Cleared in every test, so a later test that starts no stub does not inherit an old
        // endpoint.
        System.clearProperty("qqmusic.mqtt.endpoint");
        if (stub != null) {
            stub.shutdown();
        }
    }

    /** Runs the main looper, as the host would, until the condition holds or 10 s have passed. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, and each round sleeps 10 ms so the stub's
        // threads can deliver packets. The deadline uses the wall clock, not the looper's clock.
        for (long deadline = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; listener got " + listener.events + ", stand-in got " + stub.received);
            }
            // idle() runs only tasks that are already due and never moves the looper clock, so
            // delayed work such as a timeout or a heartbeat runs only after a test calls idleFor.
            mainLooper.idle();
        }
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Uses at least, not exactly, so an extra event never stalls the wait; callers then check
        // single indexes.
        idleUntil(() -> listener.events.size() >= count);
    }

    /** Starts a login with QR id ABC and waits until it reports "scan". */
    private ServiceController<QQMusicMobileLoginService> startScanning(long timeoutMs) throws Exception {
        ServiceController<QQMusicMobileLoginService> controller = start("ABC", timeoutMs);
        awaitEvents(1);
        assertEquals("status ABC scan", listener.events.get(0));
        return controller;
    }

    /** Plays the host's part: the service that startLogin asked for is created and started. */
    private ServiceController<QQMusicMobileLoginService> start(String qrcodeId, long timeoutMs) {
        // startLogin only queues the service intent; the next line fetches it with
        // getNextStartedService and delivers it as startId 1.
        QQMusicMobileLoginService.startLogin(app, qrcodeId, timeoutMs, listener);
        return Robolectric.buildService(QQMusicMobileLoginService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void missingQrcodeIdReportsErrorAndStops() {
        // Starts no stub, because the service reports the empty id before it connects.
        ServiceController<QQMusicMobileLoginService> controller = start("", 1000);
        mainLooper.idle();

        // The two spaces come from the empty id: "error " + "" + " " + message.
        assertEquals(List.of("error  缺少 QQ 音乐二维码 ID"), listener.events);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void loginReportsScanConfirmationAndCookies() throws Exception {
        startStub(null);
        // A 180 000 ms timeout never fires here, because the looper clock only moves through
        // idleFor.
        ServiceController<QQMusicMobileLoginService> controller = startScanning(180_000);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("qq_music_mobile_login", notification.getChannelId());
        assertEquals("QQ 音乐登录中", notification.extras.getString(Notification.EXTRA_TITLE));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(List.of("CONNECT ABC /ws/handshake", "SUBSCRIBE management.qrcode_login/ABC"), stub.received);

        // An empty "scanned" publish is reported to the listener as status "conf".
        stub.publish("scanned", "ABC", new byte[0]);
        awaitEvents(2);
        // uin arrives as the number 123 and qm_keyst as an object holding the value k1; both reach
        // the listener as plain strings.
        stub.publish("cookies", "ABC", "{\"cookies\":{\"uin\":123,\"qm_keyst\":{\"value\":\"k1\"}}}".getBytes(UTF_8));
        awaitEvents(3);

        assertEquals(List.of("status ABC scan", "status ABC conf", "success ABC {qm_keyst=k1, uin=123}"), listener.events);
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void serverReferenceRedirectsToJoinedPath() throws Exception {
        // The first CONNECT, at /ws/handshake, gets reason 156 with reference node-2. The service
        // reconnects at /ws/handshake/node-2, which ends with node-2 and is accepted, and only
        // then subscribes.
        startStub("node-2");
        startScanning(180_000);
        stub.publish("cookies", "ABC", "{\"cookies\":{\"uin\":\"123\"}}".getBytes(UTF_8));
        awaitEvents(2);

        assertEquals("success ABC {uin=123}", listener.events.get(1));
        assertEquals(List.of("CONNECT ABC /ws/handshake", "CONNECT ABC /ws/handshake/node-2",
                "SUBSCRIBE management.qrcode_login/ABC"), stub.received);
    }

    @Test
    public void secondLoginReplacesTheActiveOne() throws Exception {
        startStub(null);
        ServiceController<QQMusicMobileLoginService> controller = startScanning(180_000);
        QQMusicMobileLoginService.startLogin(app, "DEF", 180_000, listener);
        // The second login goes to the same running service as startId 2. The checks below show
        // that it replaces the first login without stopping the service or releasing the wake
        // lock.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitEvents(2);
        assertEquals("status DEF scan", listener.events.get(1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // This reaches the new connection because the stub maps sockets by the userID each CONNECT
        // carries.
        stub.publish("cookies", "DEF", "{\"cookies\":{\"uin\":\"456\"}}".getBytes(UTF_8));
        awaitEvents(3);
        assertEquals("success DEF {uin=456}", listener.events.get(2));
    }

    @Test
    public void refusedOrFailedLoginReportsErrorAndStops() throws Exception {
        startStub(null);
        // Each row holds the message type to publish, its payload and the expected error. The last
        // row sends cookies without a "cookies" object.
        String[][] cases = {
                {"canceled", "", "用户拒绝了登录请求"},
                {"timeout", "", "二维码已过期"},
                {"loginFailed", "", "QQ 音乐 App 登录失败"},
                {"cookies", "{\"uin\":\"123\"}", "QQ 音乐 App 返回的 Cookie 无效"},
        };
        for (String[] messageAndError : cases) {
            // Every round reuses the id ABC, so the stub's socket entry is overwritten by the
            // newest connection, and publish reaches the service that was just started.
            listener.events.clear();
            ServiceController<QQMusicMobileLoginService> controller = startScanning(180_000);
            stub.publish(messageAndError[0], "ABC", messageAndError[1].getBytes(UTF_8));
            awaitEvents(2);
            assertEquals("error ABC " + messageAndError[2], listener.events.get(1));
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        }

        listener.events.clear();
        ServiceController<QQMusicMobileLoginService> controller = startScanning(180_000);
        // Shutting the stub down drops the connection while the login is still waiting.
        stub.shutdown();
        awaitEvents(2);
        assertEquals("error ABC QQ 音乐 App MQTT 网络错误", listener.events.get(1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void noConfirmationBeforeTimeoutExpires() throws Exception {
        startStub(null);
        startScanning(5_000);
        // Moves the looper clock exactly to the 5 000 ms timeout. The error that follows matches
        // the one for the server's "timeout" message.
        mainLooper.idleFor(Duration.ofSeconds(5));
        awaitEvents(2);

        assertEquals("error ABC 二维码已过期", listener.events.get(1));
    }

    @Test
    public void cancelLoginReportsCancelAndStops() throws Exception {
        startStub(null);
        ServiceController<QQMusicMobileLoginService> controller = startScanning(180_000);
        QQMusicMobileLoginService.cancelLogin(app);
        // Like startLogin, cancelLogin only queues an intent, and that intent is delivered here as
        // startId 2.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitEvents(2);

        assertEquals("error ABC 登录已取消", listener.events.get(1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void heartbeatSendsPingEvery30Seconds() throws Exception {
        startStub(null);
        startScanning(180_000);
        for (int pings = 1; pings <= 2; pings++) {
            // Each idleFor moves the looper clock 30 s, and the stub's PINGREQ count must then
            // reach exactly 1, then 2.
            mainLooper.idleFor(Duration.ofSeconds(30));
            // Copied into a local so the lambda can capture it.
            int expected = pings;
            idleUntil(() -> Collections.frequency(stub.received, "PINGREQ") == expected);
        }
        QQMusicMobileLoginService.cancelLogin(app);
        awaitEvents(2);
    }
}
