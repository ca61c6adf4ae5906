/*
 * Shows the scanner measures stored for one device and opens a graph of the one tapped. The
 * fragment reads the device id, serial and optional connection string from the launching intent,
 * loads rows with ScannerCursorAdapter.CURSOR_QUERY through a KTXXDBCursorLoader, and reloads them
 * whenever a KTXXSync.UPDATE_VIEW broadcast arrives. When a connection string is given, it binds
 * CommService to reach the device's CommClient, so deleting a row can also remove the entry on the
 * device. Each row shows the average and maximum of the kappa and sigma scans, decoded from their
 * stored blobs by floats.
 */
package com.garnenix.android.kt10;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnenix.android.comm.CommClient;
import com.garnenix.android.comm.CommService;
import com.garnenix.android.comm.mxx.M21Protocol;
import com.garnenix.android.graphics.GraphView;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Scanner tab of the log browser: lists a device's scanner measures and shows the graph of the
 * one tapped.
 */
public class KT10ScannerBrowser extends FragmentActivity {
    /* Extras */
    public static final String EXTRA_DEVICE_ID
                             = "com.garnenix.android.kt10.scannerbrowser.extra.DEVICE_ID";
    public static final String EXTRA_CONNECTION_STRING
                             = "com.garnenix.android.kt10.scannerbrowser.extra.CONNECTION_STRING";
    public static final String EXTRA_DEVICE_SERIAL
                             = "com.garnenix.android.kt10.scannerbrowser.extra.DEVICE_SERIAL";

