/*
 * Shows a paged statement of account movements for a chosen date range, fetched with
 * ApiAuth.request on "my-statement". The range lives in saveable state as ISO date strings; the
 * page counters, entries, loading flag and error are plain remembered state. load sends the range
 * and target page and clears the list, and its callback fills either the counters and entries or
 * the error. The pickers and buttons change the range or page and call load, and the list and
 * pager render only while nothing is loading and no error is set.
 */
package br.com.draberen.app.ui.screens

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.draberen.app.auth.ApiAuth
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

@Composable
fun StatementScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The default start is six days before today, so with today's end the range covers seven days
    // counting both ends.
    val start = rememberSaveable { mutableStateOf(LocalDate.now().minusDays(6).toString()) }
    val end = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // Filled from the server response. Unlike start and end, these are not saveable and reset if
    // the screen is recreated.
    val page = remember { mutableStateOf(1) }
    val pages = remember { mutableStateOf(1) }
    val total = remember { mutableStateOf(0) }
    val entries = remember { mutableStateOf(emptyList<JSONObject>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Turns a year-month-day string into day/month/year for display. LocalDate.parse throws on any
    // other format.
    fun date(value: String) = LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    // Fetches one page of statement entries for the selected period
    fun load(target: Int = 1) {
        // Drops a second request while one is in flight. The buttons are also disabled while
        // loading.
        if (loading.value) return
        // Plain string comparison works here because zero-padded year-month-day strings sort in
        // date order.
        if (start.value > end.value) { error.value = "A data inicial deve ser anterior ou igual à final."; return }
        loading.value = true; error.value = ""; entries.value = emptyList()
        val body = JSONObject().put("start_date", start.value).put("end_date", end.value).put("page", target)
        // The callback receives either a response or a message. loading is cleared first in both
        // cases so the user can retry.
        ApiAuth.request("my-statement", body) { response, message ->
            loading.value = false
            if (response != null) {
                // Missing fields fall back to page 1 of 1 and a total of 0.
                page.value = response.optInt("page", 1); pages.value = response.optInt("pages", 1); total.value = response.optInt("total", 0)
                val items = response.optJSONArray("entries")
                // A missing entries array gives an empty list. getJSONObject throws if an element
                // is not an object.
                entries.value = if (items == null) emptyList() else (0 until items.length()).map { items.getJSONObject(it) }
            } else error.value = message.orEmpty()
        }
    }
    // The platform picker counts months from zero, hence monthValue - 1 going in and m + 1 coming
    // back. Picking a date clears the list but does not reload, so the user must press refresh.
    fun pick(value: String, change: (String) -> Unit) {
        val d = LocalDate.parse(value)
        DatePickerDialog(context, { _: DatePicker, y, m, day -> change(LocalDate.of(y, m + 1, day).toString()); entries.value = emptyList() }, d.year, d.monthValue - 1, d.dayOfMonth).show()
    }
    // Keyed on Unit, this runs once when the screen first enters composition.
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        TextButton(onBack) { Text("Voltar") }
        Text("Extrato", style = MaterialTheme.typography.headlineMedium)
        Text("Aportes confirmados, rendimentos, retiradas confirmadas e ajustes. Últimos 7 dias por padrão.")
        OutlinedButton(onClick = { pick(start.value) { start.value = it } }, modifier = Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Data inicial: ${date(start.value)}") }
        OutlinedButton(onClick = { pick(end.value) { end.value = it } }, modifier = Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Data final: ${date(end.value)}") }
        Button(onClick = { load() }, modifier = Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Atualizar extrato") }
        // Resets to the default seven-day range and fetches it right away.
        TextButton(onClick = { start.value = LocalDate.now().minusDays(6).toString(); end.value = LocalDate.now().toString(); load() }, enabled = !loading.value) { Text("Limpar para 7 dias") }
        if (loading.value) CircularProgressIndicator()
        // An error hides the list and pager, and while loading only the spinner shows.
        when {
            error.value.isNotBlank() -> Text(error.value, color = MaterialTheme.colorScheme.error)
            !loading.value -> {
                Text("${total.value} movimentação(ões) · Página ${page.value} de ${pages.value}")
                if (entries.value.isEmpty()) Text("Nenhuma movimentação no período.")
                entries.value.forEach { entry ->
                    val amount = entry.optDouble("amount", 0.0)
                    // Any kind outside the four known ones gets the generic label.
                    val label = when (entry.optString("kind")) { "deposit" -> "Aporte"; "yield" -> "Rendimento"; "withdrawal" -> "Retirada"; "adjustment" -> "Ajuste de aporte"; else -> "Movimentação" }
                    Text(label, fontWeight = FontWeight.SemiBold)
                    // Zero and positive amounts get an explicit plus. Negatives rely on the
                    // currency formatter's own sign. getString throws if an entry has no date.
                    Text("${date(entry.getString("date"))} · ${if (amount >= 0) "+ " else ""}${NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(amount)}")
                    // Shown only when balance_after is present and not JSON null.
                    if (!entry.isNull("balance_after")) Text("Saldo após: ${NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(entry.optDouble("balance_after"))}", style = MaterialTheme.typography.bodySmall)
                    HorizontalDivider()
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Each button asks for the neighbouring page, and they are enabled only while
                    // such a page exists within pages.
                    TextButton(onClick = { load(page.value - 1) }, enabled = page.value > 1) { Text("Anterior") }
                    TextButton(onClick = { load(page.value + 1) }, enabled = page.value < pages.value) { Text("Próxima") }
                }
            }
        }
    }
}
