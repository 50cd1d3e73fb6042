/*
 * Shows an account dashboard that loads balances and recent movements from the "my-account"
 * request and renders them in a pull-to-refresh, scrollable column. DashboardScreen holds the
 * fetched figures in Compose state; refreshAccount fills that state, and the layout below reads it
 * on each recomposition. The fetch runs once when the screen enters composition or ApiAuth.email
 * changes, and again on each pull gesture. Menu choices are passed back to the caller through the
 * four callbacks. The private composables at the end are stateless rows and cards, except
 * WalletCard, which keeps its own expanded flag.
 */
package br.com.draberen.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.draberen.app.auth.ApiAuth
import br.com.draberen.app.ui.components.BrandMark
import br.com.draberen.app.ui.theme.Forest
import br.com.draberen.app.ui.theme.Positive
import br.com.draberen.app.ui.timeGreeting
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

@Composable
fun DashboardScreen(onLogout:()->Unit,onDeposit:()->Unit,onStatement:()->Unit,onProfile:()->Unit) {
    val context = LocalContext.current
    val preferences = context.getSharedPreferences("invex_profile", Context.MODE_PRIVATE)
    // Keeps only the first word of the trimmed name: "  Alpha Beta " becomes "Alpha"; a blank name
    // falls back to the default before trimming.
    val associateName = ApiAuth.name.ifBlank { "Associado" }.trim().substringBefore(" ")
    var greeting by remember { mutableStateOf(timeGreeting(LocalTime.now())) }
    // Keep the greeting in step with the time of day
    LaunchedEffect(Unit) { while (true) { greeting = timeGreeting(LocalTime.now()); delay(1_000) } }
    // futureDate is always today plus 90 days, so daysLeft works out to 90 unless the date rolls
    // over between the two now() calls.
    val futureDate = LocalDate.now().plusDays(90); val daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), futureDate)
    val formattedDate = futureDate.format(DateTimeFormatter.ofPattern("dd/MM/yy")); val todayDate = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")); var menuOpen by rememberSaveable { mutableStateOf(false) }
    // The three figures use rememberSaveable, so they survive recreation, and they start at 0.0
    // until the first response arrives.
    var allocatedCapital by rememberSaveable { mutableStateOf(0.0) }
    var currentYield by rememberSaveable { mutableStateOf(0.0) }
    var retainedResult by rememberSaveable { mutableStateOf(0.0) }
    // Holds plain remember state, so the list is empty again after recreation until refreshAccount
    // returns.
    val movements = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var errorMessage by remember { mutableStateOf("") }
    var isRefreshing by remember { mutableStateOf(false) }

    // Overlapping refreshes are dropped by the isRefreshing guard, and that flag is cleared again
    // inside the callback, whether the request succeeds or fails.
    fun refreshAccount() {
        if (isRefreshing) return
        isRefreshing = true
        // Clears any earlier error before the new request, so a successful refresh removes the old
        // message.
        errorMessage = ""
        ApiAuth.request("my-account") { response, error ->
            isRefreshing = false
            // On failure the previous figures and movements stay on screen, and only the error
            // text changes.
            if (response != null) {
                // A missing "balance" object is replaced by an empty one, so every figure falls
                // back to 0.0 rather than failing.
                val balance = response.optJSONObject("balance") ?: JSONObject()
                allocatedCapital = balance.optDouble("capital_allocated", 0.0)
                currentYield = balance.optDouble("current_yield", 0.0)
                retainedResult = balance.optDouble("accumulated_result", 0.0)
                val list = response.optJSONArray("movements")
                // Keeps at most the first seven entries: an array of 10 yields indices 0 to 6,
                // while a missing array gives an empty list.
                movements.value = list?.let { array -> (0 until minOf(array.length(), 7)).map(array::getJSONObject) } ?: emptyList()
            } else {
                errorMessage = error ?: ""
            }
        }
    }

    // Keyed on ApiAuth.email, so the effect restarts and fetches again whenever that value differs
    // at recomposition.
    LaunchedEffect(ApiAuth.email) { refreshAccount() }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { refreshAccount() },
        modifier = Modifier.fillMaxSize()
    ) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().background(Forest).statusBarsPadding().padding(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 44.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { IconButton({ menuOpen = !menuOpen }) { Text(if (menuOpen) "←" else "☰", color = Color.White, fontSize = 25.sp) }; Spacer(Modifier.width(16.dp)); BrandMark(light = true) }
                // Each click first closes the menu and then dispatches on the label text, so the
                // strings in this list must match the when branches exactly. If no activity can
                // handle the view intent, the exception is caught and a message is shown through
                // errorMessage instead of crashing.
                if (menuOpen) listOf("Início", "Minha Conta", "Extrato", "Retirada", "Depósito", "Atualizar app", "Sair").forEach { option -> TextButton({ menuOpen = false; when (option) { "Sair" -> onLogout(); "Depósito" -> onDeposit(); "Extrato" -> onStatement(); "Minha Conta" -> onProfile(); "Atualizar app" -> try{ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/downloads/update.apk"))) }catch(e:ActivityNotFoundException){ errorMessage = "Nenhum navegador disponível para baixar a atualização." } } }, Modifier.fillMaxWidth()) { Text(option, color = Color.White, modifier = Modifier.fillMaxWidth()) } }
                Spacer(Modifier.height(32.dp)); Text("$greeting $associateName,", color=Color.White, fontSize=25.sp); Spacer(Modifier.height(10.dp)); Text("Acompanhe aqui seus rendimentos", color=Color.White, fontSize=17.sp, fontWeight=FontWeight.Bold)
            }

            Column(Modifier.padding(20.dp)) {
                Card(Modifier.fillMaxWidth(), colors=CardDefaults.cardColors(containerColor=Color.White), elevation=CardDefaults.cardElevation(2.dp)) {
                    // The total is allocatedCapital plus retainedResult, for example 1000.0 + 25.5
                    // showing as R$ 1.025,50. The "+ " prefix is added only for zero or positive
                    // results, because the currency formatter already supplies the minus sign for
                    // negatives.
                    Column(Modifier.padding(24.dp)) { Text("Patrimônio Total", color=MaterialTheme.colorScheme.onSurfaceVariant, fontSize=16.sp); Text(brl(allocatedCapital + retainedResult), fontSize=36.sp, fontWeight=FontWeight.Bold); Spacer(Modifier.height(18.dp)); Text("${if (retainedResult >= 0) "+ " else ""}${brl(retainedResult)}", color=Positive, fontSize=18.sp, fontWeight=FontWeight.Bold); Spacer(Modifier.height(6.dp)); Text("Resultado Acumulado", color=MaterialTheme.colorScheme.onSurfaceVariant, fontSize=14.sp) }
                }
                Spacer(Modifier.height(16.dp))
                // Both cards take weight 1f, so they split the row evenly. The release text uses
                // the fixed 90-day date computed above, not a value from the response.
                Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(12.dp), verticalAlignment=Alignment.Top) { MetricCard("Capital Alocado", brl(allocatedCapital), "Liberação em $formattedDate\ndaqui a $daysLeft dias", Modifier.weight(1f)); MetricCard("Rendimento atual", brl(currentYield), "", Modifier.weight(1f)) }
                Spacer(Modifier.height(18.dp))
                WalletCard()
                Spacer(Modifier.height(22.dp))
                // The error appears above the movements list, so a failed refresh still leaves the
                // last loaded entries visible below it.
                if (errorMessage.isNotBlank()) Text(errorMessage, color = MaterialTheme.colorScheme.error)
                Text("Movimentações recentes", fontSize=19.sp, fontWeight=FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                if (movements.value.isEmpty()) Text("Nenhuma movimentação registrada.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                movements.value.forEach { movement ->
                    val rawDate = movement.optString("date")
                    // Dates in ISO form (year-month-day) are reformatted to day/month/year. Any
                    // text that LocalDate.parse rejects, including the empty string optString
                    // returns for a missing key, is shown unchanged.
                    val formatted = runCatching { LocalDate.parse(rawDate).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrDefault(rawDate)
                    val value = movement.optDouble("amount", 0.0)
                    // Each entry is labelled "Rendimento" in the Positive colour whatever its
                    // sign, with the same "+ " rule as the total.
                    TransactionRow("Rendimento", formatted, "${if (value >= 0) "+ " else ""}${brl(value)}", "", Positive)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.SpaceBetween, verticalAlignment=Alignment.Top) {
                        Text("Saldo em $formatted", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        Text(brl(movement.optDouble("balance_after", 0.0)), fontSize = 12.sp)
                    }
                    HorizontalDivider(Modifier.padding(vertical=10.dp), color = Color(0xFFE5E9E7))
                }
                Spacer(Modifier.height(28.dp)); Text("Consulte as condições da carteira antes de solicitar aportes ou resgates.", color=MaterialTheme.colorScheme.onSurfaceVariant, fontSize=12.sp, lineHeight=17.sp)
            }
        }
    }
}

/**
 * Formats with the pt-BR currency locale, so 1234.5 becomes R$ 1.234,50, with a comma for decimals
 * and a dot for grouping. A new formatter is created on every call.
 */
private fun brl(value: Double) = NumberFormat.getCurrencyInstance(Locale("pt","BR")).format(value)

/**
 * Shows label, value and an optional detail line, which is skipped when detail is blank.
 */
@Composable private fun MetricCard(label:String,value:String,detail:String,modifier:Modifier=Modifier){Card(modifier,colors=CardDefaults.cardColors(containerColor=Color.White)){Column(Modifier.padding(16.dp)){Text(label,color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp);Spacer(Modifier.height(5.dp));Text(value,fontSize=17.sp,fontWeight=FontWeight.Bold);Spacer(Modifier.height(6.dp));if(detail.isNotBlank())Text(detail,color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=10.sp,lineHeight=14.sp)}}}

/**
 * The expanded flag is saved across recreation. Tapping the header row toggles it and reveals a
 * fixed list of wallet conditions that does not depend on fetched data.
 */
@Composable private fun WalletCard(){var expanded by rememberSaveable{mutableStateOf(false)};Card(Modifier.fillMaxWidth(),colors=CardDefaults.cardColors(containerColor=Forest.copy(alpha=.07f))){Column(Modifier.padding(18.dp)){Row(Modifier.fillMaxWidth().clickable{expanded=!expanded},horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Column{Text("Carteira TopInvex",color=Forest,fontSize=20.sp,fontWeight=FontWeight.Bold);Text("Modalidade: Curto Prazo",fontSize=13.sp,fontWeight=FontWeight.SemiBold)};Text(if(expanded)"▲" else "▼",color=Forest,fontSize=18.sp)};if(expanded){Spacer(Modifier.height(14.dp));WalletRule("Permanência mínima","90 dias");WalletRule("Rendimento","0,25% ao dia");WalletRule("Resgate dos rendimentos","Toda sexta-feira");WalletRule("Resgate do capital inicial","Após 90 dias");WalletRule("Resgate antecipado","Multa de 18%");HorizontalDivider(Modifier.padding(vertical=10.dp),color=Color(0xFFD9E4DF));WalletRule("Aporte mínimo","R$ 320,00");WalletRule("Aporte máximo","R$ 5.000,00")}}}}
/**
 * The label takes the remaining width through weight(1f), so a long label wraps while the value
 * stays right-aligned.
 */
@Composable private fun WalletRule(label:String,value:String){Row(Modifier.fillMaxWidth().padding(vertical=4.dp),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){Text(label,modifier=Modifier.weight(1f),color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp);Spacer(Modifier.width(10.dp));Text(value,fontSize=12.sp,fontWeight=FontWeight.SemiBold)}}
/**
 * Left column shows title and date, right column shows the value and, only when non-blank, the
 * percentage. Both are drawn in the given colour.
 */
@Composable private fun TransactionRow(title:String,date:String,value:String,percentage:String,color:Color){Row(Modifier.fillMaxWidth().padding(vertical=15.dp),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Column(Modifier){Text(title,fontWeight=FontWeight.SemiBold);Text(date,color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp)};Spacer(Modifier.width(10.dp));Column(horizontalAlignment=Alignment.End){Text(value,color=color,fontWeight=FontWeight.Bold);if(percentage.isNotBlank())Text(percentage,color=color,fontSize=12.sp)}}}
