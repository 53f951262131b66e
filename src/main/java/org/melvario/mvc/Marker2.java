package org.melvario.mvc;

/**
 * 标记接口.
 *
 */
public interface Marker2 {
}
