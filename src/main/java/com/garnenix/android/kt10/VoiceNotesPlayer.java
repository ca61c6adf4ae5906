package com.garnenix.android.kt10;

import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;

import com.garnenix.android.comm.mxx.M21Protocol;

import java.util.Collection;
import java.util.Iterator;

/**
 * Plays voice notes from the database. If a note is not present and a
 * protocol object was supplied, it is downloaded from the device first
 * and played once the download finishes.
 */
class VoiceNotesPlayer implements KTXXSync.DownloadVoiceNote.OnFinishListener {
    private static final String TAG = VoiceNotesPlayer.class.getSimpleName();
    
    private final Context      mContext;
    private final KTXXDatabase mDb;
    private final M21Protocol  mProt;
    private final AsyncPlayer  mPlayer;

    private long               mWaitDeviceId; // The next file to play
    private long               mWaitMeasureId; // The next file to play
    
    /**
     * Constructs a new VoiceNotePlayer without a protocol object, so missing
     * voice notes are not downloaded.
     * 
     * @param db the database
     */
    VoiceNotesPlayer(Context context, KTXXDatabase db) {
        this(context, db, null);
    }    
    
    /**
     * Constructs a new VoiceNotePlayer.
     * 
     * @param db the database
     * @param prot the protocol used to download missing voice notes, may be null
     */
    VoiceNotesPlayer(Context context, KTXXDatabase db, M21Protocol prot) {
        mDb = db;
        mProt = prot;
        mContext = context;
        mPlayer = new AsyncPlayer(TAG);
        
        mWaitDeviceId = -1;
        mWaitMeasureId = -1;
    }
    
    /**
     * Play the given voice note. If it is present in the database it is played
     * immediately. Otherwise, if a protocol object is available, the note is
     * downloaded in the background and played when the download finishes.
     * 
     * @param measureId the note to play
     */
    void play(long deviceId, long measureId) {
        stop();  // Stop any waiting plays
        
        // Try to play the one already there
        if (mDb.isVoiceNotePresent(deviceId, measureId)) {
            Uri  voiceNote = mDb.getVoiceNoteUri(deviceId, measureId);
            
            mPlayer.play(mContext, voiceNote, false, AudioManager.USE_DEFAULT_STREAM_TYPE);
            return;
        }
        
        // If the open protocol object is not currently available, do nothing
        if (mProt == null)
            return;
        
        // If it isn't present, copy it over
        mWaitDeviceId = deviceId;
        mWaitMeasureId = measureId;
        
        KTXXSync.DownloadVoiceNote   dvn = new KTXXSync.DownloadVoiceNote(mProt, mContext);
        
        dvn.addListener(this);
        KTXXLongTaskService.execute(dvn, new Long[]{measureId});
    }
    
    /**
     * Stop any audio from playing and stop waiting for a pending download
     * to finish and play its file.
     * 
     * <p>This does not cancel the background download itself.
     * </p>
     */
    void stop() {
        mWaitDeviceId = -1;
        mWaitMeasureId = -1;
        
        mPlayer.stop();
    }

    @Override
    public void onFinish(Collection<Long> succesfulIds) {
        // Take the first one
        Iterator<Long>   it = succesfulIds.iterator();
        
        long idToPlay;
        if (it.hasNext())
            idToPlay = it.next();
        else
            return;  // We didn't download anything...
        
        // If we are still waiting for this file, then play it
        if (mWaitDeviceId != -1 && mWaitMeasureId != -1 && mWaitMeasureId == idToPlay) {
            Uri  voiceNote = mDb.getVoiceNoteUri(mWaitDeviceId, mWaitMeasureId);
            stop();
            
            mPlayer.play(mContext, voiceNote, false, AudioManager.STREAM_MUSIC); 
        }
    }
}
