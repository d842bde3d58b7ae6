package pt.bratevex.utils.common;

/**
 * String checks used by the library.
 */
public class StringUtils {

    /**
     * @return true when the value is null or has no characters
     */
    public static boolean isEmpty(String value) {

        return value == null || value.length() == 0;
    }

    /**
     * @return true when the value is null or holds only white space
     */
    public static boolean isBlank(String value) {

        return value == null || value.trim().length() == 0;
    }

    /**
     * @return true when the value holds something besides white space
     */
    public static boolean isNotBlank(String value) {

        return !isBlank(value);
    }

    /**
     * @return the value, or valueIfNull when the value is null
     */
    public static String nvl(String value, String valueIfNull) {

        return value == null ? valueIfNull : value;
    }
}
