/*
 * Shows measured susceptibility and conductivity curves on a graph, either as stored layers passed
 * in the launching intent or as live values streamed from a connected device, and lets the user
 * attach text notes at graph positions. setup reads the intent, sets the title and layers, and
 * binds the communication service; onServiceConnected then finds the client for the connection
 * string and registers a message handler whose callbacks append values, place marks or end live
 * status. Tapping the graph opens a note editor whose result is drawn, stored in the database and,
 * when a client exists, synced through a background task. onDestroy deregisters the handler,
 * unbinds and closes the database.
 */
package com.garnenix.android.kt10;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.garnenix.android.comm.CommClient;
import com.garnenix.android.comm.CommService;
import com.garnenix.android.comm.Prober;
import com.garnenix.android.comm.Protocol;
import com.garnenix.android.comm.mxx.M21Protocol;
import com.garnenix.android.graphics.GraphView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * KT10GraphView Activity.
 *
 * Displays a graph whose layers are preloaded through the intent's
 * extras. If a connection string is in the intent's extras then this
 * activity registers for live data and graphs the data flow.
 */
public class KT10GraphActivity extends Activity
		implements GraphView.OnUserEventListener
{
	// Activity's extras and actions:
	public static final String EXTRA_MEASURE_ID                 = "com.garnenix.android.kt10.kt10graphactivity.extra.MEASURE_ID";
	public static final String EXTRA_SERIAL                     = "com.garnenix.android.kt10.kt10graphactivity.extra.SERIAL";
	public static final String EXTRA_LAYERS_DATA                = "com.garnenix.android.kt10.kt10graphactivity.extra.LAYERS_DATA";
	public static final String EXTRA_CONNECTION_STRING          = "com.garnenix.android.kt10.kt10graphactivity.extra.CONNECTION_STRING";
	public static final String EXTRA_USE_CONCENTRATION_SUSC     = "com.garnenix.android.kt10.kt10graphactivity.extra.USE_CONCENTRATION_SUSC";
	public static final String EXTRA_USE_CONCENTRATION_COND     = "com.garnenix.android.kt10.kt10graphactivity.extra.USE_CONCENTRATION_COND";
	public static final String EXTRA_USE_DEV_FS_ID              = "com.garnenix.android.kt10.kt10graphactivity.extra.USE_DEV_FS_ID";
	public static final String EXTRA_DATE                       = "com.garnenix.android.kt10.kt10graphactivity.extra.DATE";

	public static final String ACTION_SHOW_GRAPH                = "com.garnenix.android.kt10.kt10graphactivity.action.SHOW_GRAPH";
	public static final String ACTION_SHOW_LIVE_DATA            = "com.garnenix.android.kt10.kt10graphactivity.action.SHOW_LIVE_DATA";

	// Enumeration of layers on graph:
	static enum LayerType { SUSC, COND }

	// Data members:
	private static final int REQUEST_TEXT_NOTE = 987123;
	private static final int MENU_SCALE_AUTOMATIC = Menu.FIRST;
	private static final int MENU_SCALE_REPOSITIONING = Menu.FIRST + 1;

	private KTXXDatabase mDatabase;			///< Used for storing text notes positions and messages.
	private GraphView mGraph;				///< View where measured layers are drawn.
	/**
	 * Holds -1 while no note request is pending; any other value blocks further requests until
	 * onActivityResult resets it.
	 */
	private int mNextTextPlacement = -1;	///< Stores the position of the event that triggered a user request to display an input text box.
	/**
	 * Stays -1 for live data, which sends new notes down the live-data storage path instead.
	 */
	private long mMeasureId = -1;			///< In case graph data comes from DB this contains it's ID in the DB.
	private Handler mLiveDataHandler = null;	///< Handle to protocol's communication callback.
	/**
	 * Also used outside live graphing: a non-null client lets saved notes be synced to the device.
	 */
	private CommClient mClient = null;		///< Currently registered client (only 1 supported currently).
	private boolean mBound = false;	///< Whether bindService was called, so onDestroy unbinds.
	private CommService mCommService = null;	///< Currently registered service (this is for accessing data only).

	// Method members:

	/**
	 * Receives connection events with the service that provides access to active clients.
	 */
	private ServiceConnection mCommConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The connection string is read from the intent again here because the binding carries
			// no data of its own.
			String connString = KT10GraphActivity.this.getIntent().
					getStringExtra(KT10GraphActivity.EXTRA_CONNECTION_STRING);

			mCommService = ((CommService.CommBinder)serviceBinder).getService();
			if (mCommService != null && connString != null) {
				mClient = mCommService.client(connString);
				if (mClient != null) {
					// Only M21-based devices get a live handler on their M21 protocol; for other classes
					// mClient stays set but no live values arrive.
					switch (mClient.deviceClass()) {
						case Prober.M21_BASED_DEVICE: {
							// Created here on the main thread, so the Handler uses the main Looper
							// and its callbacks may touch the views directly.
							mLiveDataHandler = new KT10GraphActivity.M21LiveDataHandler();
							Protocol p = mClient.protocol(M21Protocol.TYPE);
							p.register(mLiveDataHandler);
							break;
						}
						default:
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the handler and client here stops callbacks into a graph whose data source
			// is gone.
			unlinkLiveDataHandler();
			mCommService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kt10_graph);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setup();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unlinkLiveDataHandler();
		// Unbinding happens whenever bindService was called, connected now or not.
		if (mBound) {
			unbindService(mCommConnection);
		}
		// The database is opened in setup, which onCreate always calls, so it is non-null here.
		mDatabase.close();
	}

	/**
	 * Sets up graphic view.
	 */
	private void setup() {
		mDatabase = new KTXXDatabase(this, Database.Access.READ_WRITE);
		mDatabase.cleanTextNoteLiveData();	// Always clean TNOTE table when re-launching this activity.

		mGraph = findViewById(R.id.graph_view);
		mGraph.addOnUserEventListener(this);
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();

			// Measurement units of susceptibility and conductivity:
			if (intent.hasExtra(EXTRA_USE_CONCENTRATION_SUSC) && intent.hasExtra(EXTRA_USE_CONCENTRATION_COND)) {
				// Units are applied only when both extras are present; the 0 defaults are never
				// used in that case.
				mGraph.setMeasurementUnit(intent.getIntExtra(EXTRA_USE_CONCENTRATION_SUSC, 0),
										  intent.getIntExtra(EXTRA_USE_CONCENTRATION_COND, 0));
			}

			// Display offline measure or live data:
			if (intent.hasExtra(EXTRA_DATE) && intent.hasExtra(EXTRA_SERIAL)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(intent.getLongExtra(EXTRA_DATE, 0));
				Date measDate = calendar.getTime();
				measDate.setMonth(measDate.getMonth() - 1);
				int devFsId = intent.getIntExtra(EXTRA_USE_DEV_FS_ID, -2);
				// The serial must be at least 8 characters long; characters at indexes 4 to 7 are
				// shown, and a shorter serial throws.
				setTitle("KT-10 S/C - " + intent.getStringExtra(EXTRA_SERIAL).substring(4, 8)
						+ " on " + DateFormat.getDateInstance().format(measDate)
						+ " - " + DateFormat.getTimeInstance().format(measDate)
						+ String.format(" - File Id#: %d", devFsId));
			}
			else {
				// Any intent lacking either the date or the serial gets this title, even when it
				// shows stored layers.
				this.setTitle("Live measurement");
			}

			// Graph parameters depending on source (offline/live):
			if (action != null) {
				if (action.equals(ACTION_SHOW_GRAPH) && intent.hasExtra(EXTRA_LAYERS_DATA)) {
					// The service is bound here too, so a client found through an optional
					// connection string lets notes added to a stored measure be synced.
					bindService(new Intent(this, CommService.class), mCommConnection, BIND_AUTO_CREATE);
					mBound = true;	// released in onDestroy, whatever bindService returned
					mGraph.clearLayers();
					ArrayList<GraphView.Layer> layers = intent.getParcelableArrayListExtra(EXTRA_LAYERS_DATA);
					if (layers != null) {
						mGraph.clearLayers();
						for (GraphView.Layer layer : layers)
							mGraph.addLayer(layer);
					}
				}
				else if (action.equals(ACTION_SHOW_LIVE_DATA) && intent.hasExtra(EXTRA_CONNECTION_STRING)) {
					bindService(new Intent(this, CommService.class), mCommConnection, BIND_AUTO_CREATE);
					mBound = true;	// released in onDestroy, whatever bindService returned
					mGraph.clearLayers();
					// Live mode starts with two empty layers whose ids let liveData route kappa
					// and sigma to the right curve.
					mGraph.addLayer(createLayer(this, LayerType.SUSC));
					mGraph.addLayer(createLayer(this, LayerType.COND));
				}

				// In case measurement fetched from DB display its associated text notes:
				mMeasureId = intent.getLongExtra(EXTRA_MEASURE_ID, -1);
				if (mMeasureId != -1) {
					List<KTXXDatabase.TextNote> textNotes = mDatabase.getTextNotes(mMeasureId);
					for (KTXXDatabase.TextNote tn : textNotes) {
						mGraph.addTextOverlay(new GraphView.TextualOverlay(tn.text, tn.triggerPos));
					}
				}
			}
		}
		// Runs even when no layers were loaded, so the view is always fitted once after setup.
		mGraph.fitContent();	// Auto-fit graph.
	}

	/**
	 * Creates an options menu to allow automatic re-scaling.
	 *
	 * @param menu - The options menu in which you place your items, pre-loaded
	 * with any existing menu items defined by the subclass implementation.
	 * @return true to display the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_SCALE_AUTOMATIC,        Menu.NONE, "Automatic zoom");
		// Order 1 against Menu.NONE, which is 0, places Reposition after Automatic zoom.
		menu.add(Menu.NONE, MENU_SCALE_REPOSITIONING,    1, "Reposition");
		return true;
	}

	/**
	 * Receives user's choice: forces peak value autoscaling or repositions the graph.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = true;
		switch (item.getItemId()) {
			case MENU_SCALE_AUTOMATIC:
				mGraph.setMaxValueManually(-1);	// Re-enables automatic max detection.
				break;

			case MENU_SCALE_REPOSITIONING:
				mGraph.fitContent();
				break;

			default:
				// Returning false leaves unknown items to other handlers.
				bReturn = false;
				break;
		}
		return bReturn;
	}

	/**
	 * Catches user's event: If it is about text notes calls for
	 * an {@link Activity} {@link KT10AddTextNote} to obtain user's
	 * input.
	 *
	 * @param xpos position of event on graph.
	 */
	@Override
	public void onUserEvent(float xpos) {
		// Guard against stacking editors: a second tap before the result returns is ignored.
		if (mNextTextPlacement == -1) {
			// The float position is rounded to the integer key used for overlays, so 12.6 becomes
			// 13.
			mNextTextPlacement = Math.round(xpos);

			Intent intent = new Intent(this, KT10AddTextNote.class);
			// An existing overlay at that position pre-fills the editor, so editing replaces
			// rather than duplicates the text.
			GraphView.TextualOverlay to = mGraph.getTextOverlay(mNextTextPlacement);
			if (to != null) {
				intent.putExtra(KT10AddTextNote.EXTRA_TEXT_NOTE, to.text());
			}
			startActivityForResult(intent, REQUEST_TEXT_NOTE);
		}
	}

	/**
	 * Receives text notes intent request result and updates DB.
	 *
	 * In case of access from DB shows the text overlay on graph
	 * and updates DB with asynchronous sync.
	 *
	 * In case of access from live data shows the text overlay
	 * on graph and stores the note in tnote table of DB.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String textNote;

		switch (requestCode) {
			case REQUEST_TEXT_NOTE:
				if (resultCode == Activity.RESULT_OK) {
					textNote = data.getStringExtra(KT10AddTextNote.EXTRA_TEXT_NOTE);
					// Both a note and a recorded position are required; a cancelled or empty
					// result adds nothing.
					if (textNote != null && mNextTextPlacement != -1) {
						GraphView.TextualOverlay to = new GraphView.TextualOverlay(textNote, mNextTextPlacement);
						mGraph.addTextOverlay(to);

						// Stored measure: the note is saved against its id and, with a connected
						// client, pushed to the device in the background.
						if (mMeasureId != -1) {
							KTXXDatabase.TextNote tn = new KTXXDatabase.TextNote();
							tn.measureId = mMeasureId;
							tn.triggerPos = mNextTextPlacement;
							tn.text = textNote;
							mDatabase.addTextNote(tn);
							if (mClient != null) {
								KTXXSync.UpdateTextNotes ut = new KTXXSync.UpdateTextNotes((M21Protocol)mClient.protocol(M21Protocol.TYPE), this);
								KTXXLongTaskService.execute(ut, tn.measureId);
							}
						}
						else {
							// Live data with no measure id yet keeps the note in the live-data
							// table until one exists; otherwise it is saved against that id like a
							// stored measure.
							long measureId = mDatabase.measureIdTextNoteLiveDataStored();
							if (measureId == -1) {
								KTXXDatabase.TextNote tn = new KTXXDatabase.TextNote();
								tn.triggerPos = mNextTextPlacement;
								tn.text = textNote;
								mDatabase.addTextNoteLiveData(tn);
							}
							else {
								KTXXDatabase.TextNote tn = new KTXXDatabase.TextNote();
								tn.measureId = measureId;
								tn.triggerPos = mNextTextPlacement;
								tn.text = textNote;
								mDatabase.addTextNote(tn);
								if (mClient != null) {
									// The cast assumes protocol 21 of this client is an
									// M21Protocol.
									KTXXSync.UpdateTextNotes ut = new KTXXSync.UpdateTextNotes((M21Protocol)mClient.protocol(M21Protocol.TYPE), this);
									KTXXLongTaskService.execute(ut, tn.measureId);
								}
							}
						}
					}
				}
				// Reset on every result, including cancellation, so the next tap can open the
				// editor again.
				mNextTextPlacement = -1;
				break;

			default:
		}
	}

	/**
	 * Sets the live data status of the graph and refits its content.
	 *
	 * @param status live data status.
	 */
	void liveDataStatus(boolean status) {
		mGraph.setLiveDataStatus(status);
		mGraph.fitContent();
	}

	/**
	 * Appends live values to the susceptibility and conductivity layers.
	 *
	 * @param kappa susceptibility value.
	 * @param sigma conductivity value.
	 */
	void liveData(float kappa, float sigma) {
		// Layers are matched by id rather than by index; layers with other ids are left unchanged.
		for (int i = 0; i < mGraph.numLayers(); i++) {
			if (mGraph.layer(i).id() == LayerType.SUSC.ordinal()) {
				mGraph.layer(i).add(kappa);
			}
			else if (mGraph.layer(i).id() == LayerType.COND.ordinal()) {
				mGraph.layer(i).add(sigma);
			}
		}
		// The sliding fit keeps the newest values in view as the curves grow.
		mGraph.fitContentSliding();
	}

	/**
	 * Takes a message sent via protocol from the measure
	 * in progress and places a text mark on graph view.
	 *
	 * @param xpos x position on graph view.
	 */
	void liveTextNote(int xpos) {
		// A live mark has empty text; its position comes from the measure's progress value.
		mGraph.addTextOverlay(new GraphView.TextualOverlay("", xpos));
	}

	/**
	 * Removes handler from client's protocol
	 * so that we don't call a graph controller that
	 * doesn't exist anymore.
	 */
	void unlinkLiveDataHandler() {
		if (mClient != null && mLiveDataHandler != null) {
			// Deregisters from every protocol of the client, not only the one it was registered
			// on, so no stale registration remains.
			for (Protocol p : mClient.protocols()) {
				p.deregister(mLiveDataHandler);
			}
		}
		// Cleared unconditionally, so calling this twice, from disconnect and from destroy, is
		// harmless.
		mLiveDataHandler = null;
		mClient = null;
	}

	/**
	 * Creates correctly initialized layer with the help of this
	 * class as it's easier to access resources just now.
	 *
	 * @param context - for resources access.
	 * @param type - the layer to be created
	 */
	public static GraphView.Layer createLayer(Context context, LayerType type) {
		GraphView.Layer layer = null;
		// Both enum values are covered, so the result is never null for a valid type.
		switch (type) {
			case SUSC:
				layer = new GraphView.Layer(context.getString(R.string.susc),
						new ArrayList<Float>(),
						new int[] { 0xFFFF3030, 0xFFCD3333, 0xFFFF3030 },
						GraphView.Layer.Interpolation.CONSTANT);
				break;
			case COND:
				layer = new GraphView.Layer(context.getString(R.string.cond),
						new ArrayList<Float>(),
						new int[] { 0xFFFFB90F, 0xFFCD950C, 0xFFFFB90F },
						GraphView.Layer.Interpolation.CONSTANT);
				break;
		}
		if (layer != null) {
			// The id is the enum ordinal, 0 for SUSC and 1 for COND, which liveData compares
			// against.
			layer.setId(type.ordinal());
		}
		return layer;
	}

	/**
	 * Message handler for live data coming from the M21 protocol.
	 */
	private class M21LiveDataHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages with other codes, and live data of other types, are ignored.
			switch (msg.what) {
				case M21Protocol.CMD_EVENT_DATA: {
					M21Protocol.LiveData data = (M21Protocol.LiveData)msg.obj;
					switch (data.type) {
						case M21Protocol.LiveData.SCAN_PROG: {
							// Appends one kappa and one sigma value to their layers per message.
							liveData(data.kappa, data.sigma);
							break;
						}

						case M21Protocol.LiveData.SCAN_BUTTON: {
							liveTextNote(data.progress);
							break;
						}

						case M21Protocol.LiveData.SCAN_FINISHED: {
							// This type ends the live session by clearing the live status and
							// refitting the graph.
							liveDataStatus(false);
							break;
						}

						default:
					}
					break;
				}
				default:
			}
		}
	}
}
