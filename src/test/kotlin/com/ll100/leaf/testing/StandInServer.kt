/*
 * Runs a Python server as a child process and keeps every line it prints after the first in
 * output, for tests to read. start waits for the lock, then for a first line starting with
 * "listening", and hands later lines to a daemon thread. stop kills the process before releasing
 * the lock, which another JVM's start may be blocked on.
 */
package com.ll100.leaf.testing

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Collections

/**
 * Runs stubs/server/server.py as a child process on the port of assets/leaf.properties, with fresh
 * data each start. A file lock keeps two test JVMs on one machine from sharing the port.
 */
class StandInServer(private val tokenTtl: Int? = null) {
    private lateinit var process: Process
    private lateinit var lock: FileLock
    /** What the server prints: the SMS codes and captchas it "sends" among them. */
    val output: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun start(): StandInServer {
        lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "leaf-stand-in-server.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock()
        // -u keeps Python's output unbuffered, so lines arrive as they are printed; stderr joins
        // the same stream.
        val builder = ProcessBuilder("python3", "-u", File("stubs/server/server.py").absolutePath).redirectErrorStream(true)
        tokenTtl?.let { builder.environment()["LEAF_TOKEN_TTL"] = it.toString() }
        process = builder.start()
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        val first = reader.readLine() ?: throw IllegalStateException("stand-in server did not start")
        check(first.startsWith("listening")) { first }
        Thread { reader.lineSequence().forEach { output.add(it) } }.apply { isDaemon = true }.start()
        return this
    }

    /** The last code the server printed for `sms PHONE CODE` or `captcha KEY VALUE`. */
    fun lastPrinted(kind: String): String? = synchronized(output) { output.lastOrNull { it.startsWith("$kind ") } }?.substringAfterLast(' ')

    fun stop() {
        process.destroy()
        process.waitFor()
        lock.release()
        lock.channel().close()
    }
}
