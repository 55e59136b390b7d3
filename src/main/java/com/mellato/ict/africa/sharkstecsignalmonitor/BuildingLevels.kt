/*
 * A two-value choice for how many floors a building has: one story or several.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

enum class BuildingLevels { SINGLE_STORY, MULTI_STORY }
