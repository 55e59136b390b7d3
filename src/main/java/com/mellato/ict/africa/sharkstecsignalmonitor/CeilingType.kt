package com.mellato.ict.africa.sharkstecsignalmonitor

// Enum for ceiling type
enum class CeilingType { SUSPENDED_ACOUSTIC, SOLID_CONCRETE_EXPOSED }
