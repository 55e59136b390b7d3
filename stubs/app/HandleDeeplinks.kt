// Stand-in for supabase-kt's Android-only handleDeeplinks (not served with the JVM artifacts): imports the session a sign-in redirect carries, with the JVM client.
package io.github.jan.supabase.auth

import android.content.Intent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A redirect whose fragment holds access_token/refresh_token (implicit flow) is imported as it is; one
 * whose query holds a code (PKCE flow) is exchanged for a session. Any other intent is left alone.
 */
@OptIn(SupabaseInternal::class)
fun SupabaseClient.handleDeeplinks(intent: Intent, onSessionSuccess: (UserSession) -> Unit = {}) {
    val data = intent.data ?: return
    val fragment = data.fragment
    val code = data.getQueryParameter("code")
    when {
        fragment != null && "access_token=" in fragment -> auth.parseFragmentAndImportSession(fragment, onSessionSuccess)
        code != null -> CoroutineScope(Dispatchers.IO).launch {
            runCatching { auth.exchangeCodeForSession(code) }.onSuccess(onSessionSuccess)
        }
    }
}
