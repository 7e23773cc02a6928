/*
 * Stand-in for the host platform's Log: writes to standard error.
 */
package kd.bos.logging;

/**
 * Prints each message as one line on standard error, with its level and the simple class name; no
 * level is ever filtered.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO  " + name + " - " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(String message, Throwable cause) {
        error(message + ": " + cause);
    }

    public void error(Throwable cause) {
        error(String.valueOf(cause));
    }

    /** A message with "{}" placeholders filled in from the arguments. */
    public void info(String format, Object... args) {
        info(fill(format, args));
    }

    public void error(String format, Object... args) {
        error(fill(format, args));
    }

    private static String fill(String format, Object... args) {
        StringBuilder text = new StringBuilder(format);
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                text.append(' ').append(arg);
            } else {
                text.replace(at, at + 2, String.valueOf(arg));
            }
        }
        return text.toString();
    }
}
