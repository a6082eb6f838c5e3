/*
 * Stand-in for the host platform: a named logger that hands its records on to java.util.logging.
 * A message may hold "{}" placeholders, filled in order from the arguments; a Throwable given as
 * the last argument is logged as the record's exception.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        write(Level.INFO, msg, null);
    }

    public void info(String msg, Throwable t) {
        write(Level.INFO, msg, t);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void warn(String msg) {
        write(Level.WARNING, msg, null);
    }

    public void warn(String msg, Throwable t) {
        write(Level.WARNING, msg, t);
    }

    public void error(String msg, Throwable t) {
        write(Level.SEVERE, msg, t);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    private void log(Level level, String format, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        int count = args == null ? 0 : args.length;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[count - 1];
            count--;
        }
        write(level, fill(format, args, count), thrown);
    }

    /** Logs with the logger's name as the source, so records name the class that logs. */
    private void write(Level level, String msg, Throwable thrown) {
        logger.logp(level, logger.getName(), null, msg, thrown);
    }

    private static String fill(String format, Object[] args, int count) {
        if (format == null || count == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder(format.length() + 16 * count);
        int from = 0;
        int next = 0;
        int at;
        while (next < count && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(args[next++]);
            from = at + 2;
        }
        sb.append(format, from, format.length());
        return sb.toString();
    }
}
