/*
 * Wraps one compiled SQLite statement in a transaction for repeated binding and execution. Calls
 * must go open, then for each row getHandler to bind values followed by insert or executeUpdate,
 * then close. close marks the transaction successful only when told the batch succeeded, and
 * releases the statement.
 */
package org.melvario.a.query;

import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;

import org.melvario.db.DatabaseManager;

public class StatementExecutor
{
    //
    // field
    //

    private DatabaseManager database;
    private SQLiteStatement statement;
    private BindableStatement.StatementBinder handler;

    //
    // public method
    //

    @NonNull
    public void open(
            @NonNull final DatabaseManager database,
            @NonNull final String insertSql,
            @NonNull final BindableStatement bindableStatement)
    {
        this.database = database;
        this.statement = database.compileStatement(insertSql);
        this.handler = bindableStatement.binder(this.statement);
        database.startTransaction();
    }

    public void close(boolean success)
    {
        if (success)
        {
            this.database.markTransactionSuccessful();
        }
        this.database.endTransaction();
        this.statement.close();
        // Fields are dropped, so the executor must be opened again before any further call.
        this.database = null;
        this.statement = null;
        this.handler = null;
    }

    //
    // internal field accessor
    //

    public BindableStatement.StatementBinder getHandler()
    {
        // Clearing here makes each row start with no bindings left over from the previous one.
        this.statement.clearBindings();
        return this.handler;
    }

    public long insert()
    {
        return this.statement.executeInsert();
    }

    public void executeUpdate()
    {
        this.statement.executeUpdateDelete();
    }
}
