package com.mellato.ict.africa.sharkstecsignalmonitor

// Enum for building size
enum class BuildingSize { SMALL, MEDIUM, LARGE, CUSTOM }
