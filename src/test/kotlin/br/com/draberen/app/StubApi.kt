package br.com.draberen.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Starts the API replacement of stubs/ once for the test JVM and talks to it directly: the app's
// calls go through ApiAuth, a test's own calls (operator, outbox) through here.
object StubApi {
    /**
     * Kept in a system property so that an address already set is reused, and the server is
     * started at most once per test JVM.
     */
    val url: String by lazy { System.getProperty("stub.url") ?: start().also { System.setProperty("stub.url", it) } }

    private fun start(): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the server's main in a separate JVM on the same classpath; its first output line is
        // its address.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stub.StubServerKt")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Stops the child server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        return process.inputStream.bufferedReader().readLine()
    }

    fun call(name: String, body: JSONObject = JSONObject(), token: String = ""): JSONObject {
        val connection = URL("$url/$name").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // For status 300 and up, HttpURLConnection throws from inputStream, so the error body is
        // read from errorStream and returned as JSON.
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    // The last message that the stub "e-mailed" to this address.
    fun lastMail(to: String): String {
        val messages = call("_operator/outbox", JSONObject().put("to", to)).getJSONArray("messages")
        // With no messages for the address, index -1 makes org.json throw.
        return messages.getJSONObject(messages.length() - 1).getString("text")
    }
}
