/*
 * Runs end-to-end checks of the signed-in screens. Each test starts from dashboard(), which
 * prepares a fresh associate on the stub API and logs in. The tests drive the UI by its visible
 * texts and use the stub's operator calls and mail to change data outside the app.
 */
package br.com.draberen.app

import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {
    /**
     * Uses the pt-BR currency format, so separators and spacing match whatever the formatter
     * produces rather than a hand-typed string.
     */
    private fun brl(value: Double) = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value)

    @Test fun dashboardShowsTheLedgerAndRefreshes() {
        // Credits 2.50 yesterday and today, so the total is 1000 + 5 = 1005 and the gain is +5.
        // The test expects the balance date to be yesterday.
        val email = dashboard(1, 0)
        waitFor(brl(1005.0))
        waitFor("+ ${brl(5.0)}")
        waitFor("Saldo em ${LocalDate.now().minusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))}")
        // The 3.00 is credited outside the app, so only the swipe-down refresh can bring 1008 and
        // the new 3.00 onto the screen.
        credit(email, "3.00")
        compose.onRoot().performTouchInput { swipeDown() }
        waitFor(brl(1008.0))
        waitFor(brl(3.0))
    }

    @Test fun depositGivesAPixCodeOnlyWithinTheLimits() {
        dashboard()
        menu("Depósito")
        waitFor("✓ TopInvex Curto Prazo · 011")
        val deposit = compose.onNode(hasText("Depositar") and hasClickAction())
        // The test requires typed digits to be read as cents. 500000 must give 5000.00 in the PIX
        // code, so 31999 and 500001 are the values just outside the accepted range.
        listOf("31999", "500001").forEach {
            type("Valor do aporte", it)
            deposit.assertIsNotEnabled()
        }
        type("Valor do aporte", "500000")
        deposit.assertIsEnabled()
        click("Depositar")
        waitFor("Copiar código PIX")
        click("Copiar código PIX")
        waitFor("Código copiado")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text must start with "000201" and contain the amount, and it must also be
        // shown on screen.
        assertEquals(true, clipboard.startsWith("000201") && "5000.00" in clipboard)
        compose.onNodeWithText(clipboard).assertExists()
    }

    @Test fun statementPagesARangeAndRefusesAReversedOne() {
        // Gives 13 ledger entries: the deposit, a yield 10 days back and 11 credits spread over
        // days 0 to 6. The default range starts 6 days back, so the 10-day yield drops out and 12
        // remain.
        val email = dashboard(10)
        repeat(11) { credit(email, "1.00", it % 7L) }
        menu("Extrato")
        waitFor("12 movimentação(ões) · Página 1 de 2")
        click("Próxima")
        waitFor("12 movimentação(ões) · Página 2 de 2")
        click("Data inicial: ${LocalDate.now().minusDays(6).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))}")
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val tomorrow = LocalDate.now().plusDays(1)
        // DatePicker months count from zero, hence monthValue - 1. A start of tomorrow lies after
        // the end date, which the refresh must refuse.
        picker.updateDate(tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        click("Atualizar extrato")
        waitFor("A data inicial deve ser anterior ou igual à final.")
    }

    @Test fun profileChangesThePhoneWithTheEmailedCode() {
        val email = dashboard()
        menu("Minha Conta")
        waitFor("Alterar celular")
        click("Alterar celular")
        type("Novo celular com DDD", "11912345678")
        type("Senha do app", "segredo1")
        click("Enviar códigos")
        waitFor("Confirmando: 11912345678", substring = true)
        // The last mail to the current e-mail ends with the six-digit code. The wrong attempt adds
        // 1 modulo 1,000,000 and pads to six digits, so 999999 becomes 000000 and can never match.
        val code = StubApi.lastMail(email).takeLast(6)
        type("Código enviado ao e-mail atual", "%06d".format((code.toInt() + 1) % 1_000_000))
        click("Confirmar alteração")
        waitFor("Código inválido.")
        type("Código enviado ao e-mail atual", code)
        click("Confirmar alteração")
        waitFor("Dados atualizados com sucesso.")
        waitFor("Celular: 11912345678")
    }
}
