package cn.albetec.music.mobile.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example (README "Run"): plays the caller's part, startLogin with a listener that prints,
 * and the host's part, the started service handed to Robolectric and the main looper run with its
 * clock kept up with real time, until the login succeeds or fails. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    @Test
    public void login() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] done = {false};
        QQMusicMobileLoginService.startLogin(app, System.getProperty("qrcodeId"),
                Long.getLong("timeoutMs", 180000L), new QQMusicMobileLoginService.QrLoginListener() {
                    @Override
                    public void onStatus(String qrcodeId, String status) {
                        System.out.println("onStatus " + qrcodeId + " " + status);
                    }

                    @Override
                    public void onSuccess(String qrcodeId, Map<String, String> cookies) {
                        System.out.println("onSuccess " + qrcodeId + " " + cookies);
                        done[0] = true;
                    }

                    @Override
                    public void onError(String qrcodeId, String message) {
                        System.out.println("onError " + qrcodeId + " " + message);
                        done[0] = true;
                    }
                });
        Robolectric.buildService(QQMusicMobileLoginService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (!done[0]) {
            Thread.sleep(100);
            mainLooper.idleFor(Duration.ofMillis(100));
        }
    }
}
