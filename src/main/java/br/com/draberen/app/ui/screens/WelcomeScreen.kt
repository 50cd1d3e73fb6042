/*
 * Shows the brand, a short welcome and two actions. Both actions are callbacks, so this screen
 * makes no calls and keeps no state.
 */
package br.com.draberen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.draberen.app.ui.components.BrandMark

@Composable
fun WelcomeScreen(onCreateAccount: () -> Unit, onLogin: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 40.dp)) {
        BrandMark()
        Spacer(Modifier.height(34.dp))
        Text("Bem-vindo", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Acompanhe sua participação no clube de investimento.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The weighted spacer takes all the free height, pushing both buttons to the bottom on any
        // screen size.
        Spacer(Modifier.weight(1f))
        Button(onCreateAccount, Modifier.fillMaxWidth().height(52.dp)) { Text("Criar conta", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(12.dp))
        // Both buttons share width and height; only the outlined style and weight of the label
        // differ.
        OutlinedButton(onLogin, Modifier.fillMaxWidth().height(52.dp)) { Text("Entrar", fontWeight = FontWeight.SemiBold) }
    }
}
