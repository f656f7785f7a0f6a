/*
 * Declares the App table's operations: clear it, write a batch, and observe every row sorted by
 * label.
 */
package app.db;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Reads and writes the App table.
 */
public interface AppDao {

    void deleteAll();

    void insertAll(List<App> apps);

    /** Every stored app ordered by label, updated whenever the table changes. */
    LiveData<List<App>> getAlphabetizedApps();
}
