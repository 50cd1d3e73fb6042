/*
 * Drives sign-up through the UI. It checks the pending-registration record that RegisterScreen
 * writes and that confirming the e-mail removes.
 */
package br.com.draberen.app

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SignUpTest : AppTest() {
    /**
     * Reads the same preferences file and key that RegisterScreen writes.
     */
    private val registration get() = context.getSharedPreferences("draberen_registration", Context.MODE_PRIVATE)

    private fun fillRegistration(email: String, cpf: String) {
        type("Nome completo", "Bruno Lima")
        type("CPF", cpf)
        type("E-mail", email)
        type("Celular com DDD", "21987654321")
        click("Criar conta")
    }

    @Test fun signUpConfirmTheLinkAndLogIn() {
        val email = "novo${System.nanoTime()}@clube.example"
        launch()
        click("Criar conta")
        type("Nome completo", "Bruno Lima")
        type("E-mail", email)
        // With CPF and phone still empty, the create button must stay disabled.
        compose.onNode(hasText("Criar conta") and hasClickAction()).assertIsNotEnabled()
        fillRegistration(email, "%011d".format(System.nanoTime() % 100_000_000_000L))
        waitFor("Confirme seu e-mail")
        assertEquals(email, registration.getString("pending_email", ""))
        click("Já confirmei")
        waitFor("Seu cadastro ainda não foi confirmado", substring = true)

        // The text after ": " in the registration mail is the link that opens CreatePassword.
        setPasswordFrom(StubApi.lastMail(email).substringAfter(": "), "minhasenha")

        // A relaunch with no link must reopen the verification screen from the pending record.
        // Confirming now succeeds, goes to login and removes the record.
        scenario.close()
        launch()
        click("Já confirmei")
        waitFor("Bem-vindo de volta")
        assertFalse(registration.contains("pending_email"))
        login(email, "minhasenha")
        waitFor("Patrimônio Total")
    }

    @Test fun takenEmailOrCpfIsRefused() {
        val (email, cpf) = associate()
        launch()
        click("Criar conta")
        // Pairs the taken e-mail with a fresh CPF, then a fresh e-mail with the taken CPF, so each
        // refusal is triggered alone and neither leaves a pending record.
        fillRegistration(email, "98765432100")
        waitFor("Este e-mail já está cadastrado.")
        fillRegistration("outro${System.nanoTime()}@clube.example", cpf)
        waitFor("Este CPF já está cadastrado.")
        assertFalse(registration.contains("pending_email"))
    }
}
