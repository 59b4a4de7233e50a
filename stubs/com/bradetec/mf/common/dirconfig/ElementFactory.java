/* Stand-in for the SonicMQ client (not the real product): creates directory elements. */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates new (not yet stored) directory elements.
 */
public final class ElementFactory {
    private ElementFactory() {
    }

    /**
     * @param name full name
     * @param type element type (e.g. {@code MF_FILE})
     * @param version element version
     * @return a new element without attributes
     */
    public static IDirElement createElement(final String name, final String type, final String version) {
        return new Element(name, type, version, new HashMap<>());
    }

    private static final class Element implements IDirElement, IElementIdentity {
        private final String name;
        private final String type;
        private final String version;
        private final Attributes attributes;

        Element(final String name, final String type, final String version, final Map<String, Object> attributes) {
            this.name = name;
            this.type = type;
            this.version = version;
            this.attributes = new Attributes(attributes);
        }

        @Override
        public IElementIdentity getIdentity() {
            return this;
        }

        @Override
        public IAttributeSet getAttributes() {
            return attributes;
        }

        @Override
        public IDirElement doneUpdate() {
            return new Element(name, type, version, attributes.values);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return type + " " + name + " " + attributes.values;
        }
    }

    private static final class Attributes implements IAttributeSet {
        private final HashMap<String, Object> values;

        Attributes(final Map<String, Object> values) {
            this.values = new HashMap<>(values);
        }

        @Override
        public void setLongAttribute(final String name, final Long value) {
            values.put(name, value);
        }

        @Override
        public void setStringAttribute(final String name, final String value) {
            values.put(name, value);
        }

        @Override
        public void setIntegerAttribute(final String name, final Integer value) {
            values.put(name, value);
        }

        @Override
        public void setBooleanAttribute(final String name, final Boolean value) {
            values.put(name, value);
        }

        @Override
        public HashMap<String, Object> getAttributes() {
            return new HashMap<>(values);
        }
    }
}
