/*
 * Starts the engine player's activity and then asks the Play Store country detector for the
 * country code, printing whatever reaches the success or failure callback.
 */
import com.dravario.playstorecountrydetector.CountryCodeCallBack;
import com.dravario.playstorecountrydetector.PlayStoreCountryDetector;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine scripts' part: asks the store's country code while the player's activity runs. Run: mvn test -Dtest=CountryCodeExample */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeExample {
    @Test
    public void run() {
        // The activity is built and set up before the request, so the detector runs while an
        // engine activity exists.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The test neither waits for nor checks which callback runs; each only prints what it is
        // handed.
        new PlayStoreCountryDetector().getCountryCodeAsync(new CountryCodeCallBack() {
            public void onSuccess(String countryCode) { System.out.println("getCountryCodeAsync -> onSuccess(" + countryCode + ")"); }
            public void onFailed(String errorMessage) { System.out.println("getCountryCodeAsync -> onFailed(" + errorMessage + ")"); }
        });
    }
}
