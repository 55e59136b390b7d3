/*
 * Function object that returns the activity's default ViewModel factory, read from the activity at
 * each call rather than at construction.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Provides the Activity's default ViewModel factory
class MainActivityViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
