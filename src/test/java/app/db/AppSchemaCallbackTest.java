/*
 * Checks schema handling on open against the real database file that AppDatabase.getInstance uses.
 * The first test creates the database, then removes Room's master table, so the next open must
 * compare the existing App table with the expected one, and accepts it. The second test writes a
 * differing App table, with a foreign key and an index, and expects the open to fail with a
 * message showing both schemas. Each open gets a cancelled scope so the refill never writes to the
 * file, and Device.reset forgets the database after every test.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.fentavik.apkx.Device;
import com.fentavik.apkx.model.AppDatabase;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.JobKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSchemaCallbackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // A cancelled scope: the refill on open never starts, so nothing else writes the file.
    private final CompletableJob noRefill = JobKt.Job(null);

    @Before
    public void cancelRefill() {
        // Cancelled before any open, so the scope given to getInstance can never start work.
        noRefill.cancel(null);
    }

    @After
    public void reset() throws Exception {
        Device.reset();
    }

    @Test
    public void createsTheTableAndAcceptsAMatchingOneOnOpen() throws Exception {
        SupportSQLiteDatabase created = open();
        // Five columns: pkg, name, loc, backup and size.
        assertEquals(5, count(created, "PRAGMA table_info(`App`)"));
        // Drops the cached instance so the next open reads the file again.
        Device.forgetDatabase();

        // Without Room's master table the open checks the App table against the expected schema.
        try (SQLiteDatabase file = file()) {
            file.execSQL("DROP TABLE room_master_table");
        }
        // The accepted open writes the master table back with its single identity row.
        assertEquals(1, count(open(), "SELECT * FROM room_master_table"));
    }

    @Test
    public void rejectsADatabaseWhoseAppTableDiffers() throws Exception {
        try (SQLiteDatabase file = file()) {
            file.execSQL("CREATE TABLE Other (label TEXT PRIMARY KEY)");
            file.execSQL("CREATE TABLE App (pkg TEXT NOT NULL PRIMARY KEY, name TEXT REFERENCES Other(label))");
            file.execSQL("CREATE INDEX app_name ON App(name)");
            // Version 1 makes the open treat the file as an existing database to validate rather
            // than one to create.
            file.setVersion(1);
        }
        String message = assertThrows(IllegalStateException.class, this::open).getMessage();
        assertTrue(message, message.contains("Expected:\nTableInfo{name='App'"));
        assertTrue(message, message.contains("Found:\nTableInfo{name='App'"));
        assertTrue(message, message.contains("columnNames=[name], referenceColumnNames=[label]"));
        assertTrue(message, message.contains("Index{name='app_name', unique=false, columns=[name]}"));
    }

    private SupportSQLiteDatabase open() {
        return AppDatabase.Companion.getInstance(context, CoroutineScopeKt.CoroutineScope(noRefill)).getOpenHelper().getWritableDatabase();
    }

    private SQLiteDatabase file() {
        return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("app_database"), null);
    }

    private static int count(SupportSQLiteDatabase db, String query) {
        try (Cursor cursor = db.query(query)) {
            return cursor.getCount();
        }
    }
}
