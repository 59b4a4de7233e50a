/* Stand-in for the SonicMQ client (not the real product): the attributes of a directory element. */
package com.bradetec.mf.common.config;

import java.util.HashMap;

public interface IAttributeSet {
    void setLongAttribute(String name, Long value);

    void setStringAttribute(String name, String value);

    void setIntegerAttribute(String name, Integer value);

    void setBooleanAttribute(String name, Boolean value);

    /** A copy of the attributes. */
    HashMap<String, Object> getAttributes();
}
