package com.welrotro.release

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Starts the stand-in servers of `stubs/` for the tests: the app's own server (stubs/server, port 8000)
 * and any other (`ensure("stubs/ipsw/server.py", 8001)`). A server already answering on its port is used
 * as it is; one started here logs to `<tmp>/standin-<name>-<port>.log`. Every JVM using a server notes
 * itself beside that log; the last one to exit stops the server (tests of several JVMs may share it, so
 * tests pick user names and addresses of their own).
 */
object StandIns {
    const val SERVER_PORT = 8000
    private val started = mutableMapOf<Int, Process>()
    private val used = mutableMapOf<Int, String>()
    private val me = ProcessHandle.current().pid()

    init {
        // The hook runs when the JVM exits, not after each test, so one server serves every test
        // of the run.
        Runtime.getRuntime().addShutdownHook(Thread { synchronized(this) { used.forEach { (port, script) -> leave(script, port) } } })
    }

    /** The app's own server's stand-in, on 127.0.0.1:8000. */
    fun server() = ensure("stubs/server/server.py", SERVER_PORT)

    /** Starts `python3 [script] [port]` (a path from the project folder) unless the port answers; waits until it does. */
    @Synchronized
    fun ensure(script: String, port: Int) {
        // This JVM registers as a user once per port, whether or not it starts the server. The
        // file is named by its pid.
        if (used.put(port, script) == null) File(usersDir(script, port).apply { mkdirs() }, "$me").createNewFile()
        if (answers(port)) return
        started.remove(port)?.destroy()
        val file = projectFile(script)
        val log = logFile(script, port)
        // -u keeps Python's output unbuffered, so codeSentTo can read each line from the log while
        // the server runs.
        val process = ProcessBuilder("python3", "-u", file.path, port.toString())
            .directory(file.parentFile)
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        started[port] = process
        // Any JVM, not only this one, may be the last to leave, so the pid is kept in a shared
        // file.
        pidFile(script, port).writeText("${process.pid()}")
        val end = System.currentTimeMillis() + 20_000
        while (!answers(port)) {
            check(process.isAlive) { "$script stopped: ${log.readText()}" }
            check(System.currentTimeMillis() < end) { "$script does not answer on port $port" }
            Thread.sleep(100)
        }
    }

    /**
     * The newest code that the server's log says it sent to [email] (optionally for one [purpose]:
     * register, login, change-password, update-email, delete), waiting up to [timeoutMs] for one to appear.
     */
    fun codeSentTo(email: String, purpose: String? = null, timeoutMs: Long = 10_000): String {
        val log = serverLog()
        val line = Regex("""^CODE sent to=(\S+) purpose=(\S+) code=(\d{6})""")
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The log is reread every 100 ms. The last matching line wins, so an older code to the
            // same address is never returned.
            val code = if (log.exists()) log.readLines().mapNotNull { line.find(it) }
                .lastOrNull { it.groupValues[1].equals(email, true) && (purpose == null || it.groupValues[2] == purpose) }
                ?.groupValues?.get(3) else null
            if (code != null) return code
            check(System.currentTimeMillis() < end) { "no code sent to $email in $log" }
            Thread.sleep(100)
        }
    }

    /** The app's server's output: its requests and the codes it "mails". */
    fun serverLog(): File = System.getenv("STANDIN_SERVER_LOG")?.let(::File) ?: logFile("stubs/server/server.py", SERVER_PORT)

    /** This JVM stops using the server; the last live user stops it. */
    private fun leave(script: String, port: Int) {
        val users = usersDir(script, port)
        File(users, "$me").delete()
        // Files of dead users are deleted and dropped. A file that cannot be deleted counts as a
        // live user, which leaves the server running.
        val others = users.listFiles().orEmpty().filter { f ->
            f.name.toLongOrNull()?.let { ProcessHandle.of(it).isPresent } == true || !f.delete()
        }
        if (others.isNotEmpty()) return
        val pid = pidFile(script, port).takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull() ?: return
        // The process is destroyed only if its command line still names the script, since the pid
        // may have been reused.
        ProcessHandle.of(pid).filter { p -> p.info().commandLine().map { it.contains(File(script).name) }.orElse(false) }
            .ifPresent { it.destroy() }
        pidFile(script, port).delete()
    }

    private fun answers(port: Int) = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
        true
    } catch (e: Exception) {
        false
    }

    private fun projectFile(path: String): File {
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            File(dir, path).let { if (it.exists()) return it }
            dir = dir.parentFile
        }
        error("$path not found above ${System.getProperty("user.dir")}")
    }

    private fun logFile(script: String, port: Int) = tmp(script, port, "log")
    private fun pidFile(script: String, port: Int) = tmp(script, port, "pid")
    private fun usersDir(script: String, port: Int) = tmp(script, port, "users")
    /**
     * For example, stubs/ipsw/server.py on 8001 gives standin-ipsw-8001.log, .pid and .users in
     * java.io.tmpdir.
     */
    private fun tmp(script: String, port: Int, what: String) =
        File(System.getProperty("java.io.tmpdir"), "standin-${File(script).parentFile?.name ?: "server"}-$port.$what")
}
