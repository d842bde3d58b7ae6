package pt.bratevex.log;

/**
 * The lowest level a logger writes.
 */
public enum LogLevel {

    DEBUG, INFO
}
