/*
 * Room's concrete database for the App table. createOpenHelper hands the SQLite open helper a
 * RoomOpenHelper, which checks and creates the schema through AppSchemaCallback.
 * createInvalidationTracker makes the tracker that the DAO's LiveData depends on. The DAO is built
 * lazily, once per database. dispatchCreate and dispatchOpen let AppSchemaCallback reach
 * mCallbacks, mDatabase and the tracker's start, which RoomDatabase keeps protected.
 */
package com.fentavik.apkx.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.db.AppDao;
import app.db.AppDao_Impl;
import app.db.AppSchemaCallback;

/**
 * The AppDatabase that Room's databaseBuilder finds by name: it opens the database through
 * AppSchemaCallback and hands on the protected RoomDatabase members that the callback needs.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Declared volatile so the double-checked read in appDao sees a fully built DAO from any
     * thread.
     */
    private volatile AppDao _appDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration,
                new AppSchemaCallback(this, 1), "1f850a3e2bc0cd1ca379e639fc5f7a7d");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only App is tracked, so a write to it marks the DAO's LiveData query stale.
        return new InvalidationTracker(this, "App");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread before any delete runs.
        super.assertNotMainThread();
        runInTransaction(() -> getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `App`"));
    }

    @Override
    public AppDao appDao() {
        // The first check skips the lock once the DAO exists; the second, inside the lock, stops
        // two threads from each building one.
        if (_appDao == null) {
            synchronized (this) {
                if (_appDao == null) {
                    _appDao = new AppDao_Impl(this);
                }
            }
        }
        return _appDao;
    }

    /** Calls every registered callback's onCreate on a new database. */
    public void dispatchCreate(SupportSQLiteDatabase db) {
        // mCallbacks is null when no callback was added to the builder, so the null check makes
        // this a no-op.
        if (mCallbacks != null) {
            for (RoomDatabase.Callback callback : mCallbacks) {
                callback.onCreate(db);
            }
        }
    }

    /** Starts the invalidation tracker on the opened database, then calls every callback's onOpen. */
    public void dispatchOpen(SupportSQLiteDatabase db) {
        // mDatabase is set and the tracker started before the callbacks run, so rows an onOpen
        // callback writes already invalidate observers.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
            for (RoomDatabase.Callback callback : mCallbacks) {
                callback.onOpen(db);
            }
        }
    }
}
