package com.ixravio.common.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Translated text and log messages for one class, written to a {@link java.util.logging.Logger} named after
 * that class. Every message has a key and a default text; the default text is used, formatted with
 * {@link MessageFormat} when arguments are given (an apostrophe in the text stays as it is). A {@link Throwable}
 * given as the first argument is the cause of the message, not a format argument.
 */
public final class I18N {
    private final Logger logger;

    /** Use {@link I18NFactory#createI18N(Class)}. */
    I18N(Class<?> owner) {
        this.logger = Logger.getLogger(owner.getName());
    }

    /** Gets the text of a message. */
    public String translate(String key, String text, Object... args) {
        return format(text, args);
    }

    /** Logs a message at level INFO. */
    public void log(String key, String text, Object... args) {
        write(Level.INFO, text, args);
    }

    /** Logs a message at level SEVERE. */
    public void error(String key, String text, Object... args) {
        write(Level.SEVERE, text, args);
    }

    /** Logs a message that is not translated at level FINE. */
    public void trace(String text, Object... args) {
        write(Level.FINE, text, args);
    }

    private void write(Level level, String text, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable cause = null;
        if (args.length > 0 && args[0] instanceof Throwable) {
            cause = (Throwable) args[0];
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        logger.logp(level, logger.getName(), null, format(text, args), cause);
    }

    private static String format(String text, Object[] args) {
        // an apostrophe is text here ("doesn't"), not MessageFormat quoting
        return args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }
}
