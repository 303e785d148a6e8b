/*
 * Ties a countdown timer's visibility and animation to the host lifecycle. Stopping hides the
 * timer and halts the animation, while starting shows it again only if the animated value is above
 * zero. Other lifecycle events are ignored.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RewardedCountDownTimerObserver(
    private val scope: CoroutineScope,
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val state: MutableState<Boolean>,
) : LifecycleEventObserver {
    override fun onStateChanged(
        owner: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                state.setTimerVisible(false)
                // stop() is a suspend call, so it runs in a coroutine on the given scope after
                // visibility is already cleared.
                scope.launch {
                    animatable.stop()
                }
            }

            // At 0f the timer stays hidden after a restart; at 0.4f it is shown again.
            Lifecycle.Event.ON_START -> if (animatable.value > 0f) {
                state.setTimerVisible(true)
            }

            else -> Unit
        }
    }
}
