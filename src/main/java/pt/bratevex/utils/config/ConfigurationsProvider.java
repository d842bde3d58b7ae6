package pt.bratevex.utils.config;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * The settings store: plain .properties files under the folder named by the system property
 * configurations.dir (default: config in the working folder). Section S of path P is the file
 * P/S.properties, and a missing file reads as empty.
 */
public class ConfigurationsProvider {

    public static final String                   CONFIGURATIONS_DIR_PROPERTY = "configurations.dir";

    private static final ConfigurationsProvider instance                    = new ConfigurationsProvider();

    /**
     * @return the settings store
     */
    public static ConfigurationsProvider getConfigurations() {

        return instance;
    }

    /**
     * Creates an object of the given class and sets each property that has a getter and a setter,
     * and whose getter is not @ConfigIgnore, from the stored key of the property's name, else from
     * the getter's @ConfigDefault. The path and section come from @ConfigID and @ConfigSectionID.
     * 
     * @param configurationClass
     *            the settings class
     * @return the settings read
     * @throws ConfigurationException
     */
    public <T> T readConfiguration(Class<T> configurationClass) throws ConfigurationException {

        Properties properties = readConfiguration(configurationClass.getAnnotation(ConfigID.class).value(),
                configurationClass.getAnnotation(ConfigSectionID.class).value());

        try {
            T configuration = configurationClass.newInstance();

            for (PropertyDescriptor property : Introspector.getBeanInfo(configurationClass).getPropertyDescriptors()) {
                Method getter = property.getReadMethod();
                Method setter = property.getWriteMethod();

                if (getter == null || setter == null || getter.isAnnotationPresent(ConfigIgnore.class)) {
                    continue;
                }

                String value = properties.getProperty(property.getName());
                if (value == null && getter.isAnnotationPresent(ConfigDefault.class)) {
                    value = getter.getAnnotation(ConfigDefault.class).value();
                }

                if (value != null) {
                    setter.invoke(configuration, convert(value, setter.getParameterTypes()[0]));
                }
            }

            return configuration;

        } catch (IntrospectionException e) {
            throw new ConfigurationException("Could not read the settings of " + configurationClass.getName() + "!", e);
        } catch (ReflectiveOperationException e) {
            throw new ConfigurationException("Could not read the settings of " + configurationClass.getName() + "!", e);
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("Could not read the settings of " + configurationClass.getName() + "!", e);
        }
    }

    /**
     * @param path
     *            the path of the section
     * @param section
     *            the section
     * @return the stored values, empty when the section was never written
     * @throws ConfigurationException
     */
    public Properties readConfiguration(String path, String section) throws ConfigurationException {

        Properties properties = new Properties();
        File file = getFile(path, section);

        if (file.isFile()) {
            InputStream input = null;
            try {
                input = new FileInputStream(file);
                properties.load(input);
            } catch (IOException e) {
                throw new ConfigurationException("Could not read " + file + "!", e);
            } finally {
                close(input);
            }
        }

        return properties;
    }

    /**
     * @param path
     *            the path of the section
     * @param section
     *            the section
     * @return the stored values as a map, empty when the section was never written
     * @throws ConfigurationException
     */
    public Map<String, String> readConfigurationAsMap(String path, String section) throws ConfigurationException {

        Properties properties = readConfiguration(path, section);
        Map<String, String> map = new HashMap<String, String>();

        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }

        return map;
    }

    /**
     * Replaces the stored values of a section.
     * 
     * @param path
     *            the path of the section
     * @param section
     *            the section
     * @param properties
     *            the values to store
     * @throws ConfigurationException
     */
    public void writeConfiguration(String path, String section, Properties properties) throws ConfigurationException {

        File file = getFile(path, section);
        OutputStream output = null;

        try {
            file.getParentFile().mkdirs();
            output = new FileOutputStream(file);
            properties.store(output, null);
        } catch (IOException e) {
            throw new ConfigurationException("Could not write " + file + "!", e);
        } finally {
            close(output);
        }
    }

    private static Object convert(String value, Class<?> type) {

        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        }

        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        }

        return value;
    }

    private static File getFile(String path, String section) {

        return new File(new File(System.getProperty(CONFIGURATIONS_DIR_PROPERTY, "config"), path), section + ".properties");
    }

    private static void close(Closeable closeable) throws ConfigurationException {

        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                throw new ConfigurationException("Could not close a settings file!", e);
            }
        }
    }
}
