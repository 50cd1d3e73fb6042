/*
 * Shows a login form that takes an e-mail or an 11-digit CPF plus a password, posts them to
 * "auth-login" through ApiAuth, and on success passes the response to ApiAuth.accept before
 * calling onLogin. When access is saved on the device, a biometric path also appears.
 * authenticateWithBiometrics shows a BiometricPrompt, restores the token stored in
 * SecureCredentials and calls "auth-resume". Screen state sits in MutableState holders that are
 * passed by reference into that helper, so its callbacks can change the loading, error and
 * biometric flags that drive the UI. On entry, two LaunchedEffects check the saved data and may
 * start one automatic biometric attempt.
 */
package br.com.draberen.app.ui.screens

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import br.com.draberen.app.auth.ApiAuth
import br.com.draberen.app.auth.SecureCredentials
import br.com.draberen.app.ui.components.BrandMark
import br.com.draberen.app.ui.components.CpfVisualTransformation
import br.com.draberen.app.ui.components.PasswordVisibilityIcon
import org.json.JSONObject

@Composable
fun LoginScreen(onBack: () -> Unit, onLogin: () -> Unit, onRegister: () -> Unit) {
    val context = LocalContext.current
    val email = rememberSaveable { mutableStateOf("") }
    // The password uses plain remember, not rememberSaveable, so it is not written to saved
    // instance state and is lost when the activity is recreated.
    val password = remember { mutableStateOf("") }
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    // This flag and biometricAvailable both start from hasSaved, so a device with stored access
    // opens with the box ticked and the fingerprint button shown.
    val keepLogged = rememberSaveable { mutableStateOf(SecureCredentials.hasSaved(context)) }
    val loading = remember { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf("") }
    val biometricAvailable = rememberSaveable { mutableStateOf(SecureCredentials.hasSaved(context)) }
    // Saveable so that rotating the screen does not open the prompt automatically a second time.
    val autoBiometricAttempted = rememberSaveable { mutableStateOf(false) }

    // Runs once when the screen enters composition. If load returns data, the saved e-mail
    // prefills the identifier. If hasSaved reported data but load returns null, the store is
    // cleared and both flags drop, so biometrics stop being offered.
    LaunchedEffect(Unit) {
        val saved = SecureCredentials.load(context)
        if (saved != null) {
            email.value = saved.email
        } else if (biometricAvailable.value) {
            SecureCredentials.clear(context)
            biometricAvailable.value = false
            keepLogged.value = false
        }
    }

    // Keyed on biometricAvailable, so it runs again whenever that flag changes. Loading again
    // ensures credentials really exist, and autoBiometricAttempted limits this to one automatic
    // prompt.
    LaunchedEffect(biometricAvailable.value) {
        if (biometricAvailable.value && !autoBiometricAttempted.value && SecureCredentials.load(context) != null) {
            autoBiometricAttempted.value = true
            authenticateWithBiometrics(context, loading, error, biometricAvailable, onLogin)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
        Spacer(Modifier.height(16.dp))
        BrandMark()
        Spacer(Modifier.height(34.dp))
        Text("Bem-vindo de volta", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Entre para acompanhar sua participação.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            email.value,
            { value ->
                // Input made only of digits, dots and dashes is treated as a CPF
                email.value = if (value.all { it.isDigit() || it == '.' || it == '-' }) {
                    // Typing "123.456.789-09" stores "12345678909"; digits past the eleventh are
                    // dropped. Any letter or '@' keeps the text as typed.
                    value.filter { it.isDigit() }.take(11)
                } else {
                    value
                }
            },
            Modifier.fillMaxWidth(),
            label = { Text("E-mail ou CPF") },
            singleLine = true,
            visualTransformation = if (email.value.all { it.isDigit() } && email.value.isNotEmpty()) CpfVisualTransformation else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Senha") }, singleLine = true, visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), trailingIcon = { IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) { PasswordVisibilityIcon(passwordVisible.value) } })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                keepLogged.value,
                {
                    // Unticking wipes stored access at once and hides the biometric button.
                    // Ticking it again stores nothing until the next successful password login.
                    keepLogged.value = it
                    if (!it) {
                        SecureCredentials.clear(context)
                        biometricAvailable.value = false
                    }
                }
            )
            Text("Salvar acesso neste dispositivo")
        }
        TextButton(
            onClick = {
                if (email.value.isBlank()) {
                    error.value = "Digite seu e-mail ou CPF."
                } else {
                    // The data argument is ignored. A null message shows the same generic text
                    // whether or not the account exists.
                    ApiAuth.request("auth-recover", JSONObject().put("identifier", email.value)) { _, message ->
                        error.value = message ?: "Se houver cadastro, enviaremos as instruções para o e-mail vinculado."
                    }
                }
            },
        ) { Text("Esqueci minha senha") }
        // The error line is hidden whenever the message is blank, so an empty server message shows
        // nothing.
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                val shouldSave = keepLogged.value
                loading.value = true
                error.value = ""
                ApiAuth.request(
                    "auth-login",
                    JSONObject()
                        .put("identifier", email.value.trim())
                        .put("password", password.value)
                        .put("remember", shouldSave)
                ) { data, message ->
                    loading.value = false
                    // shouldSave was read when the button was clicked, so toggling the box during
                    // the request does not change what is passed to accept or shown as
                    // biometricAvailable.
                    if (data != null) {
                        ApiAuth.accept(context, data, shouldSave)
                        biometricAvailable.value = shouldSave
                        onLogin()
                    } else {
                        // A null message becomes an empty string, which by the blank check above
                        // shows no error text.
                        error.value = message.orEmpty()
                    }
                }
            },
            Modifier.fillMaxWidth().height(52.dp),
            enabled = email.value.isNotBlank() && password.value.isNotBlank() && !loading.value,
        ) {
            if (loading.value) CircularProgressIndicator(strokeWidth = 2.dp)
            else Text("Entrar", fontWeight = FontWeight.Bold)
        }
        if (biometricAvailable.value) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = { authenticateWithBiometrics(context, loading, error, biometricAvailable, onLogin) },
                Modifier.fillMaxWidth().height(52.dp),
                enabled = !loading.value,
            ) {
                Icon(Icons.Default.Fingerprint, null)
                Spacer(Modifier.width(8.dp))
                Text("Entrar com biometria", fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(12.dp))
        TextButton(onRegister, Modifier.fillMaxWidth()) { Text("Criar conta") }
    }
}

