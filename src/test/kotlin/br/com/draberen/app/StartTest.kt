package br.com.draberen.app

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import br.com.draberen.app.auth.SecureCredentials
import org.junit.Test

class StartTest : AppTest() {
    @Test fun freshInstallOpensWelcome() {
        launch()
        waitFor("Bem-vindo")
    }

    @Test fun pendingRegistrationOpensVerifyEmail() {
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
        scenario.close()
        launch("https://app.example/definir-senha?token=abc")
        waitFor("Definir sua senha")
    }

    @Test fun backFromRegisterGoesToWelcome() {
        launch()
        click("Criar conta")
        waitFor("Nome completo")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Bem-vindo")
    }
}
