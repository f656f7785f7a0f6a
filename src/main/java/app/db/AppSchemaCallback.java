package app.db;

import android.database.Cursor;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.fentavik.apkx.model.AppDatabase_Impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class AppSchemaCallback extends RoomOpenHelper.Delegate {
    public final AppDatabase_Impl database;

    /**
     * The version goes to Room's Delegate; database receives the create and open events below.
     */
    public AppSchemaCallback(AppDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only App is dropped; room_master_table and its hash row stay in place.
        _db.execSQL("DROP TABLE IF EXISTS `App`");
    }

    @Override
    public void onCreate(SupportSQLiteDatabase _db) {
        database.dispatchCreate(_db);
    }

    @Override
    public void onOpen(SupportSQLiteDatabase _db) {
        database.dispatchOpen(_db);
    }

    // Creates the App table and Room's master table with the schema identity hash
    @Override
    public void createAllTables(SupportSQLiteDatabase _db) {
        // pkg is the primary key, so each package is stored once, and every column is NOT NULL
        // TEXT, size included. Any change here must be mirrored in onValidateSchema, or validation
        // reports a mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `App` (`pkg` TEXT NOT NULL, `name` TEXT NOT NULL, `loc` TEXT NOT NULL, `backup` TEXT NOT NULL, `size` TEXT NOT NULL, PRIMARY KEY(`pkg`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, so a rerun overwrites it
        // instead of failing on the key.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1f850a3e2bc0cd1ca379e639fc5f7a7d')");
    }

    // Compares the expected App table schema with the one found in the database
    @Override
    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        HashMap<String, TableInfo.Column> _columnsApp = new HashMap<String, TableInfo.Column>(5);
        // Primary-key position 1 marks pkg as the first and only key column, and 0 on the others
        // means they are outside the key, matching PRIMARY KEY(pkg) in createAllTables.
        _columnsApp.put("pkg", new TableInfo.Column("pkg", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("loc", new TableInfo.Column("loc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("backup", new TableInfo.Column("backup", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApp.put("size", new TableInfo.Column("size", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The table is expected to have no foreign keys and no indices; the capacities of 0
        // reflect that.
        HashSet<TableInfo.ForeignKey> _foreignKeysApp = new HashSet<TableInfo.ForeignKey>(0);
        HashSet<TableInfo.Index> _indicesApp = new HashSet<TableInfo.Index>(0);
        TableInfo _infoApp = new TableInfo("App", _columnsApp, _foreignKeysApp, _indicesApp);
        Cursor _cursor = _db.query("PRAGMA table_info(`App`)");
        HashMap<String, TableInfo.Column> _existingColumnsApp = new HashMap<String, TableInfo.Column>();
        try {
            int columnCount = _cursor.getColumnCount();
            // A cursor with no columns leaves the found map empty, so it cannot equal the five
            // expected columns and validation fails.
            if (columnCount > 0) {
                int nameIndex = _cursor.getColumnIndex("name");
                int typeIndex = _cursor.getColumnIndex("type");
                int notNullIndex = _cursor.getColumnIndex("notnull");
                int pkIndex = _cursor.getColumnIndex("pk");
                int defaultValueIndex = _cursor.getColumnIndex("dflt_value");
                while (_cursor.moveToNext()) {
                    String name = _cursor.getString(nameIndex);
                    String type = _cursor.getString(typeIndex);
                    boolean notNull = _cursor.getInt(notNullIndex) != 0;
                    int primaryKeyPosition = _cursor.getInt(pkIndex);
                    String defaultValue = _cursor.getString(defaultValueIndex);
                    _existingColumnsApp.put(name, new TableInfo.Column(name, type, notNull, primaryKeyPosition, defaultValue, TableInfo.CREATED_FROM_DATABASE));
                }
            }
        } finally {
            _cursor.close();
        }
        HashSet<TableInfo.ForeignKey> _existingForeignKeysApp = new HashSet<TableInfo.ForeignKey>();
        final Cursor _cursor1 = _db.query("PRAGMA foreign_key_list(`App`)");
        try {
            final int _idIndex = _cursor1.getColumnIndex("id");
            final int _seqIndex = _cursor1.getColumnIndex("seq");
            final int _tableIndex = _cursor1.getColumnIndex("table");
            final int _onDeleteIndex = _cursor1.getColumnIndex("on_delete");
            final int _onUpdateIndex = _cursor1.getColumnIndex("on_update");
            // Every mapping is read in one pass first. The helper moves the cursor, so the loop
            // below repositions by index rather than relying on where the cursor was left.
            final List<ForeignKeyWithSequence> _columnsList = readForeignKeyFieldMappings(_cursor1);
            final int _count = _cursor1.getCount();
            for (int _i = 0; _i < _count; _i++) {
                _cursor1.moveToPosition(_i);
                // A key that spans several columns has one row per column. Only its seq-0 row
                // builds the key, and the mappings supply the rest. Example: rows (id 0, seq 0,
                // a→x) and (id 0, seq 1, b→y) give one key with columns [a, b] referring to [x,
                // y].
                if (_cursor1.getInt(_seqIndex) != 0) {
                    continue;
                }
                final int _id = _cursor1.getInt(_idIndex);
                final List<String> _columnNames = new ArrayList<String>();
                final List<String> _referenceColumnNames = new ArrayList<String>();
                // The list is sorted by id and then by sequence, so columns are added in key
                // order.
                for (final ForeignKeyWithSequence _column : _columnsList) {
                    if (_column.id != _id) {
                        continue;
                    }
                    _columnNames.add(_column.from);
                    _referenceColumnNames.add(_column.to);
                }
                _existingForeignKeysApp
                        .add(new TableInfo.ForeignKey(_cursor1.getString(_tableIndex),
                                _cursor1.getString(_onDeleteIndex),
                                _cursor1.getString(_onUpdateIndex), _columnNames,
                                _referenceColumnNames));
            }
        } finally {
            _cursor1.close();
        }
        // Null here means the indices could not be read, which differs from an empty set, meaning
        // none exist.
        HashSet<TableInfo.Index> _existingIndicesApp = null;
        final Cursor _cursor2 = _db.query("PRAGMA index_list(`App`)");
        try {
            final int _nameIndex = _cursor2.getColumnIndex("name");
            final int _originIndex = _cursor2.getColumnIndex("origin");
            final int _uniqueIndex = _cursor2.getColumnIndex("unique");
            if (_nameIndex != -1 && _originIndex != -1 && _uniqueIndex != -1) {
                _existingIndicesApp = new HashSet<TableInfo.Index>();
                while (_cursor2.moveToNext()) {
                    // Origin c marks indices made by CREATE INDEX. Those SQLite creates for UNIQUE
                    // or PRIMARY KEY constraints are skipped, so the index behind pkg's key does
                    // not appear here.
                    if (!"c".equals(_cursor2.getString(_originIndex))) {
                        continue;
                    }
                    final String _curName = _cursor2.getString(_nameIndex);
                    final boolean _curUnique = _cursor2.getInt(_uniqueIndex) == 1;
                    final TableInfo.Index _index = readIndex(_db, _curName, _curUnique);
                    // One unreadable index discards the whole set, leaving it null rather than
                    // partly filled.
                    if (_index == null) {
                        _existingIndicesApp = null;
                        break;
                    }
                    _existingIndicesApp.add(_index);
                }
            }
        } finally {
            _cursor2.close();
        }
        TableInfo _infoAppExisting = new TableInfo("App", _existingColumnsApp, _existingForeignKeysApp,
                _existingIndicesApp);
        // A mismatch returns a failed result whose message prints both table descriptions.
        if (!_infoApp.equals(_infoAppExisting)) {
            return new RoomOpenHelper.ValidationResult(false,
                    "App(com.fentavik.apkx.model.App).\n"
                            + " Expected:\n" + _infoApp + "\n"
                            + " Found:\n" + _infoAppExisting);
        }
        return new RoomOpenHelper.ValidationResult(true, null);

    }

    /**
     * One row of PRAGMA foreign_key_list: the key's id, the column's place in that key, and the
     * column pair it joins. Sorted by id, then sequence, so a key's columns come in order.
     */
    static final class ForeignKeyWithSequence implements Comparable<ForeignKeyWithSequence> {
        final int id;
        final int sequence;
        final String from;
        final String to;

        ForeignKeyWithSequence(int id, int sequence, String from, String to) {
            this.id = id;
            this.sequence = sequence;
            this.from = from;
            this.to = to;
        }

        @Override
        public int compareTo(ForeignKeyWithSequence other) {
            // Example: (1,0) sorts before (1,1), which sorts before (2,0).
            int byId = Integer.compare(id, other.id);
            return byId != 0 ? byId : Integer.compare(sequence, other.sequence);
        }
    }

    // Reads every column pair of a PRAGMA foreign_key_list cursor, leaving the cursor's position
    // to the caller.
    static List<ForeignKeyWithSequence> readForeignKeyFieldMappings(Cursor cursor) {
        final int idIndex = cursor.getColumnIndex("id");
        final int seqIndex = cursor.getColumnIndex("seq");
        final int fromIndex = cursor.getColumnIndex("from");
        final int toIndex = cursor.getColumnIndex("to");
        final List<ForeignKeyWithSequence> result = new ArrayList<ForeignKeyWithSequence>();
        // Moving to -1 first means every row is read regardless of earlier moves; afterwards the
        // cursor sits past the last row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            result.add(new ForeignKeyWithSequence(cursor.getInt(idIndex), cursor.getInt(seqIndex),
                    cursor.getString(fromIndex), cursor.getString(toIndex)));
        }
        Collections.sort(result);
        return result;
    }

    // Reads the named index's columns in index order, or null when they cannot be read.
    static TableInfo.Index readIndex(SupportSQLiteDatabase db, String name, boolean unique) {
        final Cursor cursor = db.query("SELECT seqno, cid, name FROM pragma_index_xinfo(?)",
                new Object[]{name});
        try {
            final int seqnoIndex = cursor.getColumnIndex("seqno");
            final int cidIndex = cursor.getColumnIndex("cid");
            final int nameIndex = cursor.getColumnIndex("name");
            // Missing result columns make the index unreadable, and the caller then drops the
            // whole index set.
            if (seqnoIndex == -1 || cidIndex == -1 || nameIndex == -1) {
                return null;
            }
            // Keyed by seqno, so values come out in index order whatever the row order: rows with
            // seqno 1 "b" and seqno 0 "a" yield [a, b].
            final TreeMap<Integer, String> columns = new TreeMap<Integer, String>();
            while (cursor.moveToNext()) {
                // A negative cid is the rowid or an expression, not a table column.
                if (cursor.getInt(cidIndex) >= 0) {
                    columns.put(cursor.getInt(seqnoIndex), cursor.getString(nameIndex));
                }
            }
            return new TableInfo.Index(name, unique, new ArrayList<String>(columns.values()));
        } finally {
            cursor.close();
        }
    }
}
