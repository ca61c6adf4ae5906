/*
 * Builds meter log entries and stores them the way the sync does, for tests that need rows without
 * a meter. entry makes an entry in SUSC_COND mode with default GPS coordinates. single or scan
 * then sets its type and data on that same object and passes it to addMeasureLogEntry, returning
 * that call's result. device registers a serial and returns its row id, which the other helpers
 * take as deviceId. longTap drives the main looper by hand so that a long press is seen.
 */
package com.garnenix.android.kt10;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garnenix.android.comm.mxx.M21Protocol;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.GregorianCalendar;

/**
 * Fills the database as the sync does, through KTXXDatabase.addMeasureLogEntry, and taps views.
 */
final class Logs {
    private Logs() { }

    // A meter's entry, dated as the meter gives it (month 1 to 12)
    static M21Protocol.MeasLogEntry entry(int devMeasId, int year, int month, int day, int hour, int minute) {
        M21Protocol.MeasLogEntry e = new M21Protocol.MeasLogEntry();
        e.id = devMeasId;
        // Seconds are always 0; the month is passed to GregorianCalendar as given.
        e.date = new GregorianCalendar(year, month, day, hour, minute, 0).getTime();
        e.gps = new M21Protocol.GPSCoords();
        e.mode = M21Protocol.MeasMode.SUSC_COND;
        return e;
    }

    static long single(KTXXDatabase db, long deviceId, int fsId, M21Protocol.MeasLogEntry e,
                       float kappa, float sigma, int avgId, boolean pin, boolean voiceNote) {
        e.type = M21Protocol.EntryType.SINGLE;
        e.singleData = new M21Protocol.SingleData();
        e.singleData.kappa = kappa;
        e.singleData.sigma = sigma;
        e.singleData.avgId = avgId;
        // The pin flag is stored as a byte: 1 for true, 0 for false.
        e.singleData.pin = (byte) (pin ? 1 : 0);
        return db.addMeasureLogEntry(deviceId, fsId, e, voiceNote);
    }

    static long scan(KTXXDatabase db, long deviceId, int fsId, M21Protocol.MeasLogEntry e,
                     float[] kappas, float[] sigmas) {
        e.type = M21Protocol.EntryType.SCANNER;
        // The ScannerData gets its value count from kappas; arraycopy throws if sigmas is longer
        // than sigmaF.
        e.scannerData = new M21Protocol.ScannerData(e.mode, fsId, 0, kappas.length);
        System.arraycopy(kappas, 0, e.scannerData.kappaF, 0, kappas.length);
        System.arraycopy(sigmas, 0, e.scannerData.sigmaF, 0, sigmas.length);
        return db.addMeasureLogEntry(deviceId, fsId, e, false);
    }

    static long device(KTXXDatabase db, String serial) {
        // The device row is written first, so that deviceInfo finds the serial and its id can be
        // returned.
        db.updateDeviceInfo(serial);
        return db.deviceInfo(serial).id;
    }

    // A long press and release in the middle of the view, as its user selects a point
    static void longTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper looper = Shadow.extract(Looper.getMainLooper());
        // Moves the main looper's clock 1200 ms on, past Android's long-press timeout, so the long
        // press is seen before the finger lifts.
        looper.idleFor(Duration.ofMillis(1200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the release posted before the caller checks the view.
        looper.idle();
    }
}
