package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import androidx.compose.runtime.MutableState

/**
 * Shows (true) or hides (false) the countdown timer held by this state.
 */
internal fun MutableState<Boolean>.setTimerVisible(visible: Boolean) {
    value = visible
}
