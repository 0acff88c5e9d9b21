/*
 * Reads the version value once, when the class loads, from a properties resource on the classpath,
 * and getVersion returns it; if reading fails, a warning is logged and "unknown" stays.
 */
package com.quaralia.cdc.oracle.logminer;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取Version信息
 */
public final class Version {
    private static final Logger LOGGER = LoggerFactory.getLogger(Version.class);
    private static final String PATH = "/kafka-connect-logminer-version.properties";
    private static String version = "unknown";

    static {
        try (InputStream stream = Version.class.getResourceAsStream(PATH)) {
            Properties props = new Properties();
            // A missing resource leaves the stream null, so load throws and the catch below keeps
            // the default.
            props.load(stream);
            version = props.getProperty("version", version).trim();
        } catch (Exception e) {
            LOGGER.warn("Error while loading version:", e);
        }
    }

    public static String getVersion() {
        return version;
    }
}
