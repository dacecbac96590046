package app.device

import AppLog.Logger
import java.io.IOException
import java.util.concurrent.TimeUnit

object ShellExecutor {

    class CommandResult(val output: String, val errorOutput: String)

    /**
     * Runs the command (split on spaces, no shell) and returns what it printed. A command that
     * cannot start gives its error message as errorOutput.
     */
    fun runCommand(command: String): CommandResult {
        return try {
            val process = Runtime.getRuntime().exec(command.split(" ").filter { it.isNotEmpty() }.toTypedArray())
            val output = process.inputStream.bufferedReader().readText()
            val errorOutput = process.errorStream.bufferedReader().readText()
            process.waitFor(30, TimeUnit.SECONDS)
            CommandResult(output.trim(), errorOutput.trim())
        } catch (e: IOException) {
            Logger.errorWithThrowable("ShellExecutor", "runCommand: $command", e)
            CommandResult("", e.message ?: "")
        }
    }
}
