package bo.cotel.sipwisemobile

import java.io.File
import java.nio.file.Files

/**
 * Starts the backend stand-in (stubs/backend/server.py) once per test JVM on a free loopback port,
 * over a copy of its data, and points RetrofitClient at it through the cotel.base_url setting.
 */
object Backend {
    val dataDir: File = Files.createTempDirectory("cotel-backend").toFile()
    val url: String

    init {
        File("stubs/backend/data").copyRecursively(dataDir)
        val process = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0", "--data", dataDir.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val port = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        url = "http://127.0.0.1:$port/"
        System.setProperty("cotel.base_url", url)
    }

    /** Rewrites one data file, e.g. to approve a pending number. */
    fun edit(name: String, change: (String) -> String) {
        val file = File(dataDir, name)
        file.writeText(change(file.readText()))
    }
}
