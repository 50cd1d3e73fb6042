/*
 * Keeps the saved e-mail and session token together in one private preferences file.
 * ApiAuth.accept writes both when asked to save, and ApiAuth.logout removes everything, so the two
 * keys change as a pair.
 */
package br.com.draberen.app.auth

import android.content.Context

// Acesso salvo neste dispositivo (e-mail e token da sessao), no armazenamento privado do app.
object SecureCredentials {
    data class Saved(val email: String, val token: String)

    private fun preferences(context: Context) =
        context.getSharedPreferences("draberen_credentials", Context.MODE_PRIVATE)

    fun save(context: Context, email: String, token: String) {
        preferences(context).edit().putString("email", email).putString("token", token).apply()
    }

    fun hasSaved(context: Context) = preferences(context).contains("token")

    /**
     * A stored but blank token counts as nothing saved, so this can return null while hasSaved
     * still reports true.
     */
    fun load(context: Context): Saved? {
        val token = preferences(context).getString("token", "").orEmpty()
        return if (token.isBlank()) null else Saved(preferences(context).getString("email", "").orEmpty(), token)
    }

    fun clear(context: Context) {
        preferences(context).edit().clear().apply()
    }
}
