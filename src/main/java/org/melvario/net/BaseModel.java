/*
 * Abstract serializable base type that every result model parsed by a DataSource must extend.
 */
package org.melvario.net;

import java.io.Serializable;

abstract public class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

}
