package com.mellato.ict.africa.sharkstecsignalmonitor

import android.app.Application

class SignalMonitorApp : Application()
