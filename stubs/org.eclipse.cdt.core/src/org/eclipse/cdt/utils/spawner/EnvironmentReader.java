/*
 * Stand-in for EnvironmentReader of CDT's native bundle, which can't be had here: the process
 * environment for CDT's environment code.
 */
package org.eclipse.cdt.utils.spawner;

import java.util.Properties;

public class EnvironmentReader {

    public static Properties getEnvVars() {
        Properties p = new Properties();
        p.putAll(System.getenv());
        return p;
    }

    public static String getEnvVar(String name) {
        return System.getenv(name);
    }
}
