package com.ixravio.common.i18n;

/**
 * Creates the {@link I18N} messages of a class.
 */
public final class I18NFactory {
    private I18NFactory() {
    }

    /** Creates the messages of a class, logged under the class's name. */
    public static I18N createI18N(Class<?> owner) {
        return new I18N(owner);
    }
}
