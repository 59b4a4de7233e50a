/* Stand-in for the SonicMQ client (not the real product): the attributes of a directory element. */
package com.bradetec.mf.common.config;

import java.util.HashMap;

/**
 * Named, typed attributes of an element.
 */
public interface IAttributeSet {
    /**
     * @param name attribute name
     * @param value value
     */
    void setLongAttribute(String name, Long value);

    /**
     * @param name attribute name
     * @param value value
     */
    void setStringAttribute(String name, String value);

    /**
     * @param name attribute name
     * @param value value
     */
    void setIntegerAttribute(String name, Integer value);

    /**
     * @param name attribute name
     * @param value value
     */
    void setBooleanAttribute(String name, Boolean value);

    /**
     * @return a copy of the attributes by name
     */
    HashMap<String, Object> getAttributes();
}
