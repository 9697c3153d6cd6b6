/*
 * Pools query objects that record typed bind arguments and replay them onto another SQLite
 * program. acquire takes the smallest pooled instance whose capacity fits the argument count, or
 * creates a new one, and sets its SQL. Callers bind values by 1-based index and pass the object as
 * a query so that bindTo copies the values, then release it into a static map keyed by capacity.
 * All access to the pool is synchronized on that map.
 */
package app.db;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class StatementPool implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Maps capacity to instance. Releasing an instance whose capacity is already present replaces
     * that entry, so the map keeps one instance per capacity.
     */
    static final TreeMap pool;
    /**
     * Number of arguments in the current use, not the array size; getArgCount and bindTo read this
     * value.
     */
    int count;
    final int capacity;
    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;
    private volatile String sql;
    private final int[] types;

    static {
        pool = new TreeMap();
    }

    private StatementPool(int capacity) {
        this.capacity = capacity;
        // Each array gets capacity + 1 slots because bind indices start at 1, and slot 0 is never
        // read.
        this.types = new int[capacity + 1];
        this.longs = new long[capacity + 1];
        this.doubles = new double[capacity + 1];
        this.strings = new String[capacity + 1];
        this.blobs = new byte[capacity + 1][];
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    public static StatementPool acquire(String sql, int count) {
        synchronized (pool) {
            // ceilingEntry picks the smallest capacity at or above count. With capacities 3 and 8
            // pooled, a request for 5 takes the 8, and a request for 9 falls through to a new
            // instance.
            Map.Entry entry = pool.ceilingEntry(count);
            if (entry != null) {
                pool.remove(entry.getKey());
                StatementPool statement = (StatementPool) entry.getValue();
                statement.initialize(sql, count);
                return statement;
            }
        }

        // Created outside the lock, with capacity equal to the requested count.
        StatementPool statement = new StatementPool(count);
        statement.initialize(sql, count);
        return statement;
    }

    @Override
    public int getArgCount() {
        return this.count;
    }

    @Override
    public void close() {}

    @Override
    public void clearBindings() {
        // Only types, strings and blobs are reset. Old longs and doubles remain, but bindTo
        // ignores them once their type code reads null.
        Arrays.fill(this.types, 1);
        Arrays.fill(this.strings, null);
        Arrays.fill(this.blobs, null);
    }

    @Override
    public void bindNull(int index) {
        // Type codes: 1 null, 2 long, 3 double, 4 string, 5 blob; bindTo reads them back.
        this.types[index] = 1;
    }

    @Override
    public void bindLong(int index, long value) {
        this.types[index] = 2;
        this.longs[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        this.types[index] = 3;
        this.doubles[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        this.types[index] = 4;
        this.strings[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.types[index] = 5;
        this.blobs[index] = value;
    }

    public void release() {
        synchronized (pool) {
            // After this call, acquire can hand the same instance to another caller, so the
            // releasing code must stop using it.
            pool.put(this.capacity, this);
            trimPool();
        }
    }

    void initialize(String sql, int count) {
        this.sql = sql;
        this.count = count;
    }

    // Once the pool holds more than 15 entries, drops the largest ones until 10 remain.
    private static void trimPool() {
        if (pool.size() > 15) {
            // For example, with 16 entries this removes 6 of them.
            int i = pool.size() - 10;

            for (Iterator iter = pool.descendingKeySet().iterator(); i-- > 0; iter.remove()) {
                iter.next();
            }

        }
    }

    @Override
    public void bindTo(SupportSQLiteProgram other) {
        // Replays only indices 1 through count. A slot never bound in a fresh instance still has
        // type 0, hits the default case, and nothing is bound for it.
        for (int i = 1; i <= this.count; ++i) {
            switch (this.types[i]) {
                case 1:
                    other.bindNull(i);
                    break;
                case 2:
                    other.bindLong(i, this.longs[i]);
                    break;
                case 3:
                    other.bindDouble(i, this.doubles[i]);
                    break;
                case 4:
                    other.bindString(i, this.strings[i]);
                    break;
                case 5:
                    other.bindBlob(i, this.blobs[i]);
                    break;
                default:
                    break;
            }
        }

    }
}
