package com.mellato.ict.africa.sharkstecsignalmonitor

import android.provider.Settings
import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The ID reaches the caller through id.element because the edit block returns Unit; an already
 * stored non-empty ID is kept.
 */
private fun UserPreferencesRepository.deviceIdEditor(id: Ref.ObjectRef<String>): suspend (MutablePreferences) -> Unit =
{ preferences ->
id.element = preferences[DEVICE_ID] ?: ""
if (id.element.isEmpty()) {
// Use ANDROID_ID as the device ID when none is stored yet.
var androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

// Huawei devices without a usable ANDROID_ID get the fallback ID instead
if (isHuawei() && (androidId == null || androidId.isBlank() || androidId == "9774d56d682e549c")) {
id.element = getHuaweiFallbackId()
} else {
// A random UUID is used only when ANDROID_ID is null.
id.element = androidId ?: UUID.randomUUID().toString()
}
preferences[DEVICE_ID] = id.element
}
}
