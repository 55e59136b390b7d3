package com.mellato.ict.africa.sharkstecsignalmonitor

import android.app.Application
import androidx.room.Room

class SignalMonitorApp : Application() {
    val database: SurveyDatabase by lazy { Room.databaseBuilder(this, SurveyDatabase::class.java, "survey_database").build() }
}
