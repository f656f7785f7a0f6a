package app.db;

import e.j.b.d_2;

/**
 * Holds the DAO used to access stored apps.
 */
public final class AppRepository {

    /**
     * Callers use the DAO directly; this class adds no logic.
     */
    public final AppDao appDao;

    public AppRepository(AppDao appDao) {
        d_2.e(appDao, "appDao");
        this.appDao = appDao;
    }

}
