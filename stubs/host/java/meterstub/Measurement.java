/*
 * Part of the meter stand-in (see Meter): one measurement as its caller gives it to a meter.
 */
package meterstub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Measurement {
    // Measuring modes, in the order of M21Protocol.MeasMode
    public static final int SUSC = 0, COND = 1, SUSC_COND = 2, COND_SUSC = 3;

    public final Calendar date = Calendar.getInstance();
    public int mode = SUSC_COND;
    public boolean scanner;
    public float kappa, sigma;              // a single measure
    public float[] kappas = new float[0];   // a scan
    public float[] sigmas = new float[0];
    public int[] buttons = new int[0];      // scan positions where the button was pressed
    public boolean pin;
    public int avgGroup;
    public boolean concSusc, concCond;      // values given as concentrations (%)
    public byte[] voiceNote;                // a WAV file, or null
    public final List<Note> notes = new ArrayList<>();

    public static class Note {
        public final int pos;
        public final String text;

        public Note(int pos, String text) {
            this.pos = pos;
            this.text = text;
        }
    }

    public static Measurement single(int year, int month, int day, int hour, int minute,
                                     float kappa, float sigma) {
        Measurement m = new Measurement();
        m.date.set(year, month - 1, day, hour, minute, 0);
        m.kappa = kappa;
        m.sigma = sigma;
        return m;
    }

    public static Measurement scan(int year, int month, int day, int hour, int minute,
                                   float[] kappas, float[] sigmas, int... buttons) {
        Measurement m = new Measurement();
        m.date.set(year, month - 1, day, hour, minute, 0);
        m.scanner = true;
        m.kappas = kappas;
        m.sigmas = sigmas;
        m.buttons = buttons;
        return m;
    }

    public Measurement note(int pos, String text) {
        notes.add(new Note(pos, text));
        return this;
    }
}
