package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.ObjectUtils;

import static org.melvario.util.ObjectUtils.isEmpty;

/**
 * The lookup class of enum type descriptor.
 */
public class EnumLookup {

    /**
     * Convert string to emum, default value would be used.
     *
     * @param code         enumerator code. The value is located by three phrases: 1) enumerator name; 2)
     *                     enumerator code; 3) enumerator (resovled) name description.
     * @param defaultIndex default enumerator.
     * @return parsed enumerator, or default valule if string can't be parsed.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static <T extends Enum & TypeDescriptor> T parseEnum(@Nullable final String code,
            @NonNull final T defaultIndex) {
        // A null or empty code returns the default without searching.
        if (!isEmpty(code)) {
            // For each constant in declaration order, its name, then its code, then its resolved
            // description is tried. The first constant with any match wins.
            for (final Enum enumConst : (Enum[]) defaultIndex.getClass().getEnumConstants()) {
                if (ObjectUtils.equalsLoosely(enumConst.name(), code)) {
                    return (T) enumConst;
                }

                final TypeDescriptor typed = (TypeDescriptor) enumConst;
                if (ObjectUtils.equalsLoosely(typed.getCode(), code)) {
                    return (T) enumConst;
                }
                if (ObjectUtils.equalsLoosely(typed.getNameDesc().toString(), code)) {
                    return (T) enumConst;
                }
            }
        }

        return defaultIndex;
    }
}
