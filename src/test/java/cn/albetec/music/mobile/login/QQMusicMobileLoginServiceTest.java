package cn.albetec.music.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QQMusicMobileLoginServiceTest {

    /** Records the listener's callbacks as "status id value", "success id cookies" or "error id message". */
    static class RecordingListener implements QQMusicMobileLoginService.QrLoginListener {
        final List<String> events = new ArrayList<>();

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

    /** Plays the host's part: the service that startLogin asked for is created and started. */
    private ServiceController<QQMusicMobileLoginService> start(String qrcodeId, long timeoutMs) {
        QQMusicMobileLoginService.startLogin(app, qrcodeId, timeoutMs, listener);
        return Robolectric.buildService(QQMusicMobileLoginService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void missingQrcodeIdReportsErrorAndStops() {
        ServiceController<QQMusicMobileLoginService> controller = start("", 1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("error  缺少 QQ 音乐二维码 ID"), listener.events);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
