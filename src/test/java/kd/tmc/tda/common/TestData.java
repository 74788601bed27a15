package kd.tmc.tda.common;

import java.util.ArrayList;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.stub.H2;
import kd.tmc.tda.common.cache.CacheManager;

/**
 * Shared test set-up: empties every entity table and the per-thread and static caches, sets the current user
 * and org, and loads rows given as SQL.
 */
public final class TestData {
    private TestData() {
    }

    public static void reset() {
        H2.init();
        H2.execute("SET REFERENTIAL_INTEGRITY FALSE");
        for (Object[] t : H2.query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'"
                + " AND table_name NOT LIKE 'ds\\_%'", new ArrayList<>())) {
            H2.execute("TRUNCATE TABLE " + t[0]);
        }
        H2.execute("SET REFERENTIAL_INTEGRITY TRUE");
        CacheManager.clearDataSetCache();
        for (String key : new String[]{"tdalogdesc", "isSnapExcute", "bathno", "orgViewId"}) {
            ThreadCache.remove(key);
        }
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    /** Runs each statement, e.g. "INSERT INTO bos_org (id, name) VALUES (100, 'group')". */
    public static void sql(String... statements) {
        for (String s : statements) {
            H2.execute(s);
        }
    }
}
