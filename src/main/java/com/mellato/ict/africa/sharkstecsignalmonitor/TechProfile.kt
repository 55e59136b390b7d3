/*
 * Holds a technician profile that kotlinx serialization reads and writes, with the snake_case
 * property names used as field names and defaults filling any omitted field.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlinx.serialization.Serializable

@Serializable
data class TechProfile(
    val id: String,
    val company_name: String? = null,
    val tech_name: String? = null,
    val subscription_status: String = "inactive",
    val is_setup_complete: Boolean = false,
    val active_device_id: String? = null,
    val device_name: String? = null,
    val trial_ends_at: String? = null,
    val is_pro: Boolean = false,
    val has_override: Boolean = false,
    val updated_at: String? = null
) {
    /**
     * These getters have no backing field, so serialization skips them; they only mirror the
     * snake_case values.
     */
    val isPro: Boolean get() = is_pro
    val subscriptionStatus: String get() = subscription_status
}
