/*
 * Runs commands for a binder caller through IUserService and can end its own process. exec reports
 * only whether the exit code was 0, while execOutput returns the exit code followed by text built
 * from the captured output. Both methods catch any throwable, so a caller gets false or 执行异常
 * instead of an exception.
 */
package com.synenex.reader;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Shizuku 的命令服务进程。 */
public final class ShizukuUserService extends IUserService.Stub {
    @Override
    public void destroy() {
        try {
            // System.exit ends the whole process that hosts this service, so nothing after it runs
            // in that process.
            System.exit(0);
        } catch (Throwable t) {
            kotlin.ResultKt.createFailure(t);
        }
    }

    @Override
    public boolean exec(String[] command) {
        Intrinsics.checkNotNullParameter(command, "command");
        Object result;
        try {
            // ProcessBuilder starts the program directly, with no shell to parse
            // the arguments. waitFor blocks until the program exits, and only exit code 0 gives
            // true.
            // The output goes to /dev/null, so a program that prints much never fills a pipe.
            result = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new java.io.File("/dev/null")).start().waitFor() == 0;
        } catch (Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
        }
        return (Boolean) (result instanceof kotlin.Result.Failure ? false : result);
    }

    @Override
    public String execOutput(String[] command) {
        Intrinsics.checkNotNullParameter(command, "command");
        Object result;
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = kotlin.io.TextStreamsKt.readText(new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8), 8192));
            String outputAndError = output + kotlin.io.TextStreamsKt.readText(new BufferedReader(new InputStreamReader(process.getErrorStream(), Charsets.UTF_8), 8192));
            // Standard error is merged into standard output, which is read before waitFor. The reply
            // has the form exit=<code>｜<text>, where the text is the joined output after the
            // trim and StringsKt.take with 400.
            result = "exit=" + process.waitFor() + "｜" + StringsKt.take(StringsKt.trim(outputAndError).toString(), 400);
        } catch (Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
        } finally {
            // destroy also closes the process's streams, which readText leaves open.
            if (process != null) process.destroy();
        }
        return (String) (result instanceof kotlin.Result.Failure ? "执行异常" : result);
    }
}
