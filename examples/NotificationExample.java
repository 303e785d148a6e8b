/*
 * Asks a notification status checker whether notifications are enabled, once with the notification
 * manager's shadow set to enabled and once set to disabled.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lorlatro.notificationlibrary.NotificationStatusChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The caller's part: asks the checker with notifications on, then off. Run: mvn test -Dtest=NotificationExample */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One checker serves both calls, so any difference between the two lines comes from the
        // shadow setting flipped between them.
        NotificationStatusChecker checker = new NotificationStatusChecker(app);
        // The shadow sets the enabled flag the notification manager reports to callers.
        shadowOf(manager).setNotificationsEnabled(true);
        System.out.println("notifications on  -> areNotificationsEnabled() = " + checker.areNotificationsEnabled());
        shadowOf(manager).setNotificationsEnabled(false);
        System.out.println("notifications off -> areNotificationsEnabled() = " + checker.areNotificationsEnabled());
    }
}
