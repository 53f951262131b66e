/*
 * Describes an addon's header data (code, name and description from the parent class) plus an
 * optional flag, which has only a read accessor here.
 */
package org.melvario.addon;

import org.melvario.model.Define;

/**
 * Addon definition.
 */
public class AddonDefine extends Define {

    private boolean optional;

    protected AddonDefine() {
    }

    @Override
    public String toString() {
        // Text form that lists every header field, for logging.
        return "YoAddonDefine{" +
                "code='" + this.getCode() + '\'' +
                ", name='" + this.getName() + '\'' +
                ", desc='" + this.getDesc() + '\'' +
                ", optional=" + optional +
                '}';
    }

    public boolean isOptional() {
        return optional;
    }
}
