/*
 * Two helpers for the kt10 tests: drain runs an empty KTXXTask under each KTXXSync affinity and
 * waits for it, and count reads one long value from a query.
 */
package com.garnenix.android.kt10;

import meterstub.AndroidHost;

/**
 * Waits for the app's background tasks, so that none runs on into the next test.
 */
final class Tasks {
    private Tasks() { }

    static void drain(AndroidHost host) {
        // Three rounds in which an empty task is queued and awaited for every affinity; done is a
        // one-element array so that the anonymous task can set it.
        for (int round = 0; round < 3; round++) {
            for (KTXXSync.Affinity affinity : KTXXSync.Affinity.values()) {
                final boolean[] done = new boolean[1];
                KTXXLongTaskService.execute(new KTXXSync.KTXXTask<Void, Void, Void>(affinity) {
                    @Override
                    protected Void doInBackground(Void... unused) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        done[0] = true;
                    }
                });
                host.await("background tasks", () -> done[0], 20000);
            }
        }
    }

    // One number from the database
    static long count(KTXXDatabase db, String sql, String... args) {
        // Reads column 0 of the first row, which serves for COUNT(*) queries and, in
        // VoiceNoteTest, for reading one _id.
        android.database.Cursor c = db.query(sql, args);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