    /* Context Menu */
    public static final int MENU_RECORD_DELETE_ID = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.kt10_scanner_browser);
    }

    public static class KT10ScannerBrowserFragment extends ListFragment
                                                   implements LoaderManager.LoaderCallbacks<Cursor> {
        private KTXXDatabase mDatabase;
        private ScannerCursorAdapter mAdapter;
        /**
         * -1 when the intent lacks the extra; it is the only argument of the loader's query, bound
         * to dev_local_id.
         */
        private long mDeviceId;
        private String mSerial;
        private String mConnString;
        /**
         * Present only when the intent carried a connection string, and onDestroy unbinds only in
         * that case.
         */
        private CommServiceConnection mCommConnection;
        /**
         * Null until the service connection reports in, and still null when CommService has no
         * identified client for the connection string, so every use must check it.
         */
        private CommClient mClient;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            return inflater.inflate(R.layout.kt10_scanner_browser_fragment, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedState) {
            super.onActivityCreated(savedState);

            Activity activity = getActivity();

            Intent i = activity.getIntent();
            mDeviceId = i.getLongExtra(EXTRA_DEVICE_ID, -1);
            mSerial = i.getStringExtra(EXTRA_DEVICE_SERIAL);
            mConnString = i.getStringExtra(EXTRA_CONNECTION_STRING);
            // Opened here and closed in onDestroy; the loader queries through it and row deletions
            // go through it.
            mDatabase = new KTXXDatabase(activity, Database.Access.READ);
            if (mConnString != null) {
                mCommConnection = new CommServiceConnection(mConnString);
                // Bound through the application context, and onDestroy unbinds through that same
                // context; BIND_AUTO_CREATE starts the service if it is not running.
                activity.getApplicationContext().bindService(new Intent(activity, CommService.class),
                                                             mCommConnection, Context.BIND_AUTO_CREATE);
            }
            // Starts with no cursor; onLoadFinished swaps in the loaded one.
            mAdapter = new ScannerCursorAdapter(activity, null, 0);
            setListAdapter(mAdapter);
            // The empty_item view shows while the cursor has no rows.
            getListView().setEmptyView(getView().findViewById(R.id.empty_item));

            // Loader id 0 is the only one; refreshView restarts that same id, so onCreateLoader
            // builds a fresh query.
            getLoaderManager().initLoader(0, null, this);

            // Registered on the activity, so onDestroy must unregister it there; each UPDATE_VIEW
            // broadcast triggers a reload.
            activity.registerReceiver(mUpdateViewReceiver, new IntentFilter(KTXXSync.UPDATE_VIEW));

            // Long-pressing a row opens the menu built by onCreateContextMenu.
            registerForContextMenu(getListView());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistered before the database closes, so no later UPDATE_VIEW broadcast restarts
            // the loader against a closed database.
            getActivity().unregisterReceiver(mUpdateViewReceiver);
            mDatabase.close();
            if (mCommConnection != null) {
                getActivity().getApplicationContext().unbindService(mCommConnection);
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The item is the adapter's cursor moved to the tapped row, so every column read below
            // comes from that row.
            Cursor c = (Cursor) l.getItemAtPosition(position);

            // The SUSC layer takes kappa_data and the COND layer takes sigma_data, each blob
            // turned into floats; a null blob from the left joins gives an empty layer.
            GraphView.Layer susc = KT10GraphActivity.createLayer(getActivity(), KT10GraphActivity.LayerType.SUSC);
            susc.setData(floats(c.getBlob(c.getColumnIndex("kappa_data"))));
            GraphView.Layer cond = KT10GraphActivity.createLayer(getActivity(), KT10GraphActivity.LayerType.COND);
            cond.setData(floats(c.getBlob(c.getColumnIndex("sigma_data"))));
            ArrayList<GraphView.Layer> layers = new ArrayList<GraphView.Layer>();
            layers.add(susc);
            layers.add(cond);

            Intent intent = new Intent(getActivity(), KT10GraphActivity.class);
            intent.setAction(KT10GraphActivity.ACTION_SHOW_GRAPH);
            intent.putParcelableArrayListExtra(KT10GraphActivity.EXTRA_LAYERS_DATA, layers);
            // The graph also gets the row's id, date, dev_fs_id and both use_conc flags, all read
            // from the same cursor row.
            intent.putExtra(KT10GraphActivity.EXTRA_MEASURE_ID, c.getLong(c.getColumnIndex("_id")));
            intent.putExtra(KT10GraphActivity.EXTRA_SERIAL, mSerial);
            intent.putExtra(KT10GraphActivity.EXTRA_DATE, c.getLong(c.getColumnIndex("date")));
            intent.putExtra(KT10GraphActivity.EXTRA_USE_DEV_FS_ID, c.getInt(c.getColumnIndex("dev_fs_id")));
            intent.putExtra(KT10GraphActivity.EXTRA_USE_CONCENTRATION_SUSC, c.getInt(c.getColumnIndex("use_conc_susc")));
            intent.putExtra(KT10GraphActivity.EXTRA_USE_CONCENTRATION_COND, c.getInt(c.getColumnIndex("use_conc_cond")));
            // The connection string is passed on only when this screen was started with one.
            if (mConnString != null) {
                intent.putExtra(KT10GraphActivity.EXTRA_CONNECTION_STRING, mConnString);
            }
            startActivity(intent);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(getString(R.string.scanner_menu));
            menu.add(0, MENU_RECORD_DELETE_ID, 0, getString(R.string.delete_record));
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Items from any other menu are left to other handlers by returning false.
            if (item.getItemId() != MENU_RECORD_DELETE_ID) {
                return false;
            }
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor c = (Cursor) getListView().getItemAtPosition(info.position);

            // The entry is removed on the device only while a client with an M21Protocol is
            // reachable; the local record is deleted either way.
            if (mClient != null) {
                M21Protocol protocol = (M21Protocol) mClient.protocol(M21Protocol.TYPE);
                if (protocol != null) {
                    // dev_fs_id names the entry on the device, while _id below is the local row
                    // id.
                    protocol.deleteEntry(c.getInt(c.getColumnIndex("dev_fs_id")));
                }
            }
            mDatabase.deleteMeasureRecord(c.getInt(c.getColumnIndex("_id")));
            // Reloads the list so the deleted row disappears.
            refreshView();
            return true;
        }

        public void refreshView() {
            // restartLoader drops the old loader and calls onCreateLoader again with the same id.
            getLoaderManager().restartLoader(0, null, this);
        }

        private final BroadcastReceiver mUpdateViewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshView();
            }
        };

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The only query argument is mDeviceId as text, filling the dev_local_id placeholder.
            return new KTXXDBCursorLoader(getActivity(), mDatabase, ScannerCursorAdapter.CURSOR_QUERY,
                                          new String[] { String.valueOf(mDeviceId) });
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor does not close the cursor it replaces; KTXXDBCursorLoader.deliverResult
            // closes it.
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor, which KTXXDBCursorLoader.onReset then closes.
            mAdapter.swapCursor(null);
        }

        private class CommServiceConnection implements ServiceConnection {
            private final String mConnString;

            CommServiceConnection(String connString) {
                mConnString = connString;
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // The client is looked up only here, at bind time, so a device identified after
                // binding is not picked up by this connection.
                mClient = ((CommService.CommBinder) serviceBinder).getService().client(mConnString);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Called when the link to the service is lost; deletions then touch only the local
                // database.
                mClient = null;
            }
        }
    }

    /**
     * The floats of a stored scan, as KTXXDatabase.addMeasureLogEntry writes them; none for null.
     */
    static ArrayList<Float> floats(byte[] data) {
        ArrayList<Float> values = new ArrayList<Float>();
        if (data != null) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // ByteBuffer reads big-endian by default, and each 4 bytes (Float.SIZE / 8) make one
            // float; a trailing run of fewer than 4 bytes is ignored, so 10 bytes give 2 floats.
            while (buffer.remaining() >= Float.SIZE / 8) {
                values.add(buffer.getFloat());
            }
        }
        return values;
    }

    private static class ScannerCursorAdapter extends CursorAdapter {
        /**
         * The inner join keeps only measures that have a scanner_measures row; the left joins
         * leave kappa_data or sigma_data null when that scan is missing, which floats turns into
         * an empty list. Rows come in date order.
         */
        static final String CURSOR_QUERY = "select measures._id as _id, dev_fs_id, date, use_conc_susc, use_conc_cond, " +
                                           "measure_time, kappa_data, sigma_data from measures " +
                                           "inner join scanner_measures on measures._id = scanner_measures.measure_id " +
                                           "left join scanner_kappa_measures on measures._id = scanner_kappa_measures.measure_id " +
                                           "left join scanner_sigma_measures on measures._id = scanner_sigma_measures.measure_id " +
                                           "where dev_local_id = ? order by date;";

        private final LayoutInflater mInflater;
        private final Calendar mCalendar;

        ScannerCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One calendar serves every row, so bindView must set its time before reading it.
            mCalendar = Calendar.getInstance();
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            return mInflater.inflate(R.layout.kt10_scanner_browser_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            mCalendar.setTimeInMillis(c.getLong(c.getColumnIndex("date")));
            Date aDate = mCalendar.getTime();
            aDate.setMonth(aDate.getMonth() - 1);
            ((TextView) view.findViewById(R.id.date_item)).setText(DateFormat.getDateInstance().format(aDate) + " ");
            ((TextView) view.findViewById(R.id.time_item)).setText(DateFormat.getTimeInstance().format(aDate) + " ");
            ((TextView) view.findViewById(R.id.duration_item)).setText(
                    context.getString(R.string.duration) + ": " + c.getInt(c.getColumnIndex("measure_time")));

            // A positive flag shows that scan as a concentration instead of in units.
            boolean concSusc = c.getInt(c.getColumnIndex("use_conc_susc")) > 0;
            boolean concCond = c.getInt(c.getColumnIndex("use_conc_cond")) > 0;
            ArrayList<Float> kappa = floats(c.getBlob(c.getColumnIndex("kappa_data")));
            ArrayList<Float> sigma = floats(c.getBlob(c.getColumnIndex("sigma_data")));

            // The kappa rows pass susc as true to get the 10-3SI unit, and the sigma rows pass
            // false to get S.m-1.
            setStat(view, R.id.average_kappa_item, context.getString(R.string.average), kappa, false, concSusc, true);
            setStat(view, R.id.max_kappa_item, context.getString(R.string.max), kappa, true, concSusc, true);
            setStat(view, R.id.average_sigma_item, context.getString(R.string.average), sigma, false, concCond, false);
            setStat(view, R.id.max_sigma_item, context.getString(R.string.max), sigma, true, concCond, false);
        }

        // Shows the average or maximum of the values, with the units or as a concentration
        private static void setStat(View view, int id, String label, ArrayList<Float> values,
                                    boolean max, boolean concentration, boolean susc) {
            TextView tv = view.findViewById(id);
            // An empty list still writes a blank text, so a recycled row view does not keep an
            // older value.
            if (values.isEmpty()) {
                tv.setText(" ");
                return;
            }
            // Max starts at negative infinity so the first value replaces it; the average starts
            // at 0 and sums. For values 2, 4 and 9, max gives 9 and average gives 15 / 3 = 5.
            float stat = max ? Float.NEGATIVE_INFINITY : 0;
            for (float v : values) {
                stat = max ? Math.max(stat, v) : stat + v;
            }
            if (!max) {
                stat /= values.size();
            }

            SpannableStringBuilder text = new SpannableStringBuilder(label + ": ");
            if (concentration) {
                // A concentration gets a percent sign, whether the scan is kappa or sigma.
                text.append(KT10MeasuresBrowser.MeasuresCursorAdapter.formatString(stat)).append(" %");
            } else if (susc) {
                text.append(KT10MeasuresBrowser.MeasuresCursorAdapter.formatString(stat));
                int at = text.length();
                text.append(" 10-3SI");
                // at marks the end of the number, so at+3 to at+5 covers "-3" in " 10-3SI", which
                // is raised and shrunk to three quarters size.
                text.setSpan(new SuperscriptSpan(), at + 3, at + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new RelativeSizeSpan(0.75f), at + 3, at + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                text.append(KT10MeasuresBrowser.MeasuresCursorAdapter.formatStringSigma(stat));
                int at = text.length();
                text.append(" S.m-1");
                // In " S.m-1" the offsets at+4 to at+6 cover "-1", styled the same way as the
                // exponent above.
                text.setSpan(new SuperscriptSpan(), at + 4, at + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new RelativeSizeSpan(0.75f), at + 4, at + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv.setText(text);
        }
    }
}
