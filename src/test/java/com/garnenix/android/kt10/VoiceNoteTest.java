/*
 * Checks that the play button in the measures browser fetches a voice note from the connected
 * meter and plays it. The meter holds two single measures, and only the second has WAV bytes;
 * after the log is copied the test finds the measure flagged with has_voicenote and asks the
 * database for its URI. ShadowMediaPlayer is given media info for that URI and a listener that
 * collects every created player. The test then clicks the play button and waits until the first
 * player has started on that URI and the file holds the meter's bytes.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.garnenix.android.comm.ConnString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import meterstub.Measurement;
import meterstub.Meter;
import meterstub.Meters;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest extends AppCase {



    @Test
    public void playFetchesTheNoteFromTheMeterAndPlaysIt() throws Exception {
        Meter meter = new Meter("A1230060", "Voice meter", "00:11:22:33:44:60", true, 64);
        meter.store(Measurement.single(2026, 6, 1, 11, 0, 0.5f, 2f));
        Measurement single = Measurement.single(2026, 6, 1, 12, 0, 0.8f, 3f);
        single.voiceNote = Meters.tone(0.25f);
        meter.store(single);
        Meters.install(meter);
        KT10MainActivity main = ConnectTest.connect(host, meter);
        KTXXDatabase db = new KTXXDatabase(main, Database.Access.READ);
        host.await("log copied", () -> Tasks.count(db, "SELECT COUNT(*) FROM single_measures") == 2, 20000);
        long deviceId = db.deviceInfo(meter.serial).id;
        // count returns column 0 of the first row, so this yields the _id of the one measure that
        // has a voice note.
        long measureId = Tasks.count(db, "SELECT _id FROM measures WHERE has_voicenote > 0");
        Tasks.drain(host);

        Uri note = db.getVoiceNoteUri(deviceId, measureId);
        // Robolectric's ShadowMediaPlayer needs media info registered for a data source before it
        // can play it; here 250 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, note), new ShadowMediaPlayer.MediaInfo(250, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records the shadow of each MediaPlayer as it is created, so the one started
        // by the button can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Intent browse = MeasuresBrowserTest.browse(deviceId).putExtra(KT10MeasuresBrowser.EXTRA_CONNECTION_STRING,
                ConnString.forBT(meter.name, meter.address));
        KT10MeasuresBrowser browser = host.launch(KT10MeasuresBrowser.class, browse);
        ListView list = MeasuresBrowserTest.fragment(browser).getListView();
        // the first row's view, recycled for the second row
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        // The button comes from a view that was bound to row 0 first, so the click must act on row
        // 1, the row the view was bound to last.
        row.findViewById(R.id.play_voice_note_btn).performClick();

        host.await("voice note played", () -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 10000);
        assertEquals(DataSource.toDataSource(main, note), players.get(0).getDataSource());
        // The file behind the URI must hold exactly the bytes stored on the meter.
        assertArrayEquals(single.voiceNote, Files.readAllBytes(new File(note.getPath()).toPath()));
        db.close();
    }
}
