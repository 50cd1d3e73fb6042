package br.com.draberen.app.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

// Sessao aberta e chamadas a API do clube.
object ApiAuth {
    // Endereco base da API; os testes e o inicio em Robolectric apontam para a replica de stubs/.
    var baseUrl = "https://app.example/api"
    var token = ""
    var name = ""
    var email = ""
    private val main = Handler(Looper.getMainLooper())

    // Envia o corpo JSON por POST a <baseUrl>/<name> fora da thread principal e responde nela
    // com a resposta, ou com null e a mensagem de erro.
    fun request(name: String, body: JSONObject = JSONObject(), callback: (JSONObject?, String?) -> Unit) {
        // The token is read before the thread starts, so a login or logout during the request does
        // not change its Authorization header.
        val session = token
        thread {
            var data: JSONObject? = null
            var error: String?
            try {
                val connection = URL("$baseUrl/$name").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (session.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $session")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val ok = connection.responseCode in 200..299
                // Error replies come on errorStream, which may be null; a null stream gives an
                // empty text.
                val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A body that is not JSON gives a null reply, so data stays null and the status
                // message is used instead.
                val reply = runCatching { JSONObject(text) }.getOrNull()
                if (ok && reply != null) data = reply
                // Set on success too, but only passed on when data is null. A 409 with
                // {"error":"x"} shows "x"; a 500 with an HTML body shows "Erro 500 no
                // servidor...".
                error = reply?.optString("error").orEmpty().ifBlank { "Erro ${connection.responseCode} no servidor. Tente novamente." }
            } catch (e: IOException) {
                error = "Não foi possível conectar ao servidor. Verifique sua conexão."
            }
            // Posted to the main thread, so callbacks can write Compose state directly. When data
            // is present the error is null.
            main.post { callback(data, if (data == null) error else null) }
        }
    }

    // Guarda a sessao de uma resposta (token, quando vem, e o associado) e, com save, o acesso salvo.
    fun accept(context: Context, data: JSONObject, save: Boolean) {
        // A reply without a token keeps the current session token.
        data.optString("token").takeIf { it.isNotBlank() }?.let { token = it }
        data.optJSONObject("associate")?.let {
            name = it.optString("name")
            email = it.optString("email")
        }
        // Saves the e-mail and token as they are after this reply, which may be the token from
        // before.
        if (save) SecureCredentials.save(context, email, token)
    }

    /**
     * Clears the session in memory and the saved access. The pending registration is kept, because
     * it lives in other preferences.
     */
    fun logout(context: Context) {
        token = ""
        name = ""
        email = ""
        SecureCredentials.clear(context)
    }
}
