/*
 * Hands out a compiled SQLite statement built from the subclass's createSql. One cached statement
 * is reused while it is free, and a throwaway statement is compiled while another caller holds it.
 * The inUse flag marks the cached statement as taken, so each acquire must be paired with a
 * release, and callers must stay off the main thread.
 */
package app.db;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RoomStatementHolder {
    private final RoomDatabase roomDatabase;
    private volatile SupportSQLiteStatement cachedStatement;
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    protected abstract String createSql();

    public RoomStatementHolder(RoomDatabase roomDatabase) {
        this.roomDatabase = roomDatabase;
    }

    private SupportSQLiteStatement createStatement() {
        String sql = createSql();
        return this.roomDatabase.compileStatement(sql);
    }

    private SupportSQLiteStatement acquireStatement(boolean canUseCached) {
        SupportSQLiteStatement stmt;
        if (canUseCached) {
            if (this.cachedStatement == null) {
                this.cachedStatement = createStatement();
            }

            stmt = this.cachedStatement;
        } else {
            stmt = createStatement();
        }

        return stmt;
    }

    public SupportSQLiteStatement acquire() {
        this.checkNotMainThread();
        // compareAndSet succeeds for only one holder at a time. A concurrent second caller gets
        // false and receives a freshly compiled statement instead of sharing the cached one.
        return this.acquireStatement(this.inUse.compareAndSet(false, true));
    }

    protected void checkNotMainThread() {
        this.roomDatabase.assertNotMainThread();
    }

    public void release(SupportSQLiteStatement statement) {
        // Only the cached statement clears the flag; a throwaway statement changes nothing here.
        if (statement == this.cachedStatement) {
            this.inUse.set(false);
        }

    }
}
