package com.huawei.omm.encrypt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 执行shell命令的工具类
 *
 */
public class ShellUtil {

    private static final Logger LOGGER = LogManager.getLogger(ShellUtil.class);

    /**
     * 线程休眠时间
     */
    private static final int THREAD_SLEEP_TIME = 500;

    /**
     * 5 秒钟
     */
    private static final long DEFAULT_WAIT_TIME = 5 * 1000;

    // 不允许的字符(多个连续的字符序列或者单个字符)
    private static final String SHELL_INJECTION_CHARS =
        "[\\\\|;&$><`!]+|\r|\n";

    /**
     * shell注入的正则
     */
    private static final Pattern SHELL_INJECTION_PATTERN =
        Pattern.compile(SHELL_INJECTION_CHARS, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * 执行shell
     *
     * @param cmd           命令字符串
     * @param standardInput 走标准输入
     * @return 结果
     */
    public static Optional<String> runShell(String cmd, String standardInput) {
        // Only the command is screened. A null or empty command also counts as illegal and yields
        // an empty result without starting a process. standardInput is written unchecked.
        if (containsIllegalChars(cmd)) {
            LOGGER.error("param contains inject character!!");
            return Optional.empty();
        }

        String result = null;
        BufferedWriter bfWriter = null;
        try {
            // Runtime.exec(String) splits the command on whitespace and starts it directly,
            // without a shell.
            final Process process = Runtime.getRuntime().exec(cmd);
            if (StringUtils.isNotEmpty(standardInput)) {
                bfWriter = new BufferedWriter(
                    new OutputStreamWriter(process.getOutputStream(),
                        StandardCharsets.UTF_8));
                bfWriter.write(standardInput);
                // A line separator is added after the input, so "abc" reaches the child as "abc"
                // plus a newline. Closing the writer ends the child's input, so a command that reads
                // to the end of its input can exit.
                bfWriter.newLine();
                bfWriter.close();
            }

            // 启动新线程处理流,读取脚本返回值和错误值
            final StreamGobbler errorGobbler =
                new StreamGobbler(process.getErrorStream());
            final StreamGobbler outputGobbler =
                new StreamGobbler(process.getInputStream());
            // Both streams are drained in parallel so the child cannot stall on a full pipe before
            // it exits.
            errorGobbler.start();
            outputGobbler.start();

            // 检查错误码是否为0，不为0则直接返回
            final int exitValue = checkExitValue(process);
            // 调用此方法，等待新线程执行完毕后再执行主线程
            errorGobbler.join();
            outputGobbler.join();
            // The exit code is acted on only after both readers finish, so the logged error output
            // is complete.
            if (exitValue != 0) {
                LOGGER.error("run shell command failed, error message: {}",
                    errorGobbler.getOutput());
                return Optional.empty();
            }
            // On IOException or interruption, result stays null and an empty Optional is returned.
            result = outputGobbler.getOutput();
        }
        catch (final IOException | InterruptedException e) {
            LOGGER.error("run shell command failed.", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        finally {
            closeWriter(bfWriter);
        }
        return Optional.ofNullable(result);
    }

    /**
     * 关闭write
     *
     * @param bfWriter write
     */
    private static void closeWriter(BufferedWriter bfWriter) {
        if (bfWriter == null) {
            return;
        }
        try {
            bfWriter.close();
        }
        catch (final IOException e) {
            LOGGER.error("failed close writer", e);
        }
    }

    /**
     * 检查进程退出码
     *
     * @param process 进程
     * @return 退出码
     */
    private static int checkExitValue(Process process) {
        // 5000 / 500 gives 10 polls, about 5 seconds. If the process is still running after that,
        // it is destroyed, so its streams end, and 3 is returned.
        int exitValue = 3;
        boolean timeOut = false;
        long loopNumber = DEFAULT_WAIT_TIME / THREAD_SLEEP_TIME;
        long realLoopNumber = 0;
        while (true) {
            try {
                sleepTime(THREAD_SLEEP_TIME);
                // exitValue throws IllegalThreadStateException while the process runs, and that is
                // the only path that polls again.
                exitValue = process.exitValue();
            }
            catch (final IllegalThreadStateException e) {
                realLoopNumber++;
                if (realLoopNumber < loopNumber) {
                    continue;
                }
                timeOut = true;
            }
            if (timeOut) {
                LOGGER.error("run shell command timeout.");
                process.destroyForcibly();
                return exitValue;
            }
            return exitValue;
        }
    }

    /**
     * 线程休眠
     *
     * @param millis 毫秒
     */
    public static void sleepTime(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (final InterruptedException e) {
            // The interrupt flag is set again, so the caller sees the interruption.
            LOGGER.error("sleep InterruptedException", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 检查是否包含
     *
     * @param arg 参数
     * @return 是否存在非法字符
     */
    public static boolean containsIllegalChars(String arg) {
        // Null or empty counts as illegal here. The list overload below skips such entries
        // instead.
        if (arg == null || arg.length() <= 0) {
            return true;
        }
        // find() matches anywhere, so a single backslash, pipe, semicolon, ampersand, dollar,
        // angle bracket, backtick, exclamation mark, CR or LF rejects the whole string.
        return SHELL_INJECTION_PATTERN.matcher(arg).find();
    }

    /**
     * 检查是否包含
     *
     * @param args 检查参数列表
     * @return 是否存在非法字符
     */
    public static boolean containsIllegalChars(List<String> args) {
        // An empty list gives false. A null list throws NullPointerException.
        for (final String arg : args) {
            if (arg == null || arg.length() <= 0) {
                continue;
            }
            if (SHELL_INJECTION_PATTERN.matcher(arg).find()) {
                return true;
            }
        }
        return false;
    }
}
