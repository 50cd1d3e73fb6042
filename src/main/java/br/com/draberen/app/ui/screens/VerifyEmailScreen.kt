/*
 * Tells the user where the link went and lets them ask auth-registration-status whether the e-mail
 * has been confirmed. Only a reply with verified set to true moves on through onVerified. A failed
 * call shows its error text and an unconfirmed one shows a reminder, both in the same message
 * line.
 */
package br.com.draberen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.draberen.app.auth.ApiAuth
import br.com.draberen.app.ui.components.BrandMark
import org.json.JSONObject

@Composable
fun VerifyEmailScreen(email: String, onVerified: () -> Unit, onBack: () -> Unit) {
    // Uses plain remember, so after recreation the button is enabled again and the message is
    // empty.
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 40.dp)) {
        BrandMark()
        Spacer(Modifier.height(34.dp))
        Text("Confirme seu e-mail", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Enviamos um link para $email. Abra-o neste celular para definir sua senha.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        // One line carries both the error and the reminder, drawn in the primary colour.
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
        // There is no spinner; the button is simply disabled until the reply arrives, which stops
        // repeated status queries.
        Button(
            onClick = {
                loading = true; message = ""
                ApiAuth.request("auth-registration-status", JSONObject().put("email", email)) { data, error ->
                    loading = false
                    // The null check must come first so that data is non-null below. A reply
                    // without "verified" reads as false and gets the reminder.
                    when {
                        data == null -> message = error.orEmpty()
                        data.optBoolean("verified") -> onVerified()
                        else -> message = "Seu cadastro ainda não foi confirmado. Abra o link enviado ao seu e-mail."
                    }
                }
            },
            Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading,
        ) { Text("Já confirmei", fontWeight = FontWeight.Bold) }
        TextButton(onBack, Modifier.fillMaxWidth()) { Text("Voltar") }
    }
}
