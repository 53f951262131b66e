/*
 * Database exception that also keeps the given table string with the message and cause.
 */
package org.melvario.db;

public class TableException extends DatabaseException {

    private final String table;

    public TableException(String table, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.table = table;
    }

}
