/*
 * Stand-in for the maker's configuration library, which no registry serves: every setting is read
 * from the Java system properties (-Dkey=value).
 */
package com.zoho.conf;

public class Configuration {

    /**
     * The setting's value, or null when it is unset.
     */
    public static String getString(String key) {
        return System.getProperty(key);
    }

    /**
     * The setting's value, or defaultValue when it is unset.
     */
    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
