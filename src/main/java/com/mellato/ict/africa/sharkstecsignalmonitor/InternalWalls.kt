package com.mellato.ict.africa.sharkstecsignalmonitor

// Enum for internal wall construction
enum class InternalWalls { DRYWALL, BRICK_CONCRETE, STEEL_INDUSTRIAL }
