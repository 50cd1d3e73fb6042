package br.com.draberen.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.draberen.app.auth.ApiAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

// Runs the app as it starts on a phone, MainActivity in Robolectric, against the stub API.
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun pointAtStub() {
        ApiAuth.baseUrl = StubApi.url
        ApiAuth.logout(context)
    }

    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch(link: String? = null) {
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).setData(link?.let(Uri::parse)))
    }

    // Waits for a text to show, letting the API's replies reach the main thread meanwhile.
    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)

    // Registers an associate and sets the password through the e-mailed link; gives e-mail and CPF.
    fun associate(password: String = "segredo1"): Pair<String, String> {
        val n = System.nanoTime() % 100_000_000_000L
        val email = "associado$n@clube.example"
        val cpf = "%011d".format(n)
        StubApi.call("auth-register", JSONObject().put("name", "Ana Souza").put("cpf", cpf).put("email", email).put("phone", "11987654321"))
        val token = StubApi.lastMail(email).substringAfter("token=")
        StubApi.call("auth-set-password", JSONObject().put("token", token).put("password", password))
        return email to cpf
    }

    fun login(identifier: String, password: String = "segredo1") {
        type("E-mail ou CPF", identifier)
        type("Senha", password)
        click("Entrar")
    }
}
