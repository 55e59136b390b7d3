/*
 * Reads plan state from SubscriptionViewModel on each composition and passes each button press to
 * it as a call. Checkout takes two steps: the Subscribe button asks the view model for checkout
 * data, and when checkoutData becomes non-null the effect below opens it in a browser, then clears
 * it. The code and e-mail fields are local text state, passed as typed when their buttons are
 * pressed.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The subscription page: the current plan state, PayFast checkout (opened in the browser),
 * redeem a code, cancel, and change the account e-mail.
 */
@Composable
fun SubscriptionScreen(viewModel: SubscriptionViewModel, userId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Read from the view model's state values, so the screen recomposes when any of them change.
    val isPro = viewModel.isProUser.value
    val status = viewModel.subscriptionStatus.value
    val checkout = viewModel.checkoutData.value
    var code by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }

    // System back goes to onBack, the same as the Back button.
    BackHandler(onBack = onBack)
    // The checkout form is handed to the browser as a GET to the process URL with its fields.
    LaunchedEffect(checkout) {
        // Clearing the data afterwards sets it to null, which restarts this effect, and the effect
        // stops at this check. Each checkout is therefore opened once.
        if (checkout != null) {
            // Each dataMap pair is added as an encoded query parameter after anything already in
            // processUrl.
            val uri = Uri.parse(checkout.processUrl).buildUpon().apply {
                checkout.dataMap.forEach { (key, value) -> appendQueryParameter(key, value) }
            }.build()
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is not an
                // activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                // A failed launch only shows a toast, and the checkout data is still cleared
                // below.
                android.widget.Toast.makeText(context, "No browser found", android.widget.Toast.LENGTH_SHORT).show()
            }
            viewModel.clearCheckoutData()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("Subscription", color = Color.White)
        // Pro takes priority over the status text; with neither, "unknown" shows.
        Text("Status: ${if (isPro) "Pro" else status ?: "unknown"}", color = Color.White)
        if (viewModel.isTrialActive.value) {
            Text("Trial: ${viewModel.daysRemaining.intValue} days left", color = Color.White)
        }
        // Exactly one of subscribe or cancel is shown, chosen by isPro, and subscribe always asks
        // for the pro_monthly plan.
        if (!isPro) {
            Button(onClick = { viewModel.startPayFastCheckout(context, userId, "pro_monthly") }) { Text("Subscribe with PayFast") }
        } else {
            OutlinedButton(onClick = { viewModel.cancelSubscription(context, userId) }) { Text("Cancel subscription") }
        }
        OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Redemption code") }, singleLine = true)
        // The code goes to the view model as typed, blank or not, and the field is not cleared
        // afterwards.
        Button(onClick = { viewModel.redeemCode(code, context) }) { Text("Redeem") }
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("New e-mail") }, singleLine = true)
        Button(onClick = { viewModel.updateEmail(email, context) }) { Text("Change e-mail") }
    }
}
