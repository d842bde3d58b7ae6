package pt.bratevex.log;

/**
 * The logging calls the library makes; a caller hands in its own through ILDAPUtils#setLogger.
 */
public interface ILogWrapper {

    void debug(String message);

    void info(String message);
}
