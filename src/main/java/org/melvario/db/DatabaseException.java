package org.melvario.db;

/**
 * Specialized {@link java.lang.RuntimeException} implementation for database operation failures.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(final String detailMessage, final Throwable cause) {
        // Unchecked, so the manager's queries throw it without declaring it. cause may be null.
        super(detailMessage, cause);
    }
}
