/*
 * Drives RewardedCountDownTimerObserver with lifecycle events while a slow spring animation runs
 * on a fake frame clock. ON_STOP is expected to hide the timer and cancel the running animation
 * where it stands. ON_START is expected to show it again only when the value is above zero, and
 * every other event to leave the shown state alone. ProgressStateFactory is expected to give a
 * separate state starting at 1 on each call.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedCountDownTimerTest {
    /** One 16 ms frame per call, after letting the other coroutines run. */
    private object Frames : MonotonicFrameClock {
        var nanos = 0L
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
            yield()
            nanos += 16_000_000
            return onFrame(nanos)
        }
    }

    private val owner = object : LifecycleOwner {
        // Throws if read, so the test fails should the observer look at the owner's lifecycle
        // instead of acting on the event alone.
        override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
    }

    @Test
    fun stopHidesAndFreezesStartShowsOnlyAboveZero() = runBlocking(Frames) {
        val animatable = Animatable(1f)
        val state = mutableStateOf(true)
        val observer = RewardedCountDownTimerObserver(this, animatable, state)
        val others = Lifecycle.Event.values().filter { it != ON_STOP && it != ON_START }
        // A very low stiffness keeps the value strictly between 1 and 0 over the few frames the
        // test allows, so the stop can be seen freezing it mid-way.
        val run = launch { animatable.animateTo(0f, spring(stiffness = Spring.StiffnessVeryLow)) }
        repeat(5) { yield() }
        assertTrue(animatable.isRunning)

        observer.onStateChanged(owner, ON_STOP)
        assertFalse(state.value)
        repeat(5) { yield() }
        // Read after the stop has had a few turns to act; the equal reading after more turns shows
        // that no later frame moved it.
        val kept = animatable.value
        repeat(5) { yield() }
        assertTrue(run.isCancelled)
        assertFalse(animatable.isRunning)
        assertEquals(kept, animatable.value, 0f)
        assertTrue(kept > 0f && kept < 1f)

        others.forEach { observer.onStateChanged(owner, it) }
        assertFalse(state.value)
        observer.onStateChanged(owner, ON_START)
        assertTrue(state.value)
        others.forEach { observer.onStateChanged(owner, it) }
        assertTrue(state.value)

        // At zero, a stop followed by a start must leave the timer hidden.
        animatable.snapTo(0f)
        observer.onStateChanged(owner, ON_STOP)
        observer.onStateChanged(owner, ON_START)
        assertFalse(state.value)
    }

    @Test
    fun progressStateFactoryGivesANewStateAtOneEachCall() {
        val first = ProgressStateFactory()
        first.value = 0.5f
        val second = ProgressStateFactory()
        assertNotSame(first, second)
        assertEquals(1f, second.value, 0f)
        assertEquals(0.5f, first.value, 0f)
    }
}
