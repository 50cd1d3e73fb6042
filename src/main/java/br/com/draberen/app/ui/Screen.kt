package br.com.draberen.app.ui

import java.time.LocalTime

// As telas do fluxo em DrabeRenApp.
enum class Screen { Welcome, Register, VerifyEmail, CreatePassword, Login, Dashboard, Deposit, Statement, Profile }

// Saudacao do painel conforme a hora: bom dia a partir das 5h, boa tarde das 12h, boa noite das 18h.
fun timeGreeting(time: LocalTime): String = when {
    // Hours before 5 still count as the previous night, so 4:59 gives "Boa noite".
    time.hour < 5 -> "Boa noite"
    time.hour < 12 -> "Bom dia"
    time.hour < 18 -> "Boa tarde"
    else -> "Boa noite"
}
