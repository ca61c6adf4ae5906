/*
 * Lists the measurements stored for one device, grouped under month headers, with an
 * average-and-spread block after each run of rows that share an average id, and lets the user play
 * voice notes or delete records. The activity only sets its layout. The nested list fragment reads
 * the device id and an optional connection string from the launching intent, loads rows through a
 * cursor loader, and reloads when an update broadcast arrives or a record is deleted. With a
 * connection string it binds to the communication service and builds the voice-note player from
 * the client once connected; otherwise it builds a player from the database alone. The cursor
 * adapter reads neighbouring rows while binding, so it relies on the query's date order.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnenix.android.comm.CommClient;
import com.garnenix.android.comm.CommService;
import com.garnenix.android.comm.mxx.M21Protocol;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class KT10MeasuresBrowser extends FragmentActivity {
    /* Extras */
    public static final String EXTRA_DEVICE_ID
                             = "com.garnenix.android.kt10.measuresbrowser.extra.DEVICE_ID";
    public static final String EXTRA_CONNECTION_STRING
                             = "com.garnenix.android.kt10.measuresbrowser.extra.CONNECTION_STRING";

    /* Context Menu */
    public static final int MENU_RECORD_DELETE_ID = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.kt10_measures_browser);

       }
    
    /**
     * mClient and mPlayer are set asynchronously from the service connection, so either may be
     * null when the user long-presses or clicks.
     */
    public static class KT10MeasuresBrowserFragment extends ListFragment
                                                    implements View.OnClickListener,
                                                               LoaderManager.LoaderCallbacks<Cursor> {
        private KTXXDatabase mDatabase;
        private MeasuresCursorAdapter mAdapter;
        private long mDeviceId;
        private CommServiceConnection mCommConnection;
        private CommClient mClient;
        private VoiceNotesPlayer mPlayer;
        private View mFooter; 

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedState) {
            View v = inflater.inflate(R.layout.kt10_measures_browser_fragment, container);

            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedState) {
            super.onActivityCreated(savedState);

            Activity activity = getActivity();

            Intent i = activity.getIntent();
            // Defaults to -1 when the extra is missing; the value is bound as a string to the
            // query's dev_local_id parameter.
            mDeviceId = i.getLongExtra(EXTRA_DEVICE_ID, -1);
            // Read-only database shared by the loader, the player and record deletion; closed in
            // onDestroy.
            mDatabase = new KTXXDatabase(activity, Database.Access.READ);
            if(i.hasExtra(EXTRA_CONNECTION_STRING)) {
                // Bound through the application context, and onDestroy unbinds through the same
                // context; the player is built later in onServiceConnected, so play clicks do
                // nothing until then.
                mCommConnection = new CommServiceConnection(
                                      i.getStringExtra(EXTRA_CONNECTION_STRING));
                activity.getApplicationContext().bindService(
									new Intent(activity, CommService.class), 
									mCommConnection, Context.BIND_AUTO_CREATE);
            } else {
                // With no connection string there is no live device, so the player works from
                // stored data only.
                mPlayer = new VoiceNotesPlayer(getActivity(), mDatabase);
            }
            // Starts with no cursor, so column indices stay -1 until the loader delivers one
            // through swapCursor.
            mAdapter = new MeasuresCursorAdapter(activity, null, 0, this); 
            setListAdapter(mAdapter);


             // refreshView uses the same loader id 0, so restartLoader replaces this loader rather
             // than adding another.
             getLoaderManager().initLoader(0, null, this);

            IntentFilter intentfilter = new IntentFilter (KTXXSync.UPDATE_VIEW);
            activity.registerReceiver(mUpdateViewReceiver, intentfilter);
            Intent intent = new Intent (KTXXSync.UPDATE_VIEW);
            // Calling the receiver directly with a matching intent runs refreshView once right
            // away, restarting the loader just started.
            mUpdateViewReceiver.onReceive(activity.getApplicationContext(), intent);


            registerForContextMenu(getListView());
        }

        @Override
        public void onStop() {
            super.onStop();
            // mPlayer can still be null if the service never connected or the client lacked the
            // protocol.
            if(mPlayer != null) {
                mPlayer.stop();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getActivity().unregisterReceiver(mUpdateViewReceiver);
            mDatabase.close();
            if(mCommConnection != null) {
                getActivity().getApplicationContext().unbindService(mCommConnection);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
   			menu.setHeaderTitle(getString(R.string.measure_menu));
    		menu.add(0, MENU_RECORD_DELETE_ID, 0, getString(R.string.delete_record));
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
				    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		boolean isdone = false;
		Log.e("KT10MeasureBrowser", "item selected:"+item.getItemId());

		 // Only the delete item is handled; any other item returns false so normal menu handling
		 // can continue.
		 if((getListAdapter() instanceof MeasuresCursorAdapter) && 
		    (item.getItemId() == MENU_RECORD_DELETE_ID)) {

                MeasuresCursorAdapter scans = (MeasuresCursorAdapter) getListAdapter();
                // The list returns the adapter's cursor moved to that row, so the column reads
                // below use the adapter's cached indices.
                Cursor cursor = (Cursor)getListView().getItemAtPosition(info.position);

		// With a live client that has the M21 protocol, the entry is also deleted on the device by
		// its filesystem id; the local record is deleted either way.
		if (mClient != null) {
                	M21Protocol protocol = (M21Protocol)mClient.protocol(M21Protocol.TYPE);
                	if(protocol != null) {
                    		protocol.deleteEntry(cursor.getInt(scans.deviceFsColIdx()));
					
                		}
		}

		// Deletes by the measure id that the query aliases as _id.
		mDatabase.deleteMeasureRecord(cursor.getInt(scans.measurementIdColIdx()));

		refreshView();

		isdone = true;
                } 
	return isdone;
	}
	

	 public void refreshView() {
                // Restarting rather than initializing forces a fresh query even when loader 0
                // already holds data.
                getLoaderManager().restartLoader(0, null, this);
        }


	@Override
        public void onClick(View v) {
            // Only play buttons carry a Long tag, set by the adapter from the row's measure id;
            // clicks before a player exists are ignored.
            if(v instanceof Button &&
               (v.getTag() instanceof Long) &&
               mPlayer != null) {
                Long measureId = (Long)v.getTag();

                mPlayer.play(mDeviceId, measureId);
                Log.d("VOICE", "MEAS ID: " + measureId);
            }
        }

         /**
          * Reloads the list on each UPDATE_VIEW broadcast; registered in onActivityCreated and
          * unregistered in onDestroy.
          */
         BroadcastReceiver mUpdateViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(KTXXSync.UPDATE_VIEW))
              {

		 Log.e("BroadCast", "received broadcast MEASUREMENT");
		refreshView();
             }

        }

        };



	@Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The device id fills the single ? placeholder in CURSOR_QUERY.
            return new KTXXDBCursorLoader(getActivity(), mDatabase,
                                          MeasuresCursorAdapter.CURSOR_QUERY,
                                          new String[] { String.valueOf(mDeviceId) });
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor, unlike changeCursor, leaves the old cursor open for the loader to close;
            // the adapter's override also rereads column indices.
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.swapCursor(null);
        }

        private class CommServiceConnection implements ServiceConnection {
            private final String mConnString;

            CommServiceConnection(String connString) {
                mConnString = connString;
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                CommService.CommBinder commBinder = (CommService.CommBinder)serviceBinder;
                CommService commService = commBinder.getService();
                mClient = commService.client(mConnString);

                if(mClient != null) {
                    // With a client, voice notes come through its M21 protocol; if the client
                    // lacks that protocol, mPlayer stays null.
                    M21Protocol protocol = (M21Protocol)mClient.protocol(M21Protocol.TYPE);
                    if(protocol != null) {
                        mPlayer = new VoiceNotesPlayer(KT10MeasuresBrowserFragment.this.getActivity(),
                                                       KT10MeasuresBrowserFragment.this.mDatabase,
                                                       protocol);
                    }
                } else {
                    // No client exists for this connection string, so the player falls back to the
                    // database alone.
                    mPlayer =
                        new VoiceNotesPlayer(KT10MeasuresBrowserFragment.this.getActivity(),
                                             KT10MeasuresBrowserFragment.this.mDatabase);
                }
                
            }
    
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // No player was made for a client without protocol 21
                if(KT10MeasuresBrowserFragment.this.mPlayer != null)
                    KT10MeasuresBrowserFragment.this.mPlayer.stop();
                // Cleared so play clicks are ignored until a new connection builds another player.
                KT10MeasuresBrowserFragment.this.mPlayer = null;
            }
        }
    }

    /**
     * Binds one measurement per row and, under the row that closes each average group, adds a
     * block with the group's mean, spread and time range.
     */
    static class MeasuresCursorAdapter extends CursorAdapter {
        /**
         * measure_id is aliased to _id because CursorAdapter needs an _id column; date order
         * matters because bindView compares each row with its neighbours for headers and averages.
         */
        static final String CURSOR_QUERY = "select measure_id as _id,  "+ 
                                               "dev_fs_id, "+
                                               "dev_local_id, "+
                                               "date, "+
                                               "has_voicenote, "+
                                               "avg_id, "+
                                               "pin, "+
                                               "diameter, "+
                                               "kappa, "+
                                               "sigma, "+
                                               "use_conc_susc, "+
                                               "use_conc_cond"+ 
                                           " from "+
                                               "measures"+
                                           " inner join "+
                                               "single_measures"+ 
                                           " on "+
                                               "measures._id = "+
                                               "single_measures.measure_id "+
                                           "where dev_local_id = ? order by "+
                                            "date;";

        /**
         * Shared unit strings whose exponent is superscript at three-quarter size; bindView
         * prefixes a number, sets the text, then strips the number again.
         */
        private final SpannableStringBuilder mKappaStr;
        private final SpannableStringBuilder mSigmaStr;
        private final LayoutInflater mInflater;
        /**
         * One calendar is reused for every date conversion, so the order of setTime calls in
         * bindView decides which date it holds.
         */
        private final Calendar mCalendar;
        private final View.OnClickListener mVoiceNoteListener;
        /**
         * Column indices cached from the current cursor; -1 when there is none.
         */
        private int mDevFsIdIdx;
        private int mMeasIdIdx;
        private int mDateIdx;
        private int mAvgIdIdx;
        private int mKappaIdx;
        private int mSigmaIdx;
        private int mPinIdx;
        private int mVoiceNoteIdx;
        private int mUseConcSuscIdx;
        private int mUseConcCondIdx;

        public MeasuresCursorAdapter(Context context, Cursor c, int flags, View.OnClickListener listener) {
            super(context, c, flags);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mCalendar = Calendar.getInstance();
            assignColumnIndices(c);

            mKappaStr = new SpannableStringBuilder(" 10-3SI");
            // Characters 3 to 5 of " 10-3SI" are "-3", so the unit shows 10 with a raised -3, then
            // SI.
            mKappaStr.setSpan(new SuperscriptSpan(), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mKappaStr.setSpan(new RelativeSizeSpan(0.75f), 3, 5,
                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSigmaStr = new SpannableStringBuilder(" S.m-1");
            // Characters 4 to 6 of " S.m-1" are "-1", raising the exponent of m.
            mSigmaStr.setSpan(new SuperscriptSpan(), 4, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSigmaStr.setSpan(new RelativeSizeSpan(0.75f), 4, 6,
                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            mVoiceNoteListener = listener;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            
            assignColumnIndices(cursor);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            Cursor oldCursor = super.swapCursor(cursor);
            assignColumnIndices(cursor);

            return oldCursor;
        }

        /**
         * Columns are looked up by name, and a column missing from the cursor gives -1.
         */
        private void assignColumnIndices(Cursor c) {
            if(c != null) {
                mMeasIdIdx = c.getColumnIndex("_id");
                mDevFsIdIdx = c.getColumnIndex("dev_fs_id");
                mDateIdx = c.getColumnIndex("date");
                mAvgIdIdx = c.getColumnIndex("avg_id");
                mKappaIdx = c.getColumnIndex("kappa");
                mSigmaIdx = c.getColumnIndex("sigma");
                mPinIdx = c.getColumnIndex("pin");
                mVoiceNoteIdx = c.getColumnIndex("has_voicenote");
                mUseConcSuscIdx = c.getColumnIndex("use_conc_susc");
                mUseConcCondIdx = c.getColumnIndex("use_conc_cond");
            } else {
                mAvgIdIdx = mDateIdx = mMeasIdIdx = mDevFsIdIdx = mVoiceNoteIdx = mPinIdx = -1;
                mSigmaIdx = mKappaIdx = mAvgIdIdx = mDateIdx = mMeasIdIdx = mDevFsIdIdx = -1;
            }
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.kt10_measures_browser_row, parent, false);

            Button playNoteButton = v.findViewById(R.id.play_voice_note_btn); 
            // The tag holds the measure id that onClick passes to the player.
            playNoteButton.setTag(c.getLong(mMeasIdIdx));
            playNoteButton.setOnClickListener(mVoiceNoteListener);

            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
           

            ViewGroup avgView = view.findViewById(R.id.measures_avg_root);
            TextView dateView = view.findViewById(R.id.date_item);
            TextView timeView = view.findViewById(R.id.time_item);
            TextView kappaView = view.findViewById(R.id.kappa_item);
            TextView sigmaView = view.findViewById(R.id.sigma_item);
            ImageView pinView = view.findViewById(R.id.pin_item);
            Button playNoteButton = view.findViewById(R.id.play_voice_note_btn);
            playNoteButton.setTag(cursor.getLong(mMeasIdIdx)); // the row may be recycled
            // The play button is enabled only for a positive has_voicenote, and the pin icon shows
            // only for a positive pin.
            playNoteButton.setEnabled(cursor.getInt(mVoiceNoteIdx) > 0);
            pinView.setVisibility((cursor.getInt(mPinIdx) > 0)?View.VISIBLE:View.GONE);
			
			// A positive flag shows the value as a concentration percentage instead of in physical
			// units.
			int uses_concentration_susceptibility = cursor.getInt(mUseConcSuscIdx);
			int uses_concentration_conductivity   = cursor.getInt(mUseConcCondIdx);

            mCalendar.setTimeInMillis(cursor.getLong(mDateIdx));
            Date aDate = mCalendar.getTime();
            // The millisecond date is shown shifted back one month; the previous row's date and
            // the group start date get the same shift, so month comparisons use shifted dates.
            aDate.setMonth(aDate.getMonth()-1);
            dateView.setText(DateFormat.getDateInstance().format(aDate)+" ");
            timeView.setText(DateFormat.getTimeInstance().format(aDate)+" ");

			// A null value writes a blank so a recycled row does not keep the previous row's text.
			if (cursor.isNull(mKappaIdx)) {
				kappaView.setText(" ");
			} else {
				if(uses_concentration_susceptibility > 0) {
					// Example: kappa 12.34 with the flag set shows "Susc: 12.3 %".
					kappaView.setText("Susc: "+formatString(cursor.getFloat(mKappaIdx))+" %");
				} else {
					// Prefix the value to the unit span, then strip it again
					mKappaStr.insert(0, formatString(cursor.getFloat(mKappaIdx)));
            				kappaView.setText(mKappaStr);
            				// The length is recomputed from the same float, so it matches the
            				// inserted prefix and leaves only the unit for the next row.
            				mKappaStr.delete(0, formatString(cursor.getFloat(mKappaIdx)).length());
				}
            }

            if(cursor.isNull(mSigmaIdx)) {
                sigmaView.setText(" ");
			} else {
				if(uses_concentration_conductivity > 0) {
					sigmaView.setText("Cond: "+formatString(cursor.getFloat(mSigmaIdx))+" %");
				} else {
					// Example: sigma 45.67 becomes "45.7", and 250.4 becomes "250".
					mSigmaStr.insert(0, formatStringSigma(cursor.getFloat(mSigmaIdx)));
					sigmaView.setText(mSigmaStr);
					mSigmaStr.delete(0, formatStringSigma(cursor.getFloat(mSigmaIdx)).length());
				}
			}
			
            Date nextDate;
            // Reads the previous row's date to decide whether this row starts a new month, then
            // moves back so later reads use this row.
            if(cursor.getPosition() > 0) {
                cursor.moveToPrevious();
                mCalendar.setTimeInMillis(cursor.getLong(mDateIdx));
                nextDate = mCalendar.getTime();
                nextDate.setMonth(nextDate.getMonth()-1);
                cursor.moveToNext();
            } else {
                // The first row compares with itself; the isFirst test below still gives it a
                // header.
                nextDate = aDate;
            }

            mCalendar.setTime(nextDate);
            int prevMonth = mCalendar.get(Calendar.MONTH);

            // Set last so mCalendar holds this row's date for the header's month name and year.
            mCalendar.setTime(aDate);
            int currMonth = mCalendar.get(Calendar.MONTH);

            TextView hdrView = view.findViewById(R.id.header_item);
            // Example: rows whose shifted dates fall in March, March and April get headers on the
            // first and third rows only.
            if((currMonth == prevMonth) && !cursor.isFirst()) {
                hdrView.setVisibility(View.GONE);
            } else {
                hdrView.setText(mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                                                         Locale.getDefault()) +
                                " "+mCalendar.get(Calendar.YEAR));
                hdrView.setVisibility(View.VISIBLE);
            }

            boolean hasAverage = false;
            // A row closes an average group when it is the last row of a list with more than one
            // row, or when the next row's avg_id differs.
            int avgId = cursor.getInt(mAvgIdIdx);
            if(cursor.isLast() && (cursor.getPosition() > 0)) {
                hasAverage = true;
            } 

            if(!hasAverage) {
                // moveToNext fails on the last row, so a list with a single row gets no average
                // block.
                if(cursor.moveToNext()) {
                    hasAverage = cursor.getInt(mAvgIdIdx) != avgId;
                    cursor.moveToPrevious();
                }
            }
            
            if(hasAverage) {
                float kappaAvg = 0;
                float kappaAvgSq = 0;
                int kappaAvgCount = 0;
                float sigmaAvg = 0; 
                float sigmaAvgSq = 0;
                int sigmaAvgCount = 0;
                // Walk back over the rows belonging to the same average group
                do {
                    // Moving back from this row, values are summed while avg_id matches, and null
                    // values are left out of their own count; kappa 2 and 4 give a sum of 6,
                    // squares 20 and a count of 2.
                    if(cursor.getInt(mAvgIdIdx) == avgId) {
                        if(!cursor.isNull(mKappaIdx)) {
                            float val = cursor.getFloat(mKappaIdx);
                            
                            kappaAvg += val;
                            kappaAvgSq += val*val;
                            kappaAvgCount++;
                        }
                        
                        if(!cursor.isNull(mSigmaIdx)) {
                            float val = cursor.getFloat(mSigmaIdx);
                            
                            sigmaAvg += val;
                            sigmaAvgSq += val*val;
                            sigmaAvgCount++;
                        }
                    } else {
                        break;
                    }
                } while(cursor.moveToPrevious());
                // After a break the cursor is on the row before the group, and after running off
                // the start it is before the first row; either way moveToNext lands on the group's
                // first row.
                cursor.moveToNext();

                // At least two kappa or sigma values are needed; a one-value group removes any
                // average block left on a recycled row.
                if((kappaAvgCount > 1) || (sigmaAvgCount > 1)) {
                    if(avgView == null) {
                        ViewGroup parent = (ViewGroup)view;
                        avgView = (ViewGroup)mInflater.inflate(R.layout.kt10_measues_browser_avg_row,
                                                               parent, false);
                        // Appended as the last child so it shows below the row's own fields.
                        parent.addView(avgView, parent.getChildCount());
                    }

                    if(kappaAvgCount > 1) {
                        kappaAvg /= kappaAvgCount;
                        // Sample standard deviation from running sums: for 2 and 4, the mean is 3,
                        // (20 - 2*9)/(2-1) = 2, and the error is about 1.41.
                        float kappaErr = (float)Math.sqrt((kappaAvgSq - kappaAvgCount*kappaAvg*kappaAvg)/(kappaAvgCount-1));
						if(uses_concentration_susceptibility > 0) {
							((TextView)avgView.findViewById(R.id.kappa_avg_item)).setText(formatString(kappaAvg)+" %");
						} else {
							mKappaStr.insert(0, formatString(kappaAvg));
                        	((TextView)avgView.findViewById(R.id.kappa_avg_item)).setText(mKappaStr);
                        	mKappaStr.delete(0,formatString(kappaAvg).length());
						}
                        ((TextView)avgView.findViewById(R.id.kappa_err_item)).setText("+/- "+
                                                                              formatString(kappaErr));
                    }
                    if(sigmaAvgCount > 1) {
                        sigmaAvg /= sigmaAvgCount;
                        float sigmaErr = (float)Math.sqrt((sigmaAvgSq - sigmaAvgCount*sigmaAvg*sigmaAvg)/(sigmaAvgCount-1));
						if(uses_concentration_conductivity > 0) {
							((TextView)avgView.findViewById(R.id.sigma_avg_item)).setText(formatString(sigmaAvg)+" %");
						} else {
                            mSigmaStr.insert(0, formatStringSigma(sigmaAvg));
                            ((TextView)avgView.findViewById(R.id.sigma_avg_item)).setText(mSigmaStr);
                            mSigmaStr.delete(0, formatStringSigma(sigmaAvg).length());
						}
                        ((TextView)avgView.findViewById(R.id.sigma_err_item)).setText("+/- "+
                                                                              formatStringSigma(sigmaErr));
                    }

                    // The cursor is on the group's first row here, so its shifted date starts the
                    // range and this row's date ends it.
                    mCalendar.setTimeInMillis(cursor.getLong(mDateIdx));
                	Date tempDate = mCalendar.getTime();
                	tempDate.setMonth(tempDate.getMonth()-1);


                    ((TextView)avgView.findViewById(R.id.date_from_item)).setText(DateFormat.getDateInstance().format(tempDate)+" ");
            				((TextView)avgView.findViewById(R.id.time_from_item)).setText(DateFormat.getTimeInstance().format(tempDate)+"  ~  ");
                    
                    ((TextView)avgView.findViewById(R.id.date_to_item)).setText(DateFormat.getDateInstance().format(aDate)+" ");
            				((TextView)avgView.findViewById(R.id.time_to_item)).setText(DateFormat.getTimeInstance().format(aDate)+" ");

                } else {
                    if(avgView != null) {
                        ViewGroup parent = (ViewGroup)view;
                        parent.removeView(avgView);
                    }
                }
            } else {
                if(avgView != null) {
                    ViewGroup parent = (ViewGroup)view;
                    parent.removeView(avgView);
                }
            }
        }

        public int measurementIdColIdx() {
            return mMeasIdIdx;
        }

        public int deviceFsColIdx() {
            return mDevFsIdIdx;
        }

        /**
         * Precision depends on size: 12.34 gives "12.3", 5.678 gives "5.68" and 0.1234 gives
         * "0.123". Later tests overwrite earlier ones, so 9.95 ends as "9.95". Any value below 1,
         * negatives included, gets three decimals, and NaN passes no test and stays empty.
         */
        static String formatString(float number) {
            String result = "";

            if(number > 9.90) {
                result = String.format("%.1f", number);
            }

            if((number > 0.99) && (number < 10.0)) {
                result = String.format("%.2f", number);
            }

			if(number < 1.00) {
				result = String.format("%.3f", number);
			}

            return result;
        }

        /**
         * Values below 100 get one decimal and values above 99.9 none; 99.95 passes both tests and
         * ends as "100".
         */
        static String formatStringSigma(float number) {
            String result = "";

            if(number < 100.0) {
                result = String.format("%.1f", number);
            }

            if(number > 99.9) {
                result = String.format("%.0f",number);
            }

            return result;
        }
    }
}
