/*
 * Holds a subscription record as four string fields, compared by value.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

data class SubscriptionEntity(
    val id: String,
    val user_id: String,
    val status: String,
    val expires_at: String
)
