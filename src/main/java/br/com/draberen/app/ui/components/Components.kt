/*
 * Holds the pieces the screens share: the brand row, a display mask for CPF digits and the
 * password eye icon. The mask changes only how the digits are drawn. The field keeps the raw
 * digits, and the offset mapping moves the cursor between the raw and masked forms.
 */
package br.com.draberen.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.draberen.app.R
import br.com.draberen.app.ui.theme.Forest

// Logo e nome do app; em cores claras sobre o cabecalho escuro do painel.
@Composable
fun BrandMark(light: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.invest_plus_logo), null, Modifier.size(32.dp))
        Spacer(Modifier.width(10.dp))
        // Only the name changes colour with light; the logo image is drawn the same either way.
        Text(stringResource(R.string.app_name), color = if (light) Color.White else Forest, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

// Mostra os 11 digitos do CPF como 000.000.000-00.
object CpfVisualTransformation : VisualTransformation {
    /**
     * Separators go in by position, not by content: a dot before the 4th and 7th characters and a
     * dash before the 10th. So "1234" becomes "123.4", and any characters past 11 follow the dash
     * unformatted.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val formatted = buildString {
            digits.forEachIndexed { index, char ->
                if (index == 3 || index == 6) append('.')
                if (index == 9) append('-')
                append(char)
            }
        }
        val mapping = object : OffsetMapping {
            // Each separator the cursor has passed adds one. Original offset 4 passes only
            // position 3, so it maps to 5 in "123.4".
            override fun originalToTransformed(offset: Int) =
                offset + listOf(3, 6, 9).count { offset > it }

            // In the masked text the separators sit at 3, 7 and 11. Each one passed is subtracted,
            // and the result is capped at the digit count. For example, 14 maps to 11, and 5 in
            // "123.4" maps to 4.
            override fun transformedToOriginal(offset: Int) =
                minOf(offset - listOf(3, 7, 11).count { offset > it }, digits.length)
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }
}

// Icone do olho que mostra ou oculta a senha.
@Composable
fun PasswordVisibilityIcon(visible: Boolean) {
    Icon(
        if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (visible) "Ocultar senha" else "Mostrar senha",
    )
}
