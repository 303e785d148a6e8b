/*
 * Creates a new Compose float state starting at 1F on each call, so callers never share one.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProgressStateFactory : () -> MutableState<Float> {
    override fun invoke() = mutableStateOf(value = 1F)
}
