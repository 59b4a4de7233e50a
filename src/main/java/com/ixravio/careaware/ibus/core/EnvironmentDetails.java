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

    /**
     * Gets the base environment of an environment name.
     *
     * @param env
     *            environment name, not <code>null</code>.
     * @return the part before '@', or the whole name when it has no '@'.
     */
    public static String getBaseEnvironment(final String env) {
        int at = env.indexOf('@');
        return at < 0 ? env : env.substring(0, at);
    }

    /**
     * Gets the primary endpoint of an environment name, upper-cased.
     *
     * @param env
     *            environment name, not <code>null</code>.
     * @return the part after '@', or the whole name when it has no '@', upper-cased.
     */
    public static String getPrimaryEndpoint(final String env) {
        int at = env.indexOf('@');
        return (at < 0 ? env : env.substring(at + 1)).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Makes an environment name safe for use as a file name.
     *
     * @param env
     *            environment name, not <code>null</code>.
     * @return the name with every character other than letters, digits, '.', '_', '@' and '-' replaced by '_'.
     */
    public static String fileEscape(final String env) {
        return env.replaceAll("[^A-Za-z0-9._@-]", "_");
    }
}
