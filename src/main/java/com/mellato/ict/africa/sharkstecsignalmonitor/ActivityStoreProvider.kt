/*
 * Yields the activity's ViewModelStore on each call, so view models obtained through it are scoped
 * to that activity.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ActivityStoreProvider(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
