/*
 * Room type converters that store each survey enum as its constant name and read it back with
 * valueOf; null maps to null in both directions.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.room.TypeConverter

class SurveyConverters {
    @TypeConverter
    fun fromBuildingSize(value: BuildingSize?): String? = value?.name

    /**
     * valueOf throws IllegalArgumentException for a stored name that is no longer in the enum, so
     * renaming a constant breaks reading existing rows.
     */
    @TypeConverter
    fun toBuildingSize(value: String?): BuildingSize? =
        value?.let { BuildingSize.valueOf(it) }

    @TypeConverter
    fun fromBuildingLevels(value: BuildingLevels?): String? = value?.name

    @TypeConverter
    fun toBuildingLevels(value: String?): BuildingLevels? =
        value?.let { BuildingLevels.valueOf(it) }

    @TypeConverter
    fun fromInternalWalls(value: InternalWalls?): String? = value?.name

    @TypeConverter
    fun toInternalWalls(value: String?): InternalWalls? =
        value?.let { InternalWalls.valueOf(it) }

    @TypeConverter
    fun fromCeilingType(value: CeilingType?): String? = value?.name

    @TypeConverter
    fun toCeilingType(value: String?): CeilingType? =
        value?.let { CeilingType.valueOf(it) }

    @TypeConverter
    fun fromCoverageGoal(value: CoverageGoal?): String? = value?.name

    @TypeConverter
    fun toCoverageGoal(value: String?): CoverageGoal? =
        value?.let { CoverageGoal.valueOf(it) }
}
