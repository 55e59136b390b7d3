/*
 * Fixed set of three kinds under which catalog items are classified.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

enum class HardwareCategory {
    BOOSTER,
    DONOR_ANTENNA,
    SERVER_ANTENNA
}
