/*
 * Unchecked exception that stores two strings as clazz and addon; it sets no message and has no
 * accessors.
 */
package org.melvario.addon;

public class AddonException extends RuntimeException {

    private final String clazz;
    private final String addon;

    public AddonException(String clazz, String addon) {
        this.clazz = clazz;
        this.addon = addon;
    }
}
