package com.mellato.ict.africa.sharkstecsignalmonitor

import io.github.jan.supabase.SupabaseClient

/** The Supabase client handed to the subscription view model. */
class SupabaseApi(val client: SupabaseClient)
