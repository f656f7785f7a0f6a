/*
 * Carries out AppDao on a RoomDatabase with prepared SQL. The constructor builds a reusable insert
 * adapter and a shared delete statement. Each write method runs inside its own transaction. The
 * read returns LiveData that the database's invalidation tracker re-runs whenever the App table
 * changes. Each write first asserts that it is not running inside a suspending transaction.
 */
package app.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The App table's DAO on a Room database, as Room's compiler would write it.
 */
public final class AppDao_Impl implements AppDao {
    /**
     * The database every statement and transaction here runs on; it also supplies the invalidation
     * tracker for the LiveData query.
     */
    private final RoomDatabase __db;
    /**
     * Compiles the insert once and rebinds it per row, so an insertAll of many apps reuses one
     * statement.
     */
    private final EntityInsertionAdapter<App> __insertionAdapterOfApp;
    /**
     * One delete statement, lent out by acquire and returned by release, so repeated deleteAll
     * calls share it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public AppDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfApp = new EntityInsertionAdapter<App>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row whose pkg is already stored overwrite the old row instead
                // of failing, so inserting the same list twice leaves one row per package.
                return "INSERT OR REPLACE INTO `App` (`pkg`,`name`,`loc`,`backup`,`size`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, App value) {
                // All five fields are bound as text with no null check. On Android's SQLite
                // binding, bindString with null throws IllegalArgumentException, so every App
                // field must be set.
                stmt.bindString(1, value.pkg);
                stmt.bindString(2, value.name);
                stmt.bindString(3, value.loc);
                stmt.bindString(4, value.backup);
                stmt.bindString(5, value.size);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM App";
            }
        };
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction starts and released in the finally block only after it
        // ends, so the shared statement goes back even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Without this mark, endTransaction rolls the delete back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void insertAll(List<App> apps) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All rows go in one transaction: if any insert throws, setTransactionSuccessful is
            // skipped and none of the batch is kept.
            __insertionAdapterOfApp.insert(apps);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<List<App>> getAlphabetizedApps() {
        // Takes no bind arguments. The statement lives as long as the callable and is released in
        // its finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM App ORDER BY name ASC", 0);
        // Watches only the App table and does not wrap the query in a transaction. The callable
        // re-runs while the LiveData is active, each time the table is invalidated.
        return __db.getInvalidationTracker().createLiveData(new String[]{"App"}, false, new Callable<List<App>>() {
            @Override
            public List<App> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _pkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
                    final int _name = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _loc = CursorUtil.getColumnIndexOrThrow(_cursor, "loc");
                    final int _backup = CursorUtil.getColumnIndexOrThrow(_cursor, "backup");
                    final int _size = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
                    // Sized to the row count; an empty table gives an empty list, not null.
                    final List<App> _result = new ArrayList<App>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(new App(_cursor.getString(_pkg), _cursor.getString(_name),
                                _cursor.getString(_loc), _cursor.getString(_backup), _cursor.getString(_size)));
                    }
                    return _result;
                } finally {
                    // Closed in finally, so a missing column, which makes getColumnIndexOrThrow
                    // throw, still frees the cursor.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the query to Room's pool once the callable is garbage collected, after
                // the LiveData is no longer referenced.
                _statement.release();
            }
        });
    }
}
