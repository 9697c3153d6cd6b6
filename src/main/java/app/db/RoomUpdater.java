/*
 * Runs one update or delete per call: acquire a statement, let the subclass bind the argument,
 * call executeUpdateDelete, then release.
 */
package app.db;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class RoomUpdater extends RoomStatementHolder {
    protected abstract void bind(SupportSQLiteStatement statement, Object arg);

    public RoomUpdater(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    public final void update(Object arg) {
        SupportSQLiteStatement statement = acquire();

        try {
            bind(statement, arg);
            statement.executeUpdateDelete();
        } finally {
            // Placed in finally so the cached statement's in-use flag is cleared even when binding
            // or execution throws.
            release(statement);
        }
    }
}
