/*
 * Stand-in for the host platform's Log: writes to standard error.
 */
package kd.bos.logging;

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

    /** Writes the message with its "{}" filled in by the argument. */
    public void info(String format, Object arg) {
        info(format.replace("{}", String.valueOf(arg)));
    }
}
