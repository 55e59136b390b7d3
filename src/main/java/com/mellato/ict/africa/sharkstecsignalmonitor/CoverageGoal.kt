package com.mellato.ict.africa.sharkstecsignalmonitor

// Enum for coverage goal
enum class CoverageGoal { WHOLE_BUILDING, SPECIFIC_ROOMS }