/**
 * Shared by the automatic attempt and the fingerprint button. It returns without a message if a
 * request is already loading or the context is not a FragmentActivity, which BiometricPrompt
 * requires.
 */
private fun authenticateWithBiometrics(
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    biometricAvailable: MutableState<Boolean>,
    onLogin: () -> Unit,
) {
    if (loading.value) return
    val activity = context as? FragmentActivity ?: return
    val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    // Strong biometrics or the device's screen lock both count. Any result other than
    // BIOMETRIC_SUCCESS shows setup guidance instead of a prompt.
    val capability = BiometricManager.from(context).canAuthenticate(authenticators)
    if (capability != BiometricManager.BIOMETRIC_SUCCESS) {
        error.value = "Configure biometria ou bloqueio de tela nas configurações do celular."
        return
    }
    // Set before the prompt opens, so both login buttons stay disabled until a callback resets it.
    loading.value = true
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(context),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Credentials are read again after the user confirms, because the store may have
                // been cleared while the prompt was open.
                val saved = SecureCredentials.load(context)
                if (saved == null) {
                    loading.value = false
                    biometricAvailable.value = false
                    SecureCredentials.clear(context)
                    error.value = "Entre com sua senha e marque Salvar acesso neste dispositivo."
                    return
                }
                // The saved token is placed on ApiAuth before "auth-resume" is requested, and it
                // is reset to empty if that call fails.
                ApiAuth.token = saved.token
                loading.value = true
                ApiAuth.request("auth-resume") { data, message ->
                    loading.value = false
                    if (data != null) {
                        ApiAuth.accept(context, data, true)
                        onLogin()
                    } else {
                        ApiAuth.token = ""
                        // Only a message containing "Sessão expirada" wipes saved access. Other
                        // failures keep it, so biometric login can be tried again.
                        if (message?.contains("Sessão expirada") == true) {
                            SecureCredentials.clear(context)
                            biometricAvailable.value = false
                        }
                        error.value = message.orEmpty()
                    }
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                loading.value = false
                // User cancel and the negative button only end loading silently. Other errors show
                // the platform's text.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    error.value = errString.toString()
                }
            }
        },
    )
    // DEVICE_CREDENTIAL is among the allowed authenticators, so no negative button text is set.
    // The prompt itself offers the PIN, pattern or password fallback.
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Entrar no Invex+")
            .setSubtitle("Confirme sua identidade para acessar")
            .setAllowedAuthenticators(authenticators)
            .build(),
    )
}
