package com.huawei.omm.encrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drains one process stream on its own thread and keeps the text: UTF-8 lines joined with "\n",
 * without a trailing newline. The output is null when the stream could not be read.
 */
public class StreamGobbler extends Thread {

    private static final Logger LOGGER = LogManager.getLogger(StreamGobbler.class);

    private final InputStream inputStream;

    private String output;

    public StreamGobbler(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void run() {
        final StringJoiner lines = new StringJoiner("\n");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            output = lines.toString();
        }
        catch (final IOException e) {
            LOGGER.error("read process stream failed.", e);
        }
    }

    public String getOutput() {
        return output;
    }
}
