/*
 * A single-method callback that receives one value of type T.
 */
package org.melvario.model;

public interface Consumer<T> {

    public void accept(T sample);

}
