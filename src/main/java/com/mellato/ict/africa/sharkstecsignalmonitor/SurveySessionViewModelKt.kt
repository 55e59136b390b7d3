package com.mellato.ict.africa.sharkstecsignalmonitor
