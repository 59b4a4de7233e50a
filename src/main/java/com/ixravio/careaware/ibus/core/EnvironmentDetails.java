package com.ixravio.careaware.ibus.core;

import java.util.Locale;

/**
 * Parses iBus environment names. An environment name is <code>base[@ENDPOINT]</code>: the base environment,
 * optionally followed by the endpoint to connect to (e.g. <code>dev@LOCAL</code>). Without an endpoint, the
 * endpoint is the environment name upper-cased.
 */
public final class EnvironmentDetails {
    private EnvironmentDetails() {
    }

    /** Gets the base environment: the part before '@', or the whole name. */
    public static String getBaseEnvironment(String env) {
        int at = env.indexOf('@');
        return at < 0 ? env : env.substring(0, at);
    }

    /** Gets the primary endpoint, upper-cased: the part after '@', or the whole name. */
    public static String getPrimaryEndpoint(String env) {
        return env.substring(env.indexOf('@') + 1).toUpperCase(Locale.ENGLISH);
    }

    /** Makes an environment name safe as a file name: characters other than [A-Za-z0-9._@-] become '_'. */
    public static String fileEscape(String env) {
        return env.replaceAll("[^A-Za-z0-9._@-]", "_");
    }
}
