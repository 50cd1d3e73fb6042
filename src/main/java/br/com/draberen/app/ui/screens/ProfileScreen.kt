/*
 * Renders the account profile screen: on first entry it loads the profile through
 * ApiAuth.request("my-profile"), then lists each account card and the associate's contact data.
 * Changing e-mail or phone is a two-step flow driven by shared state: intent picks the field, a
 * blank challengeId shows the request step (new value plus app password), and a filled challengeId
 * shows the confirm step (six-digit codes). A successful confirmation clears the flow and calls
 * load() again. While loading is true every input and button is disabled, and status holds the
 * latest server message or error.
 */
package br.com.draberen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.draberen.app.auth.ApiAuth
import br.com.draberen.app.auth.SecureCredentials
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

@Composable
fun ProfileScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val associate = remember { mutableStateOf<JSONObject?>(null) }
    val accounts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val identifier = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // Blank means no change flow is open; otherwise "email" or "phone". This, targetValue and
    // challengeId use rememberSaveable and survive activity recreation, while the password and
    // codes use remember and do not.
    val intent = rememberSaveable { mutableStateOf("") }
    val targetValue = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Set from the code-request response; blank or not decides which step of the change flow is
    // drawn.
    val challengeId = rememberSaveable { mutableStateOf("") }
    val oldCode = remember { mutableStateOf("") }
    val newCode = remember { mutableStateOf("") }

    // Fetches the profile and accounts, and refreshes the stored session data.
    fun load() {
        loading.value = true
        ApiAuth.request("my-profile") { response, error ->
            loading.value = false
            if (response != null) {
                identifier.value = response.optString("identifier")
                // getJSONObject throws if "associate" is missing, unlike the opt* reads around it.
                associate.value = response.getJSONObject("associate")
                val items = response.optJSONArray("accounts")
                // A missing "accounts" array gives an empty list, so no account cards are drawn.
                accounts.value = if (items == null) emptyList() else (0 until items.length()).map { items.getJSONObject(it) }
                // The third argument is whether SecureCredentials reports saved credentials for
                // this context.
                ApiAuth.accept(context, response, SecureCredentials.hasSaved(context))
            } else {
                // A null error gives an empty status, which hides the status line at the bottom.
                status.value = error.orEmpty()
            }
        }
    }

    // Keyed on Unit, so load() runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = onBack) { Text("← Voltar ao aplicativo") }
        Text("Minha Conta", style = MaterialTheme.typography.headlineMedium)
        if (loading.value) CircularProgressIndicator()
        // Falls back to a fixed label while the identifier is blank, e.g. before the first load
        // finishes.
        Text(if (identifier.value.isBlank()) "Identificação Invex" else identifier.value, style = MaterialTheme.typography.titleLarge)
        accounts.value.forEach { account ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp)) {
                    Text(account.getString("account"), style = MaterialTheme.typography.titleLarge)
                    Text("Carteira: ${account.getString("name")} · ${account.getString("code")}")
                    // Missing capital shows as 0.0; formatting uses the pt-BR currency format, so
                    // 1234.5 becomes "R$ 1.234,50".
                    Text("Capital nesta carteira: ${NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(account.optDouble("capital", 0.0))}")
                }
            }
        }
        associate.value?.let { profile ->
            Text("Nome: ${profile.optString("name")}")
            // Only an 11-character value is masked, e.g. "12345678901" becomes "123.456.789-01";
            // any other length is shown unchanged.
            Text("CPF: ${profile.optString("cpf").let { if (it.length == 11) "${it.substring(0, 3)}.${it.substring(3, 6)}.${it.substring(6, 9)}-${it.substring(9)}" else it }}")
            Text("E-mail: ${profile.optString("email")}")
            Text("Celular: ${profile.optString("phone")}")
            Text("Nome, CPF e identificação da conta não podem ser alterados pelo app.", style = MaterialTheme.typography.bodySmall)

            if (intent.value.isBlank()) {
                // Opening a flow clears the previous target value and status.
                OutlinedButton({ intent.value = "email"; targetValue.value = ""; status.value = "" }, Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Alterar e-mail") }
                OutlinedButton({ intent.value = "phone"; targetValue.value = ""; status.value = "" }, Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Alterar celular") }
            } else {
                Text(if (intent.value == "email") "Alterar e-mail" else "Alterar celular", style = MaterialTheme.typography.titleLarge)
                if (challengeId.value.isBlank()) {
                    // For phone, input keeps only digits and at most 11 of them, so "(11)
                    // 98765-4321" becomes "11987654321"; e-mail text is kept as typed.
                    OutlinedTextField(targetValue.value, { targetValue.value = if (intent.value == "phone") it.filter(Char::isDigit).take(11) else it }, label = { Text(if (intent.value == "email") "Novo e-mail" else "Novo celular com DDD") }, keyboardOptions = KeyboardOptions(keyboardType = if (intent.value == "email") KeyboardType.Email else KeyboardType.Phone), singleLine = true, modifier = Modifier.fillMaxWidth(), enabled = !loading.value)
                    OutlinedTextField(password.value, { password.value = it }, label = { Text("Senha do app") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, modifier = Modifier.fillMaxWidth(), enabled = !loading.value)
                    Text(if (intent.value == "email") "Enviaremos um código ao e-mail atual e outro ao novo." else "O código será enviado ao e-mail cadastrado para autorizar a mudança. Não é uma validação por SMS do novo número.", style = MaterialTheme.typography.bodySmall)
                    // Enabled only when not loading and both the new value and the password are
                    // non-blank.
                    Button({
                        loading.value = true
                        ApiAuth.request("profile-code-request", JSONObject().put("field", intent.value).put("value", targetValue.value).put("password", password.value)) { response, error ->
                            loading.value = false
                            // The password is cleared on success and on failure, so a retry needs
                            // it typed again.
                            password.value = ""
                            // Storing the challenge id moves the screen to the confirmation step.
                            if (response != null) { challengeId.value = response.getString("challenge_id"); status.value = response.optString("message") }
                            else status.value = error.orEmpty()
                        }
                    }, enabled = !loading.value && targetValue.value.isNotBlank() && password.value.isNotBlank()) { Text("Enviar códigos") }
                } else {
                    Text("Confirmando: ${targetValue.value}\nOs códigos expiram em 10 minutos.")
                    OutlinedTextField(oldCode.value, { oldCode.value = it.filter(Char::isDigit).take(6) }, label = { Text("Código enviado ao e-mail atual") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth(), enabled = !loading.value)
                    // Only the e-mail flow asks for a second code; for phone, newCode stays empty
                    // and is sent as an empty new_code.
                    if (intent.value == "email") OutlinedTextField(newCode.value, { newCode.value = it.filter(Char::isDigit).take(6) }, label = { Text("Código enviado ao novo e-mail") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth(), enabled = !loading.value)
                    // Enabled only with a six-digit old code and, for e-mail, a six-digit new
                    // code.
                    Button({
                        loading.value = true
                        ApiAuth.request("profile-code-confirm", JSONObject().put("challenge_id", challengeId.value).put("old_code", oldCode.value).put("new_code", newCode.value)) { response, error ->
                            loading.value = false
                            if (response != null) {
                                // Clears the flow so the change buttons reappear; targetValue is
                                // left and is reset when a flow is next opened.
                                intent.value = ""; challengeId.value = ""; oldCode.value = ""; newCode.value = ""
                                status.value = "Dados atualizados com sucesso."
                                // Reloads so the displayed contact data reflects the change;
                                // load() sets loading again until it responds.
                                load()
                            } else status.value = error.orEmpty()
                        }
                    }, enabled = !loading.value && oldCode.value.length == 6 && (intent.value != "email" || newCode.value.length == 6)) { Text("Confirmar alteração") }
                }
                // Abandons the flow at either step, discarding the challenge id and typed secrets;
                // disabled while a request is running.
                TextButton({ intent.value = ""; challengeId.value = ""; password.value = ""; oldCode.value = ""; newCode.value = ""; status.value = "" }, enabled = !loading.value) { Text("Cancelar") }
            }
        }
        // Shared by load, request and confirm, so only the most recent message or error is shown.
        if (status.value.isNotBlank()) Text(status.value)
    }
}
