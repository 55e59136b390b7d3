/*
 * Builds an edit block that makes sure a user ID is stored.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * A missing ID becomes a random UUID; either way it is stored and returned through id.element.
 */
private fun UserPreferencesRepository.userIdEditor(id: Ref.ObjectRef<String>): suspend (MutablePreferences) -> Unit =
{ preferences ->
id.element = preferences[USER_ID] ?: UUID.randomUUID().toString()
preferences[USER_ID] = id.element
}
