/*
 * Checks which screen the app opens at start, based on stored registration and credential state or
 * on the deep link it is launched with, and checks when the save-password button is enabled. Each
 * test sets up its state through the context or a link, calls launch, and then waits for a
 * Portuguese text on screen.
 */
package br.com.draberen.app

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import br.com.draberen.app.auth.SecureCredentials
import org.junit.Test

class StartTest : AppTest() {
    @Test fun freshInstallOpensWelcome() {
        launch()
        waitFor("Bem-vindo")
    }

    @Test fun pendingRegistrationOpensVerifyEmail() {
        // commit() writes the pending e-mail synchronously, so it is stored before launch. Saved
        // credentials are also present here, yet the e-mail verification screen is expected, so a
        // pending registration takes precedence over the login screen.
        context.getSharedPreferences("draberen_registration", Context.MODE_PRIVATE).edit().putString("pending_email", "ana@clube.example").commit()
        SecureCredentials.save(context, "ana@clube.example", "token")
        launch()
        waitFor("ana@clube.example", substring = true)
    }

    @Test fun savedAccessOpensLogin() {
        SecureCredentials.save(context, "ana@clube.example", "token")
        launch()
        waitFor("Bem-vindo de volta")
        compose.onNodeWithText("ana@clube.example").assertExists()
    }

    @Test fun linksOpenLoginOrCreatePassword() {
        launch("invex://login")
        waitFor("Bem-vindo de volta")
        // The first activity scenario is closed before the second launch opens the password link.
        scenario.close()
        launch("https://app.example/definir-senha?token=abc")
        waitFor("Definir sua senha")
    }

    @Test fun savingAPasswordNeedsATokenSixCharactersAtMost72BytesAndAMatch() {
        launch("invex://definir-senha?token=abc")
        val save = compose.onNode(hasText("Salvar senha") and hasClickAction())
        fun check(password: String, confirm: String, enabled: Boolean) {
            type("Nova senha", password)
            type("Confirmar senha", confirm)
            if (enabled) save.assertIsEnabled() else save.assertIsNotEnabled()
        }
        check("12345", "12345", false)
        check("123456", "123457", false)
        // "é" takes two bytes in UTF-8, so 37 of them make 74 bytes, which is over the 72-byte
        // limit even though that is only 37 characters; 36 of them make exactly 72 bytes and are
        // accepted.
        check("é".repeat(37), "é".repeat(37), false)
        check("é".repeat(36), "é".repeat(36), true)
        scenario.close()
        // The same link without a token keeps the button disabled even for a valid, matching
        // password.
        launch("invex://definir-senha")
        check("123456", "123456", false)
    }

    @Test fun backFromRegisterGoesToWelcome() {
        launch()
        click("Criar conta")
        waitFor("Nome completo")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Bem-vindo")
    }
}
