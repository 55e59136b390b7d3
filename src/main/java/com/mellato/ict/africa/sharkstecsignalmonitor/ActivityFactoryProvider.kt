/*
 * Hands out the activity's default ViewModelProvider.Factory, reading it from the activity each
 * time it is invoked.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ActivityFactoryProvider(
    private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
