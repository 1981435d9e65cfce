package com.calbelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system build properties (/system/build.prop).
 */
public class BuildProp {
    private static final File FILE = new File("/system/build.prop");
    private final Properties properties = new Properties();

    private BuildProp() throws IOException {
        InputStream in = new FileInputStream(FILE);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public static BuildProp getInstance() throws IOException {
        return new BuildProp();
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }
}
