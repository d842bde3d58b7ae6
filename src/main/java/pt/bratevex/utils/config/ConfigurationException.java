package pt.bratevex.utils.config;

/**
 * Settings could not be read or written.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 2771405851796442217L;

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
