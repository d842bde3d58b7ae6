package pt.bratevex.log;

/**
 * Default logger: writes each line with its name to standard error, and drops debug lines unless
 * its level is DEBUG.
 */
public class Logger implements ILogWrapper {

    private final String   name;

    private final LogLevel level;

    private Logger(String name, LogLevel level) {

        this.name = name;
        this.level = level;
    }

    /**
     * @param name
     *            the name written before each line
     * @param level
     *            the lowest level written
     * @return a logger writing to standard error
     */
    public static ILogWrapper getLogger(String name, LogLevel level) {

        return new Logger(name, level);
    }

    @Override
    public void debug(String message) {

        if (level == LogLevel.DEBUG) {
            System.err.println(name + " DEBUG " + message);
        }
    }

    @Override
    public void info(String message) {

        System.err.println(name + " INFO " + message);
    }
}
