/*
 * Compose screen that takes a deposit amount and a target wallet, asks the backend for a PIX
 * payment code, then shows that code for copying. On first composition it loads the wallets from
 * the profile endpoint. The amount field stores typed digits as cents and reformats them as pt-BR
 * currency on every change. Submitting posts the amount, a client request_id and the wallet code;
 * a successful reply switches the screen from the entry form to the code view, which is chosen by
 * pixCode being non-blank. Both the system back gesture and the Voltar button go through goBack,
 * which asks for confirmation once a code exists.
 */
package br.com.draberen.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.draberen.app.auth.ApiAuth
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

@Composable
fun DepositScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Typed amount in cents, digits only
    var digits by rememberSaveable { mutableStateOf("") }
    // Client-generated id sent with the deposit. It is replaced whenever the amount or wallet
    // changes, so a retry with unchanged inputs resends the same id. Like the inputs and the
    // generated code, it is saveable and survives recreation.
    var requestId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var pixCode by rememberSaveable { mutableStateOf("") }
    var bank by rememberSaveable { mutableStateOf("") }
    var key by rememberSaveable { mutableStateOf("") }
    // These plain remember values reset on recreation; wallets holds JSONObjects and is refilled
    // by the effect below.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    var confirmBack by remember { mutableStateOf(false) }
    var wallets by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Preselected wallet code. Deposit stays disabled unless the loaded list contains an item with
    // this code.
    var wallet by rememberSaveable { mutableStateOf("011") }
    var walletLoading by remember { mutableStateOf(true) }
    // Runs once on entry into composition. The Deposit button stays disabled until walletLoading
    // is cleared, which happens on success or failure; a failure leaves wallets empty and shows
    // err.
    LaunchedEffect(Unit) {
        ApiAuth.request("my-profile") { response, err ->
            walletLoading = false
            if (response != null) {
                val items = response.optJSONArray("wallets")
                // A missing wallets array yields an empty list, which renders no wallet buttons.
                wallets = if (items == null) emptyList() else (0 until items.length()).map { items.getJSONObject(it) }
            } else { error = err ?: "" }
        }
    }
    // While a code is shown, back opens the confirmation dialog instead of leaving. Otherwise it
    // leaves only when no request is in flight, so back is ignored while loading.
    fun goBack() {
        when {
            pixCode.isNotBlank() -> confirmBack = true
            !loading -> onBack()
        }
    }
    // Digits are cents: "32000" becomes 320.00, and empty or unparsable text becomes 0.
    val amount = BigDecimal(digits.toLongOrNull() ?: 0L).movePointLeft(2)
    val display = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(amount)
    BackHandler(onBack = { goBack() })
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Aporte", style = MaterialTheme.typography.headlineMedium)
        if (pixCode.isBlank()) {
            Text("Carteira do aporte")
            wallets.forEach { item ->
                val itemCode = item.getString("code")
                // Choosing a different wallet draws a new request_id. The assignment to wallet
                // after the semicolon runs on every click.
                OutlinedButton(
                    onClick = { if (wallet != itemCode) requestId = UUID.randomUUID().toString(); wallet = itemCode },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                ) { Text((if (wallet == itemCode) "✓ " else "") + item.getString("name") + " · " + itemCode) }
            }
            Text(
                "Informe seu aporte. O crédito será realizado somente após a confirmação " +
                    "do depósito pelo administrador.",
            )
            // The field shows the formatted value, so each edit is re-parsed from its digits.
            // Appending 5 to "R$ 3,20" gives "3205", which is R$ 32,05; deleting the last 0 gives
            // "32", which is R$ 0,32. Leading zeros are dropped and at most seven digits are kept,
            // which caps input at 99.999,99. A changed value draws a new request_id and clears any
            // error.
            OutlinedTextField(
                value = display,
                onValueChange = {
                    val typed = it.filter(Char::isDigit).trimStart('0').take(7)
                    if (typed != digits) requestId = UUID.randomUUID().toString()
                    digits = typed
                    error = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Valor do aporte") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                enabled = !loading,
            )
            // These shown limits match the inclusive 320 to 5000 check in the button's enabled
            // condition.
            Text("Mínimo: R$ 320,00 · Máximo: R$ 5.000,00")
            // The amount is sent as a plain decimal string such as "320.00". On success, the
            // reply's deposit.pix_code switches the screen to the code view, and bank and key use
            // fixed fallbacks when absent. On failure, the returned error or a generic message is
            // shown and the form stays.
            Button(
                onClick = {
                    loading = true; error = ""
                    ApiAuth.request(
                        "deposit-request",
                        JSONObject().put("amount", amount.toPlainString())
                            .put("request_id", requestId)
                            .put("wallet_code", wallet),
                    ) { response, err ->
                        loading = false
                        if (response != null) {
                            pixCode = response.getJSONObject("deposit").getString("pix_code")
                            bank = response.optString("bank", "BTG Pactual")
                            key = response.optString("key", "pix@deposito.example")
                        } else error = err ?: "Não foi possível gerar o PIX. Tente novamente."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading && !walletLoading && amount >= BigDecimal("320") && amount <= BigDecimal("5000") && wallets.any { it.getString("code") == wallet },
            ) { Text(if (loading) "Gerando PIX…" else "Depositar") }
        } else {
            // The code view still formats the saved digits, so it shows the amount that was
            // requested.
            Text(display, style = MaterialTheme.typography.headlineSmall)
            Text("PIX copia e cola · $bank\nChave e-mail: $key")
            Text("Copie o código e pague no aplicativo do seu banco. Confira o destinatário antes de confirmar.")
            OutlinedTextField(
                value = pixCode,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { Text("Código PIX") },
            )
            // Copies pixCode to the system clipboard. copied is not saveable, so the label resets
            // after recreation.
            Button(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("PIX Invex+", pixCode)); copied = true
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
            ) { Text(if (copied) "Código copiado" else "Copiar código PIX") }
            Text("Depósito aguardando confirmação. Gerar o código não significa que o pagamento foi realizado.")
        }
        // Errors from either request appear under both views.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = ::goBack, enabled = !loading) { Text("Voltar") }
    }
    // Dismissing only closes the dialog; confirming also calls onBack.
    if (confirmBack) AlertDialog(
        onDismissRequest = { confirmBack = false },
        text = { Text("O código ainda não foi pago.") },
        confirmButton = { TextButton(onClick = { confirmBack = false; onBack() }) { Text("Sim, sair") } },
    )
}
