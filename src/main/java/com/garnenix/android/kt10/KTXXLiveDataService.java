/*
 * Attaches live-data handling to device clients announced by CommService, and does nothing for
 * callers that try to bind to it. Each new-client intent carries a connection string. It is
 * handled at once if the CommService binding is up, and otherwise held in mPendingConnections
 * until onServiceConnected drains it. For each client with an M21Protocol, a LiveDataHandler is
 * registered. On a scan start it opens the graph activity, and when a scan finishes or a
 * measurement is stored it queues entry-table and log downloads.
 */
package com.garnenix.android.kt10;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.garnenix.android.comm.CommClient;
import com.garnenix.android.comm.CommService;
import com.garnenix.android.comm.Protocol;
import com.garnenix.android.comm.mxx.M21Protocol;

import java.util.ArrayList;
import java.util.List;

public class KTXXLiveDataService extends Service {

    /**
     * Holds strings that arrive before the binding completes. Duplicates are not filtered, so a
     * string queued twice gets two handlers.
     */
    private List<String> mPendingConnections = new ArrayList<>();

    public KTXXLiveDataService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // do not allow direct binding
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Until onServiceConnected runs, mCommService stays null, which is what makes
        // onStartCommand queue instead of assigning.
        bindService(new Intent(this, CommService.class), mCommConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the bindService call made in onCreate.
        unbindService(mCommConnection);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // a sticky restart by the system delivers no intent
        if (intent == null)
            return START_STICKY;

        if (CommService.ACTION_NEW_CLIENT_AVAILABLE.equals(intent.getAction())) {
            String connString = intent.getStringExtra(CommService.EXTRA_CONNECTION_STRING);

            // Null both before the first connection and after onServiceDisconnected, so new
            // clients are queued in either case.
            if (mCommService != null) {
                assignLiveDataHandler(connString);
            } else {
                // A missing extra is queued as null and later passed to CommService.client as is.
                mPendingConnections.add(connString);
            }
        } else if (CommService.ACTION_DEVICE_DISCONNECTED.equals(intent.getAction())) {
            // nothing is done on device disconnection
        }
        return START_STICKY; // service is re-started automatically
    }

    private CommService mCommService = null;
    private ServiceConnection mCommConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast assumes CommService's onBind returns its CommBinder.
            mCommService = ((CommService.CommBinder) service).getService();

            for (String connString : mPendingConnections)
                assignLiveDataHandler(connString);

            // Clearing after the loop drains each queued string once; later strings go straight to
            // assignLiveDataHandler while mCommService is set.
            mPendingConnections.clear();
        }

        public void onServiceDisconnected(ComponentName name) {
            mCommService = null;
        }
    };

    /**
     * Requires mCommService to be non-null. It returns without effect when the client is unknown
     * or offers no M21Protocol.
     */
    private void assignLiveDataHandler(String connString) {
        CommClient client = mCommService.client(connString);
        if (client != null) {
            M21Protocol p = (M21Protocol) client.protocol(M21Protocol.TYPE);
            if (p != null)
                p.register(new LiveDataHandler(this, connString, client));
        }
    }

    private static class LiveDataHandler extends Handler {

        private final String mConnString;
        private final Context mContext;
        private final CommClient mClient;

        LiveDataHandler(Context c, String connString, CommClient client) {
            mConnString = connString;
            mContext = c;
            mClient = client;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only event-data messages are handled; other message codes are ignored, as are
            // live-data types other than the three cases below.
            if (msg.what == M21Protocol.CMD_EVENT_DATA) {
                M21Protocol.LiveData ld = (M21Protocol.LiveData) msg.obj;

                switch (ld.type) {
                    case M21Protocol.LiveData.SCAN_START:
                    {
                        // show the graph activity
                        Intent si = new Intent(mContext, KT10GraphActivity.class);
                        si.setAction(KT10GraphActivity.ACTION_SHOW_LIVE_DATA);
                        si.putExtra(KT10GraphActivity.EXTRA_CONNECTION_STRING, mConnString);
                        // Needed because the activity is started from a service context rather
                        // than from an activity.
                        si.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(si);
                        break;
                    }
                    case M21Protocol.LiveData.SCAN_FINISHED: {
                        M21Protocol p = (M21Protocol) mClient.protocol(M21Protocol.TYPE);
                        if (p != null) {

                            // The state read completes synchronously before the download tasks are
                            // built from the same protocol instance.
                            p.getState(Protocol.Call.SYNC);

                            KTXXSync.DownloadEntryTable dte = new KTXXSync.DownloadEntryTable(mClient.deviceSerialNo(), p, mContext);
                            KTXXSync.DownloadLogs dlogs = new KTXXSync.DownloadLogs(mClient.deviceSerialNo(), p, mContext);

                            // Both tasks go through KTXXLongTaskService, which runs tasks of the
                            // same affinity one after another on that affinity's single thread.
                            KTXXLongTaskService.execute(dte, new Void[] {null});
                            KTXXLongTaskService.execute(dlogs, new Integer[] { -1 });
                        }
                        break;
                    }
                    // Triggers the same state read and downloads as SCAN_FINISHED.
                    case M21Protocol.LiveData.MEAS_STORED: {
                        M21Protocol p = (M21Protocol) mClient.protocol(M21Protocol.TYPE);
                        if (p != null) {

                            p.getState(Protocol.Call.SYNC);

                            KTXXSync.DownloadEntryTable dte = new KTXXSync.DownloadEntryTable(mClient.deviceSerialNo(), p, mContext);
                            KTXXSync.DownloadLogs dlogs = new KTXXSync.DownloadLogs(mClient.deviceSerialNo(), p, mContext);

                            KTXXLongTaskService.execute(dte, new Void[] {null});
                            KTXXLongTaskService.execute(dlogs, new Integer[] { -1 });
                        }
                        break;
                    }
                }
            }
       }
    }
}
