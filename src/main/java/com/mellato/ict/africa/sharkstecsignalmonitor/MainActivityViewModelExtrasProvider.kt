package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

// Provides CreationExtras from the supplied producer, falling back to the
// Activity's default extras.
class MainActivityViewModelExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * The fallback applies only when no producer is given, since a producer always returns
     * non-null extras.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
