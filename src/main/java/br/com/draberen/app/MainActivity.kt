package br.com.draberen.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import br.com.draberen.app.ui.DrabeRenApp
import br.com.draberen.app.ui.theme.DrabeRenTheme

// FragmentActivity, porque o BiometricPrompt da tela de login precisa de uma.
class MainActivity : FragmentActivity() {
    // Link (invex:// ou https://app.example/...) que abriu o app e ainda nao foi tratado.
    private var link by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Read only on a fresh start; after recreation the link held before is not restored, so an
        // already handled link is not opened again.
        if (savedInstanceState == null) link = intent?.dataString
        setContent {
            DrabeRenTheme { DrabeRenApp(incomingLink = link, onLinkHandled = { link = null }) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that arrives while the activity is running replaces any link that has not been
        // handled yet.
        link = intent.dataString
    }
}
