package com.mellato.signalmonitor.data.repository

import com.mellato.ict.africa.sharkstecsignalmonitor.TechProfileRepository

/** The subscription fields live on the technician's profile, so its repository serves them. */
typealias SubscriptionRepository = TechProfileRepository
