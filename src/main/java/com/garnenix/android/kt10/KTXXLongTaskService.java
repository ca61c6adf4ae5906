package com.garnenix.android.kt10;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors pool for flagged KTXXLongTasks.
 * Each task is flagged as belonging to a specific pool thread, so all tasks belonging to that
 * specific pool get serialised, but tasks belonging to any other pools can run concurrently.
 */
public class KTXXLongTaskService {

    final private static Map<KTXXSync.Affinity, ExecutorService> pool = new HashMap<>();
    static {
        for (KTXXSync.Affinity af : KTXXSync.Affinity.values())
            pool.put(af, Executors.newSingleThreadExecutor());
    }

    public static <Param, Progress, Result> boolean execute(KTXXSync.KTXXTask<Param, Progress, Result> t,
                                                            Param... params) {

        ExecutorService es = pool.get(t.affinity());
        if (es != null)
            t.executeOnExecutor(es, params);

        return es != null;
    }
}
