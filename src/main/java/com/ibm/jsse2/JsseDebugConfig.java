/*
 * Reads javax.net.debug once, when the class is initialised. Setting the property later changes
 * nothing, so it must be set before any code touches this class.
 */
package com.ibm.jsse2;

/**
 * The debug options read from the system property javax.net.debug;
 * {@link #instance} is null when the property is not set.
 */
public final class JsseDebugConfig {

    public static final JsseDebugConfig instance = create(System.getProperty("javax.net.debug"));

    final String options;

    private JsseDebugConfig(String options) {
        this.options = options;
    }

    private static JsseDebugConfig create(String options) {
        return options == null ? null : new JsseDebugConfig(options);
    }
}
