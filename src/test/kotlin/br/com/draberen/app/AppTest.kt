package br.com.draberen.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.draberen.app.auth.ApiAuth
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

// Runs the app as it starts on a phone, MainActivity in Robolectric, against the stub API.
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * An empty rule: each test launches the activity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Clears the session and the saved access, so an earlier test cannot make the app start in
     * biometric resume.
     */
    @Before fun pointAtStub() {
        ApiAuth.baseUrl = StubApi.url
        ApiAuth.logout(context)
    }

    @After fun close() {
        // Tests that never call launch have no scenario to close.
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch(link: String? = null) {
        // A null link gives an intent without data, so MainActivity sees no link.
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).setData(link?.let(Uri::parse)))
    }

    // Waits for a text to show, letting the API's replies reach the main thread meanwhile.
    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // Clicks through the semantics action, so that a button below the fold needs no scrolling.
    fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Replaces the whole content, so typing into a field again does not append.
     */
    fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    // Registers an associate and sets the password through the e-mailed link; gives e-mail and CPF.
    fun associate(password: String = "segredo1"): Pair<String, String> {
        // At most 11 digits, so "%011d" fills the CPF: 42 becomes "00000000042". nanoTime keeps
        // the e-mail and CPF distinct across tests that share the stub.
        val n = System.nanoTime() % 100_000_000_000L
        val email = "associado$n@clube.example"
        val cpf = "%011d".format(n)
        StubApi.call("auth-register", JSONObject().put("name", "Ana Souza").put("cpf", cpf).put("email", email).put("phone", "11987654321"))
        // The token is everything after "token=" in the last mail.
        val token = StubApi.lastMail(email).substringAfter("token=")
        StubApi.call("auth-set-password", JSONObject().put("token", token).put("password", password))
        return email to cpf
    }

    // Opens the Dashboard of a new associate whose ledger has a confirmed deposit of R$ 1.000,00 and
    // yields credited on the given days back; gives the associate's e-mail.
    fun dashboard(vararg yieldDaysBack: Long): String {
        val (email, _) = associate()
        // The setup goes straight to the stub; only the final login goes through the screens.
        val token = StubApi.call("auth-login", JSONObject().put("identifier", email).put("password", "segredo1")).getString("token")
        // The request plus the operator confirmation give the confirmed R$ 1.000,00 deposit.
        StubApi.call("deposit-request", JSONObject().put("amount", "1000.00").put("request_id", "r1").put("wallet_code", "011"), token)
        StubApi.call("_operator/confirm-deposits", JSONObject().put("email", email))
        yieldDaysBack.forEach { credit(email, "2.50", it) }
        launch("invex://login")
        login(email)
        waitFor("Patrimônio Total")
        return email
    }

    fun credit(email: String, amount: String, daysBack: Long = 0) =
        StubApi.call("_operator/credit-yield", JSONObject().put("email", email).put("amount", amount).put("date", LocalDate.now().minusDays(daysBack).toString()))

    fun menu(option: String) {
        click("☰")
        click(option)
    }

    // Opens the app from an e-mailed link and sets the password on CreatePassword, which goes to Login.
    fun setPasswordFrom(link: String, password: String) {
        // Closes the running activity, so the link arrives with a fresh launch.
        scenario.close()
        launch(link)
        type("Nova senha", password)
        type("Confirmar senha", password)
        click("Salvar senha")
        waitFor("Bem-vindo de volta")
    }

    fun login(identifier: String, password: String = "segredo1") {
        type("E-mail ou CPF", identifier)
        type("Senha", password)
        click("Entrar")
    }
}
