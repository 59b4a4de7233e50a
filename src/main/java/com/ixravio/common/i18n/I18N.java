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

    /**
     * Creates the messages of a class; use {@link I18NFactory#createI18N(Class)}.
     *
     * @param owner class whose messages these are, not <code>null</code>.
     */
    I18N(final Class<?> owner) {
        this.logger = Logger.getLogger(owner.getName());
    }

    /**
     * Gets the text of a message.
     *
     * @param key
     *            key of the message, not <code>null</code>.
     * @param text
     *            default text, a {@link MessageFormat} pattern when arguments are given.
     * @param args
     *            format arguments, may be empty.
     * @return the message text.
     */
    public String translate(final String key, final String text, final Object... args) {
        return format(text, args);
    }

    /**
     * Logs a message at level INFO.
     *
     * @param key
     *            key of the message, not <code>null</code>.
     * @param text
     *            default text.
     * @param args
     *            an optional {@link Throwable} cause followed by the format arguments.
     */
    public void log(final String key, final String text, final Object... args) {
        write(Level.INFO, text, args);
    }

    /**
     * Logs a message at level SEVERE.
     *
     * @param key
     *            key of the message, not <code>null</code>.
     * @param text
     *            default text.
     * @param args
     *            an optional {@link Throwable} cause followed by the format arguments.
     */
    public void error(final String key, final String text, final Object... args) {
        write(Level.SEVERE, text, args);
    }

    /**
     * Logs a message that is not translated at level FINE.
     *
     * @param text
     *            message text.
     * @param args
     *            an optional {@link Throwable} cause followed by the format arguments.
     */
    public void trace(final String text, final Object... args) {
        write(Level.FINE, text, args);
    }

    private void write(final Level level, final String text, final Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }

        Throwable cause = null;
        Object[] formatArgs = args;
        if ((args != null) && (args.length > 0) && (args[0] instanceof Throwable)) {
            cause = (Throwable) args[0];
            formatArgs = Arrays.copyOfRange(args, 1, args.length);
        }
        logger.logp(level, logger.getName(), null, format(text, formatArgs), cause);
    }

    private static String format(final String text, final Object[] args) {
        if ((args == null) || (args.length == 0) || (text == null)) {
            return text;
        }
        // an apostrophe is text here ("doesn't"), not MessageFormat quoting
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
