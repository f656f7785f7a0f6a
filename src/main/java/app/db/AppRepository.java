package app.db;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the DAO used to access stored apps.
 */
public final class AppRepository {

    /**
     * Callers use the DAO directly; this class adds no logic.
     */
    public final AppDao appDao;

    public AppRepository(AppDao appDao) {
        Intrinsics.checkNotNullParameter(appDao, "appDao");
        this.appDao = appDao;
    }

}
