package org.melvario.db;

/**
 * {@link DatabaseException} implementation reporting a close status of requested database context.
 * <p>
 * This kind of exception means supposition of an active status of database context when check result of {@link
 * DatabaseManager#isOpen()} was {@code false}.
 *
 */
public class ClosedDatabaseException extends DatabaseException {

    public ClosedDatabaseException() {
        // Carries no cause. getDatabase throws it when the wrapped database is no longer open.
        super("database was closed, cannot operate it", null);
    }
}
