package com.ixravio.common.i18n;

/**
 * Creates the {@link I18N} messages of a class.
 */
public final class I18NFactory {
    private I18NFactory() {
    }

    /**
     * Creates the messages of a class, logged under the class's name.
     *
     * @param owner
     *            class whose messages these are, not <code>null</code>.
     * @return messages of the class, not <code>null</code>.
     */
    public static I18N createI18N(final Class<?> owner) {
        return new I18N(owner);
    }
}
