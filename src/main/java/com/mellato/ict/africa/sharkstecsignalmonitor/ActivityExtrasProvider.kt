/*
 * Supplies the CreationExtras for creating a view model, using the caller's producer when given
 * and the activity's defaults otherwise.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class ActivityExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
