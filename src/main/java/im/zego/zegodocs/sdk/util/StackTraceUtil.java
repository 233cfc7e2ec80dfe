/*
 * Turns an exception's printed stack trace into an array of lines, so callers can handle the trace
 * line by line.
 */
package im.zego.zegodocs.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class StackTraceUtil {

    /** Returns the exception's stack trace split into at most 70 lines. */
    public static String[] getStackTraceLines(Exception exception) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        exception.printStackTrace(printStream);
        String stackTraceString = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);

        printStream.close();
        outputStream.close();

        return stackTraceString.split("\n", 70);
    }
}
