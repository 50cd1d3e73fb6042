/*
 * Covers login, password reset and saved-access flows against the stub API. The last test fakes a
 * device with biometrics through Robolectric shadows. It checks that a saved token the server
 * rejects is wiped.
 */
package br.com.draberen.app

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.draberen.app.auth.ApiAuth
import br.com.draberen.app.auth.SecureCredentials
import br.com.draberen.app.ui.timeGreeting
import java.time.LocalTime
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class SessionTest : AppTest() {
    @Test fun logInByEmailAndByCpfAndLogOut() {
        val (email, cpf) = associate()
        launch()
        // Launching with no link shows Welcome, where "Entrar" opens the login screen, whose
        // button has the same text.
        click("Entrar")
        login(email, "errada")
        waitFor("E-mail/CPF ou senha incorretos.")
        login(email)
        waitFor("${timeGreeting(LocalTime.now())} Ana,")
        menu("Sair")
        waitFor("Bem-vindo de volta")
        // The CPF is accepted in the same identifier field as the e-mail.
        login(cpf)
        waitFor("Patrimônio Total")
    }

    @Test fun forgottenPasswordLinkSetsANewPassword() {
        val (email, _) = associate()
        launch("invex://login")
        click("Esqueci minha senha")
        // With the field empty, the button gives a prompt instead of sending a request.
        waitFor("Digite seu e-mail ou CPF.")
        type("E-mail ou CPF", email)
        click("Esqueci minha senha")
        waitFor("Se houver cadastro", substring = true)
        setPasswordFrom(StubApi.lastMail(email).substringAfter("abra: "), "outrasenha")
        login(email, "outrasenha")
        waitFor("Patrimônio Total")
    }

    @Test fun savedAccessIsResumedWithBiometricsUntilTheServerForgetsIt() {
        val (email, _) = associate()
        launch("invex://login")
        // onNode needs exactly one toggleable node, the save-access switch, so the login that
        // follows saves the credentials.
        compose.onNode(isToggleable()).performClick()
        login(email)
        waitFor("Patrimônio Total")
        scenario.close()
        // Clearing the token in memory leaves the saved access as the only way back in.
        ApiAuth.token = ""
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

        launch()
        waitFor("Entrar com biometria")
        compose.onNodeWithText(email).assertExists()
        // Waits for idle so the prompt is showing before the shadow completes it.
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Patrimônio Total")

        scenario.close()
        // Overwrites the saved token with one the stub does not know. After a successful
        // fingerprint, the server's refusal must show the expiry message and clear the storage.
        SecureCredentials.save(context, email, "sessao-desconhecida")
        ApiAuth.token = ""
        launch()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Sessão expirada", substring = true)
        assertFalse(SecureCredentials.hasSaved(context))
    }
}
