/*
 * Shows a form for setting a password using a token carried in an incoming link, and sends the
 * token and new password to ApiAuth.request under "auth-set-password". Both fields share one
 * visibility flag. The save button stays disabled until the input is valid and no request is
 * running. On success the fields are cleared and onFinished runs; otherwise the returned error
 * text is shown.
 */
package br.com.draberen.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import br.com.draberen.app.auth.ApiAuth
import br.com.draberen.app.ui.components.PasswordVisibilityIcon
import org.json.JSONObject

@Composable
fun CreatePasswordScreen(link: String, onFinished: () -> Unit) {
    val uri = Uri.parse(link)
    // The token may come in the query or in the fragment; the fragment is parsed as a query string.
    val token = uri.getQueryParameter("token") ?: Uri.parse("https://auth.example/?${uri.fragment.orEmpty()}").getQueryParameter("token").orEmpty()
    // The typed passwords use remember, so they are lost on configuration change, while the
    // visibility flag and message use rememberSaveable and survive it.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var visible by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 48.dp)) {
        Text("Definir sua senha")
        Text("Use no mínimo 6 caracteres. Prefira uma combinação de letras, números e símbolos.")
        // The eye icon toggles visible, which masks or unmasks both fields together.
        OutlinedTextField(password, { password = it }, label = { Text("Nova senha") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), trailingIcon = { IconButton({ visible = !visible }) { PasswordVisibilityIcon(visible) } })
        OutlinedTextField(confirm, { confirm = it }, label = { Text("Confirmar senha") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation())
        Text(message)
        // The limit counts UTF-8 bytes, not characters: 40 copies of "ç" make 80 bytes and keep
        // the button disabled. busy blocks resubmission until the callback runs. A null data
        // result with a null error shows an empty message.
        Button(onClick = { busy = true; ApiAuth.request("auth-set-password", JSONObject().put("token", token).put("password", password)) { data, error -> busy = false; if (data != null) { password=""; confirm=""; onFinished() } else message = error.orEmpty() } }, enabled = token.isNotBlank() && password.length >= 6 && password.toByteArray(Charsets.UTF_8).size <= 72 && password == confirm && !busy) { Text("Salvar senha") }
        // Leaves without submitting anything.
        TextButton(onClick = onFinished) { Text("Voltar") }
    }
}
