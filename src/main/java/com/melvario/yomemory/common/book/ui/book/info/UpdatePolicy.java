/*
 * Names the two update policies and maps a string code back to its value. When no code matches,
 * the caller's default is returned.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import org.melvario.util.ObjectUtils;

public enum UpdatePolicy {
    UPDATE("update"), LATEST("latest");
    final String code;

    UpdatePolicy(String code) {
        this.code = code;
    }

    public static UpdatePolicy fromCode(String policyString, UpdatePolicy defaultValue) {
        for (UpdatePolicy policy : UpdatePolicy.values()) {
            if (ObjectUtils.equalsLoosely((Object) policy.code, (Object) policyString)) {
                return policy;
            }
        }
        return defaultValue;
    }

}
