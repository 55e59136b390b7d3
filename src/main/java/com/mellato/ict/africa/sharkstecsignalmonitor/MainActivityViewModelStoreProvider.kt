/*
 * Function object that returns the activity's ViewModelStore, read from the activity at each call,
 * not captured.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

// Provides the Activity's ViewModelStore
class MainActivityViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
