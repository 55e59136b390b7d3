package com.mellato.ict.africa.sharkstecsignalmonitor

// Made by the build from pom.xml's properties (mvn -Dsupabase.url=... points a setting elsewhere).
object BuildConfig {
    const val APPLICATION_ID = "${android.package}"
    const val VERSION_CODE = ${version.code}
    const val VERSION_NAME = "${version.name}"
    const val SUPABASE_URL = "${supabase.url}"
    const val SUPABASE_KEY = "${supabase.key}"
    const val UPDATE_URL = "${update.url}"
    const val PAYFAST_URL = "${payfast.url}"
    const val SPEEDTEST_URL = "${speedtest.url}"
    const val PING_URL = "${ping.url}"
    const val OPENCELLID_URL = "${opencellid.url}"
    const val OPENCELLID_KEY = "${opencellid.key}"
}
