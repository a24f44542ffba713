/*
 * Stand-in for the ERP platform: a logger that writes one line per call to standard error.
 * Arguments fill "{}" or "%s" placeholders; a trailing Throwable argument is printed as its
 * stack trace after the line.
 */
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    private void write(String level, String message, Object[] args) {
        Throwable error = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        writer.println(level + " " + name + " - " + (args.length == 0 ? message : format(message, args)));
        if (error != null) {
            error.printStackTrace(writer);
        }
        writer.flush();
        System.err.print(out);
    }

    private static String format(String message, Object[] args) {
        if (!message.contains("{}")) {
            return String.format(message, args);
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        int at;
        for (int i = 0; i < args.length && (at = message.indexOf("{}", from)) >= 0; i++) {
            out.append(message, from, at).append(args[i]);
            from = at + 2;
        }
        return out.append(message.substring(from)).toString();
    }
}
