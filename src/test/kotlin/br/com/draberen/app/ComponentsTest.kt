/*
 * Runs plain JVM checks of two pure functions: the CPF mask with its offsets in both directions,
 * and the greeting hour boundaries.
 */
package br.com.draberen.app

import androidx.compose.ui.text.AnnotatedString
import br.com.draberen.app.ui.components.CpfVisualTransformation
import br.com.draberen.app.ui.timeGreeting
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ComponentsTest {
    @Test fun cpfIsShownMaskedWithOffsetsMappedBothWays() {
        val full = CpfVisualTransformation.filter(AnnotatedString("12345678901"))
        assertEquals("123.456.789-01", full.text.text)
        assertEquals(listOf(0, 3, 5, 9, 13, 14), listOf(0, 3, 4, 7, 10, 11).map(full.offsetMapping::originalToTransformed))
        // Offsets just after a separator fall back to the digit before it. 4 gives 3, 12 gives 12
        // - 3 = 9, and 14 gives 11.
        assertEquals(listOf(0, 3, 3, 4, 7, 9, 11), listOf(0, 3, 4, 5, 9, 12, 14).map(full.offsetMapping::transformedToOriginal))
        val partial = CpfVisualTransformation.filter(AnnotatedString("1234"))
        assertEquals("123.4", partial.text.text)
        // Offset 5 is the end of "123.4"; 5 - 1 = 4 also equals the cap of 4 digits.
        assertEquals(4, partial.offsetMapping.transformedToOriginal(5))
    }

    @Test fun greetingChangesAtFiveNoonAndSix() {
        // Each switch is tested one minute before and exactly on the hour at 5h, 12h and 18h.
        assertEquals("Boa noite", timeGreeting(LocalTime.of(4, 59)))
        assertEquals("Bom dia", timeGreeting(LocalTime.of(5, 0)))
        assertEquals("Bom dia", timeGreeting(LocalTime.of(11, 59)))
        assertEquals("Boa tarde", timeGreeting(LocalTime.of(12, 0)))
        assertEquals("Boa tarde", timeGreeting(LocalTime.of(17, 59)))
        assertEquals("Boa noite", timeGreeting(LocalTime.of(18, 0)))
    }
}
