package br.com.draberen.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import br.com.draberen.app.auth.ApiAuth
import br.com.draberen.app.auth.SecureCredentials
import br.com.draberen.app.ui.screens.CreatePasswordScreen
import br.com.draberen.app.ui.screens.DashboardScreen
import br.com.draberen.app.ui.screens.DepositScreen
import br.com.draberen.app.ui.screens.LoginScreen
import br.com.draberen.app.ui.screens.ProfileScreen
import br.com.draberen.app.ui.screens.RegisterScreen
import br.com.draberen.app.ui.screens.StatementScreen
import br.com.draberen.app.ui.screens.VerifyEmailScreen
import br.com.draberen.app.ui.screens.WelcomeScreen

// Fluxo de telas do aplicativo, com estado simples no Compose (sem um
// framework de navegacao).
@Composable
fun DrabeRenApp(incomingLink: String? = null, onLinkHandled: () -> Unit = {}) {
    val context = LocalContext.current
    // E-mail de um cadastro ainda nao confirmado, salvo em SharedPreferences.
    val pendingEmailFromReg = context.getSharedPreferences(
        "draberen_registration", Context.MODE_PRIVATE
    ).getString("pending_email", "") ?: ""
    // A missing key and a whitespace-only e-mail both count as no pending registration.
    val hasPendingRegistration = pendingEmailFromReg.isNotBlank()
    // Decide a tela inicial: com cadastro pendente abre a verificacao de
    // e-mail; com credenciais salvas abre o login; caso contrario exibe a
    // tela Bem-vindo. A tela e os dados digitados sobrevivem a recriacao da
    // Activity via rememberSaveable.
    var screenName by rememberSaveable {
        // A pending registration wins over saved credentials. This initial value is used only on
        // first creation; after recreation the saved name is used.
        mutableStateOf(
            if (hasPendingRegistration) Screen.VerifyEmail.name
            else if (SecureCredentials.hasSaved(context)) Screen.Login.name
            else Screen.Welcome.name
        )
    }
    var pendingPhone by rememberSaveable { mutableStateOf("") }
    // Seeded from preferences only on first creation; later changes come from RegisterScreen.
    var pendingEmail by rememberSaveable { mutableStateOf(pendingEmailFromReg) }
    // Link de verificacao (web App Link ou deep link invex://) que abriu o app,
    // guardado para a tela de criacao de senha ler o token/email.
    var verificationLink by rememberSaveable { mutableStateOf("") }

    // Screen.valueOf throws IllegalArgumentException if the saved name matches no Screen constant.
    // The state holds names rather than enum values.
    val screen = Screen.valueOf(screenName)

    // Ao iniciar a composicao em uma rota autenticada (estado restaurado),
    // volta para o login.
    LaunchedEffect(Unit) {
        val authenticatedScreens = setOf(
            Screen.Dashboard,
            Screen.Deposit,
            Screen.Statement,
            Screen.Profile
        )
        // Runs once when this composable enters composition. It uses the screen from the first
        // composition, so a restored authenticated screen always goes to Login, even when
        // ApiAuth.token is still set.
        if (screen in authenticatedScreens) screenName = Screen.Login.name
    }
    // Volta para o login se uma rota autenticada for aberta sem token.
    LaunchedEffect(screenName) {
        val authenticatedScreens = setOf(
            Screen.Dashboard,
            Screen.Deposit,
            Screen.Statement,
            Screen.Profile
        )
        // Runs again on every screenName change, but only redirects when the token is blank.
        if (screen in authenticatedScreens && ApiAuth.token.isBlank()) {
            screenName = Screen.Login.name
        }
    }

    // Abre a criacao de senha quando o app e aberto por um link de
    // confirmacao de cadastro (web App Link https ou deep link invex://).
    LaunchedEffect(incomingLink) {
        if (!incomingLink.isNullOrBlank()) {
            verificationLink = incomingLink
            screenName = if (incomingLink.startsWith("invex://login")) Screen.Login.name else Screen.CreatePassword.name
            onLinkHandled()
        }
    }

    // O botao voltar e tratado por um BackHandler para nao fechar o app
    // quando o usuario esta dentro de um sub-fluxo.
    BackHandler(enabled = screen != Screen.Welcome) {
        screenName = when (screen) {
            Screen.Deposit, Screen.Statement, Screen.Profile -> Screen.Dashboard.name
            Screen.Dashboard, Screen.CreatePassword -> Screen.Login.name
            Screen.VerifyEmail -> Screen.Welcome.name
            Screen.Register -> Screen.Welcome.name
            Screen.Login -> Screen.Welcome.name
            Screen.Welcome -> Screen.Welcome.name
        }
    }

    when (screen) {
        Screen.Welcome -> WelcomeScreen(
            onCreateAccount = { screenName = Screen.Register.name },
            onLogin = { screenName = Screen.Login.name }
        )
        Screen.Register -> RegisterScreen(
            onBack = { screenName = Screen.Welcome.name },
            onRegistered = { phone, email ->
                pendingPhone = phone
                pendingEmail = email
                screenName = Screen.VerifyEmail.name
            }
        )
        // onVerified clears every key in "draberen_registration", not only pending_email. onBack
        // calls ApiAuth.logout before returning to Welcome.
        Screen.VerifyEmail -> VerifyEmailScreen(
            email = pendingEmail,
            onVerified = {
                // Cadastro concluido: limpa o pedido pendente salvo.
                context.getSharedPreferences("draberen_registration", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                screenName = Screen.Login.name
            },
            onBack = {
                ApiAuth.logout(context)
                screenName = Screen.Welcome.name
            }
        )
        Screen.CreatePassword -> CreatePasswordScreen(
            link = verificationLink,
            onFinished = { screenName = Screen.Login.name }
        )
        Screen.Login -> LoginScreen(
            onBack = { screenName = Screen.Welcome.name },
            onLogin = { screenName = Screen.Dashboard.name },
            onRegister = { screenName = Screen.Register.name }
        )
        Screen.Dashboard -> DashboardScreen(
            onLogout = { ApiAuth.logout(context); screenName = Screen.Login.name },
            onDeposit = { screenName = Screen.Deposit.name },
            onStatement = { screenName = Screen.Statement.name },
            onProfile = { screenName = Screen.Profile.name }
        )
        Screen.Deposit -> DepositScreen(
            onBack = { screenName = Screen.Dashboard.name }
        )
        Screen.Statement -> StatementScreen(
            onBack = { screenName = Screen.Dashboard.name }
        )
        Screen.Profile -> ProfileScreen(
            onBack = { screenName = Screen.Dashboard.name }
        )
    }
}
