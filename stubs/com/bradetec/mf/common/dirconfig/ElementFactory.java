/* Stand-in for the SonicMQ client (not the real product): creates directory elements. */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.HashMap;
import java.util.Map;

public final class ElementFactory {
    private ElementFactory() {
    }

    public static IDirElement createElement(String name, String type, String version) {
        return createElement(name, type, version, Map.of());
    }

    /** Stand-in only: an element with a copy of the attributes. */
    public static IDirElement createElement(String name, String type, String version, Map<String, Object> attributes) {
        return new Element(name, type, version, new Attributes(new HashMap<>(attributes)));
    }

    private record Element(String getName, String getType, String getVersion, IAttributeSet getAttributes)
            implements IDirElement, IElementIdentity {
        @Override
        public IElementIdentity getIdentity() {
            return this;
        }

        @Override
        public IDirElement doneUpdate() {
            return createElement(getName, getType, getVersion, getAttributes.getAttributes());
        }
    }

    private record Attributes(HashMap<String, Object> values) implements IAttributeSet {
        @Override
        public void setLongAttribute(String name, Long value) {
            values.put(name, value);
        }

        @Override
        public void setStringAttribute(String name, String value) {
            values.put(name, value);
        }

        @Override
        public void setIntegerAttribute(String name, Integer value) {
            values.put(name, value);
        }

        @Override
        public void setBooleanAttribute(String name, Boolean value) {
            values.put(name, value);
        }

        @Override
        public HashMap<String, Object> getAttributes() {
            return new HashMap<>(values);
        }
    }
}
