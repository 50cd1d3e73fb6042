/*
 * Collects name, CPF, e-mail and phone and sends them to auth-register. On success it records the
 * e-mail as a pending registration before passing phone and e-mail to onRegistered. The four
 * fields survive recreation through rememberSaveable, while loading and error use plain remember
 * and start over. The button stays disabled until every field is non-blank and no request is
 * running, which also blocks a second submit while one is pending.
 */
package br.com.draberen.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.draberen.app.auth.ApiAuth
import br.com.draberen.app.ui.components.BrandMark
import br.com.draberen.app.ui.components.CpfVisualTransformation
import org.json.JSONObject

@Composable
fun RegisterScreen(onBack: () -> Unit, onRegistered: (phone: String, email: String) -> Unit) {
    val context = LocalContext.current
    var name by rememberSaveable { mutableStateOf("") }
    var cpf by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 40.dp)) {
        BrandMark()
        Spacer(Modifier.height(24.dp))
        Text("Criar conta", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Enviaremos um link ao seu e-mail para definir a senha.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome completo") }, singleLine = true)
        // Keeps only digits, up to 11, so pasting "123.456.789-01" stores 12345678901, and the
        // mask draws the separators back.
        OutlinedTextField(cpf, { cpf = it.filter(Char::isDigit).take(11) }, Modifier.fillMaxWidth(), label = { Text("CPF") }, singleLine = true, visualTransformation = CpfVisualTransformation, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // Spaces at either end are dropped as they are typed, so the trimmed address is the one
        // sent and saved as pending.
        OutlinedTextField(email, { email = it.trim() }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        // Uses the same digit filter and 11-digit cap as the CPF, but with no mask.
        OutlinedTextField(phone, { phone = it.filter(Char::isDigit).take(11) }, Modifier.fillMaxWidth(), label = { Text("Celular com DDD") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                loading = true; error = ""
                ApiAuth.request("auth-register", JSONObject().put("name", name.trim()).put("cpf", cpf).put("email", email).put("phone", phone)) { data, message ->
                    loading = false
                    // On failure the text is the server's "error" field or ApiAuth's generic
                    // message; orEmpty only covers a null.
                    if (data != null) {
                        // Cadastro pendente: DrabeRenApp abre a verificacao de e-mail no proximo inicio.
                        context.getSharedPreferences("draberen_registration", Context.MODE_PRIVATE)
                            .edit().putString("pending_email", email).apply()
                        onRegistered(phone, email)
                    } else error = message.orEmpty()
                }
            },
            Modifier.fillMaxWidth().height(52.dp),
            enabled = name.isNotBlank() && cpf.isNotBlank() && email.isNotBlank() && phone.isNotBlank() && !loading,
        ) {
            // While waiting, the spinner replaces the label, and enabled is false at the same
            // time.
            if (loading) CircularProgressIndicator(strokeWidth = 2.dp)
            else Text("Criar conta", fontWeight = FontWeight.Bold)
        }
        TextButton(onBack, Modifier.fillMaxWidth()) { Text("Voltar") }
    }
}
