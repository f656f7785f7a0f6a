package app.db;

import android.database.Cursor;

import c.p.k;
import c.p.s.c_2;

import com.fentavik.apkx.model.AppDatabase_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Open-helper callback for the App schema version passed in. It creates the tables on a new
 * database and checks an existing one against the expected schema.
 */
public class AppSchemaCallback extends k.a {
    public final AppDatabase_Impl database;

    public AppSchemaCallback(AppDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    // Creates the App table and Room's master table with the schema identity hash
    @Override
    public void a(c.r.a.b_2 _db) {
        ((c.r.a.f.a)_db).e.execSQL("CREATE TABLE IF NOT EXISTS `App` (`pkg` TEXT NOT NULL, `name` TEXT NOT NULL, `loc` TEXT NOT NULL, `backup` TEXT NOT NULL, `size` TEXT NOT NULL, PRIMARY KEY(`pkg`))");
        ((c.r.a.f.a)_db).e.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        ((c.r.a.f.a)_db).e.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1f850a3e2bc0cd1ca379e639fc5f7a7d')");
    }

    // Compares the expected App table schema with the one found in the database
    @Override
    public k.b_2 b(c.r.a.b_2 _db) {
        // Expected columns: all TEXT and NOT NULL, with no default. pkg is the only primary-key
        // column (position 1); the others have 0.
        HashMap<String, c_2.a> _columnsApp = new HashMap<String, c_2.a>(5);
        _columnsApp.put("pkg", new c_2.a("pkg", "TEXT", true, 1, null, 1));
        _columnsApp.put("name", new c_2.a("name", "TEXT", true, 0, null, 1));
        _columnsApp.put("loc", new c_2.a("loc", "TEXT", true, 0, null, 1));
        _columnsApp.put("backup", new c_2.a("backup", "TEXT", true, 0, null, 1));
        _columnsApp.put("size", new c_2.a("size", "TEXT", true, 0, null, 1));
        HashSet<c_2.b_2> _foreignKeysApp = new HashSet<c_2.b_2>(0);
        HashSet<c_2.d_2> _indicesApp = new HashSet<c_2.d_2>(0);
        c_2 _infoApp = new c_2("App", _columnsApp, _foreignKeysApp, _indicesApp);
        Cursor _cursor = ((c.r.a.f.a)_db).b(new c.r.a.a("PRAGMA table_info(`App`)"));
        HashMap<String, c_2.a> _existingColumnsApp = new HashMap<String, c_2.a>();
        try {
            int columnCount = _cursor.getColumnCount();
            // A result with no columns, as for a missing table, leaves the map empty, so the
            // comparison below fails.
            if (columnCount > 0) {
                int versionColumnIndex = _cursor.getColumnIndex("name");
                int depthIndex = _cursor.getColumnIndex("type");
                int isFinalIndex = _cursor.getColumnIndex("notnull");
                int breakSpec = _cursor.getColumnIndex("pk");
                int nameColumnIndex = _cursor.getColumnIndex("dflt_value");
                while (_cursor.moveToNext()) {
                    String versionSpecName = _cursor.getString(versionColumnIndex);
                    String toType = _cursor.getString(depthIndex);
                    // A notnull value other than 0 means the column is NOT NULL.
                    boolean isFinalArgument = _cursor.getInt(isFinalIndex) != 0;
                    int columnIndex = _cursor.getInt(breakSpec);
                    String defaultValue = _cursor.getString(nameColumnIndex);
                    c_2.a result;
                    _existingColumnsApp.put(versionSpecName, result = new c_2.a(versionSpecName, toType, isFinalArgument, columnIndex, defaultValue, 2));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            _cursor.close();
        }
        HashSet<c_2.b_2> _existingForeignKeysApp = new HashSet<c_2.b_2>();
        final Cursor _cursor1 = ((c.r.a.f.a)_db).b(new c.r.a.a("PRAGMA foreign_key_list(`App`)"));
        try {
            final int _idIndex = _cursor1.getColumnIndex("id");
            final int _seqIndex = _cursor1.getColumnIndex("seq");
            final int _tableIndex = _cursor1.getColumnIndex("table");
            final int _onDeleteIndex = _cursor1.getColumnIndex("on_delete");
            final int _onUpdateIndex = _cursor1.getColumnIndex("on_update");
            // The column pairs of every key are read once from the same cursor before the rows are
            // walked by position.
            final List<c_2.c_3> _columnsList = c_2.a(_cursor1);
            final int _count = _cursor1.getCount();
            for (int _i = 0; _i < _count; _i++) {
                _cursor1.moveToPosition(_i);
                // Only the seq 0 row starts a key. Its columns are then gathered by matching id,
                // so a multi-column key becomes one entry.
                if (_cursor1.getInt(_seqIndex) != 0) {
                    continue;
                }
                final int _id = _cursor1.getInt(_idIndex);
                final List<String> _columnNames = new ArrayList<String>();
                final List<String> _referenceColumnNames = new ArrayList<String>();
                for (final c_2.c_3 _column : _columnsList) {
                    if (_column.e != _id) {
                        continue;
                    }
                    _columnNames.add(_column.g);
                    _referenceColumnNames.add(_column.h);
                }
                _existingForeignKeysApp
                        .add(new c_2.b_2(_cursor1.getString(_tableIndex),
                                _cursor1.getString(_onDeleteIndex),
                                _cursor1.getString(_onUpdateIndex), _columnNames,
                                _referenceColumnNames));
            }
        } finally {
            _cursor1.close();
        }
        HashSet<c_2.d_2> _existingIndicesApp = null;
        final Cursor _cursor2 = ((c.r.a.f.a)_db).b(new c.r.a.a("PRAGMA index_list(`App`)"));
        try {
            final int _nameIndex = _cursor2.getColumnIndex("name");
            final int _originIndex = _cursor2.getColumnIndex("origin");
            final int _uniqueIndex = _cursor2.getColumnIndex("unique");
            if (_nameIndex != -1 && _originIndex != -1 && _uniqueIndex != -1) {
                _existingIndicesApp = new HashSet<c_2.d_2>();
                while (_cursor2.moveToNext()) {
                    // Only indexes made by CREATE INDEX (origin "c") count. Those made for PRIMARY
                    // KEY or UNIQUE constraints are skipped.
                    if (!"c".equals(_cursor2.getString(_originIndex))) {
                        continue;
                    }
                    final String _curName = _cursor2.getString(_nameIndex);
                    final boolean _curUnique = _cursor2.getInt(_uniqueIndex) == 1;
                    final c_2.d_2 _index = c_2.b((c.r.a.f.a)_db, _curName, _curUnique);
                    // If any index cannot be read, the whole set becomes null and the loop stops.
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
        c_2 _infoAppExisting = new c_2("App", _existingColumnsApp, _existingForeignKeysApp,
                _existingIndicesApp);
        // The expected schema has no foreign keys or indexes, so any found in the database cause a
        // failure. The message shows both schemas.
        if (!_infoApp.equals(_infoAppExisting)) {
            return new k.b_2(false,
                    "App(com.fentavik.apkx.model.App).\n"
                            + " Expected:\n" + _infoApp + "\n"
                            + " Found:\n" + _infoAppExisting);
        }
        return new k.b_2(true, null);

    }
}
