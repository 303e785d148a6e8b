/*
 * Drives a rewarded countdown timer observer through stop and start lifecycle events at two
 * progress values, and prints whether the timer is visible after each event. The observer is built
 * with the same Animatable progress and visibility state the test holds, so snapping progress
 * before a pass sets what the observer sees, and reading the state afterwards shows its effect.
 */
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer.RewardedCountDownTimerObserver
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ad renderer's part: sends stop and start with time left, then at 0. Run: mvn test -Dtest=CountdownTimerExample */
@RunWith(RobolectricTestRunner::class)
class CountdownTimerExample {
    @Test
    fun run() = runBlocking {
        val owner = object : LifecycleOwner {
            // Reading lifecycle throws, so the run only gets through if onStateChanged never asks
            // the owner for it.
            override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
        }
        val progress = Animatable(0.6f)
        val visible = mutableStateOf(true)
        // The runBlocking scope is passed as the observer's coroutine scope.
        val observer = RewardedCountDownTimerObserver(this, progress, visible)
        // Two passes: first with 0.6 of the timer left, then with 0.
        for (value in listOf(0.6f, 0f)) {
            progress.snapTo(value)
            // Each pass sends ON_STOP before ON_START and prints visibility after each, giving
            // four lines in all.
            for (event in listOf(Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_START)) {
                observer.onStateChanged(owner, event)
                println("value $value, $event -> timer visible = ${visible.value}")
            }
        }
    }
}
