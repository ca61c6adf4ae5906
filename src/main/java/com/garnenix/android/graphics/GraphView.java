package com.garnenix.android.graphics;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garnenix.android.MathUtils;
import com.garnenix.android.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

/**
 * View for general line graph.
 */
public class GraphView extends View {

	/**
	 * Draw params shared between different path makers
	 */
	protected static class PathDrawParams {
		int pixYOffset;
		int pixHeight;
		int pixWidth;
		int pixBaseLine;
		float scaleY;
		/** Width of one data item in pixels */
		float step;
		float posX;
		/** Position of the first point to be plotted */
		int fromIdx;
		/** Position of the last point to be plotted */
		int toIdx;
	}
	
	/** Maximum thickness of plot line */
	private static final float MAX_STROKE_WIDTH = 3;
	/** Do not simplify rendering when data point less then this */
	private static final float STROKE_SIMPLIFY_LIMIT = 8;
	
	private static final int TEXT_OVERLAYS_MAX_ROWS = 10;
	private static final int TEXT_OVERLAYS_ROWS_GAP = 5;
	
	private static final int ORIENTATION_LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;
	private static final int ORIENTATION_PORTRAIT = Configuration.ORIENTATION_PORTRAIT; 
	 
	/** Special values of layer id for passing to maxDataValueSpan */
	private static int ALL_LAYERS=-1;
	private static int LAYER_LEFT = 0;
	private static int LAYER_RIGHT = 1;
	private static int ALL_LAYERS_AUTOMATIC = 2;
	
	/** Variable for negative axes*/
	private static boolean m_do_show_negative_values = true;
	
	private float mGraphOffsetX =0.12f;
	private float mGraphOffsetY =0.07f;
	/** Labels and axes hidden, see showGraphOnly */
	private boolean mGraphOnly = false;
	
	/* LUT for y-axis capping */
	private static final float[] VALUE_CAP_LUT;
	static {
		VALUE_CAP_LUT = new float[10*3];
		
		float mult = 0.001f;
		
		for (int i=0; i<VALUE_CAP_LUT.length; i+=3) {
			VALUE_CAP_LUT[i] = 1 * mult;
			VALUE_CAP_LUT[i+1] = 2 * mult;
			VALUE_CAP_LUT[i+2] = 5 * mult;
			mult *= 10;
		}
	}
	
	class CircleOverlay extends XBasedOverlay {
		float radius;
		int color;
		
		CircleOverlay(float xpos, float radius, int color) {
			super(xpos);
			this.radius = radius;
			this.color = color;
		}
	}
	
	private ArrayList<CircleOverlay> mCircleOverlays = new ArrayList<CircleOverlay>();
	
	/** Overlays as text bounded with a rectangle, drawn over the graph */
	private TreeSet<TextualOverlay> mTextOverlays;
	
	/** Flag indicating if graph is interactable */
	private boolean mInteractive = true;

	/** Indicates that view being resized before actual update done */
	private boolean mPendingFit = false;
	
	private Context mContext;
	
	private ArrayList<OnUserEventListener> mOnUserEventListeners = new ArrayList<OnUserEventListener>();
	
	/** If not -1, this will limit maximum value for Y scale auto-calculation to this number
	 * Note that real maximum data values will be displayed still */
	private float mMaxManually=-1;

	private float mFirstDownX=-1;
	private float mSecondDownX=-1;
	private float mCapRight=-1;
	private float mCapLeft=-1;
	private float mStartZoomYValueLeft=-1;
	private float mStartZoomYValueRight=-1;
	
	private float mRatioLeftRight=1;
	
	/** Time of the last handled cap scaling event, used to throttle scaling steps */
	private long mScaleTime = 0;
	
	/** Show which axis first */
	private int mLayerShowFirst = LAYER_LEFT;
	
	/** Captures second screen point clicked */
	private float mPointSecond = 0;
	/** Move for zoom */
	private float mZoomMove = 0;
	/** counter zoom */
	private float mZoomMemory = 0;
	
	/** To know what type of zoom either parallelly or vertically */
	private boolean mMoveVertically = false; 
	
	/** Show one grid or two grids if both y axis zoom */
	private int mFirstTime = 1;
	
	/** Are we in the process of adding new data points continuously? */
	private boolean mLiveData = false;
	
	/** Measurement units used in axis captions */
	int mUseConcSusc = 0;
	int mUseConcCond = 0;
	
	/** Data layers to plot */
	private final ArrayList<Layer> mLayers = new ArrayList<Layer>();
	
	
	
	/** Multiplier for number of data points visible on screen */
	private float mScaleX = 1;
	/** Multiplier for Y amplitude from initial auto-calculated state */
	private float mScaleY = 1;
	/** Which data point should be in center of screen */
	private float mCenterItem = 5.2f;
	/** Half of number of visible data points */
	private float mHalfItemWidth = 3;
	/** Move Y down to this fraction from auto-calculated state */
	private float mBottomOffset = 0;
	
	/** Listens for gestures */
	private final GestureListener mGestureListener;
	private final GestureDetector mGestureDetector;
	
	/** Listens for scaling gestures */
	private final ScaleGestureListener mScaleGestureListener;
	private final DirScaleGestureDetector mScaleGestureDetector;
	
	/**
	 * Extended of ScaleGestureDetector to handle directional scaling.
	 */
	private class DirScaleGestureDetector extends ScaleGestureDetector {

		private PointF mPrevScaleDir = new PointF(0f,0f);
		private PointF mScaleDir = new PointF(0f,0f);

		public DirScaleGestureDetector(Context context,
				OnScaleGestureListener listener) {
			super(context, listener);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean inProgress = isInProgress();
			
			if (inProgress) {
				mPrevScaleDir.set(mScaleDir);
				mScaleDir.set(
					event.getX(1) - event.getX(0),
					event.getY(1) - event.getY(0)
				);
			}
			
			boolean res = super.onTouchEvent(event);
			
			if (!inProgress && isInProgress()) {
				mScaleDir.set(
						event.getX(1) - event.getX(0),
						event.getY(1) - event.getY(0)
					);
				mPrevScaleDir.set(mScaleDir);
			}
			
			return res;
		}
		
		public PointF scaleDirection() {
			return mScaleDir;
		}
		
		/**
		 * Get scaling ratio of X axis
		 * @return
		 */
		public float getScaleX() {
			return Math.abs(mScaleDir.x / mPrevScaleDir.x);
		}
		
		/**
		 * Get scaling ratio of Y axis
		 * @return
		 */
		public float getScaleY() {
			return Math.abs(mScaleDir.y / mPrevScaleDir.y);
		}
		
		/**
		 * Get scale factor ratio
		 * @return
		 */
		public float getFactor() {
			return FloatMath.sqrt((mScaleDir.x*mScaleDir.x + mScaleDir.y*mScaleDir.y)) / 
					FloatMath.sqrt((mPrevScaleDir.x*mPrevScaleDir.x + mPrevScaleDir.y*mPrevScaleDir.y)); 
		}
	}
	
	private class GraphGestureDetector extends GestureDetector {
		
		private final GestureDetector.OnGestureListener listener;
		
		public GraphGestureDetector(Context context,
				OnGestureListener listener) {
			super(context, listener);
			this.listener = listener;
			
			setIsLongpressEnabled(false);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			boolean consumed = super.onTouchEvent(e);
			
			if (!consumed) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_UP:
					consumed = listener.onSingleTapUp(e);
					break;
				}
			}
			
			
			if (e.getX()<getGraphOffsetX()) 
			   {
					mLayerShowFirst=LAYER_LEFT;
					invalidate();
			   }
			
			if (e.getX()>getGraphOffsetX()+getGraphWidth()) 
			   {
					mLayerShowFirst=LAYER_RIGHT;
					invalidate();
			   }
			
			if (e.getAction()==MotionEvent.ACTION_POINTER_2_DOWN) 
			   {
			   	mPointSecond=1;
			   }    
			   if (e.getAction()==MotionEvent.ACTION_UP) 
			   {
			   	mPointSecond=0;
			   }    
			    
			return consumed;
		}
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		/** Time after long press after what we considering it as long press */
		private static final int LONGPRESS_TIMEOUT = 900;
		
		/** Message to handle for long press detection */
		private static final int MESSAGE_LONGPRESS = 111213;
		
		/** Coordinates of point */
		private float m_y=0;
		private float m_x=0;
		
		/** Timed handler for detecting long press */
		private Handler mLongPressHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == MESSAGE_LONGPRESS) {
					onLongPress(
							(MotionEvent.class == msg.obj.getClass()) ? (MotionEvent)msg.obj : null
					);
				}
			}
		};
		
		/** Marks if we selected data point by long press*/
		private GraphView.CircleOverlay mUserSelect = null;
		
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d("PRESS","LONG");
			m_x=0;
			m_y=0;
			if (mUserSelect == null) {
				/* Find closest point and set it */
				Log.d("PRESS","SCREENTOVALUE "+e.getX()+" "+screenToValueIdx(e.getX()));
 				if (!(e.getX()<getGraphOffsetX()) && !(e.getX()>getGraphOffsetX()+getGraphWidth())) 
 				{
 					mUserSelect = new GraphView.CircleOverlay(
 	 					screenToValueIdx(e.getX()-getGraphOffsetX()),
 	 					Math.min(getGraphHeight(), getGraphWidth()) / 30, 0xff0000ff);
 				
 					m_x=e.getX()-getGraphOffsetX();
 					m_y=e.getY()-getGraphOffsetY();
 					addCircleOverlay(mUserSelect);
 					invalidate();
 				}
			}
		}
		
		private class FlingHandler extends Handler {

			private static final int MESSAGE_VELOCITY = 199999;
			
			/** If velocity lessen this number, assuming 0 */
			private static final int FLING_THRESHOLD = 50;
			
			private float mVelocityX = 0;
			private float mVelocityY = 0;
			
			private int mFps;
			
			FlingHandler(int fps) {
				mFps = fps;
			}
			
			public void setVelocity(float velocityX, float velocityY) {
				mVelocityX = (Math.abs(velocityX) > FLING_THRESHOLD) ? velocityX : 0;
				mVelocityY = (Math.abs(velocityY) > FLING_THRESHOLD) ? velocityY : 0;
				
				if (mVelocityX == 0 && mVelocityY == 0) {
					removeMessages(MESSAGE_VELOCITY);
				} else {
					Message msg = obtainMessage(MESSAGE_VELOCITY);
					sendMessage(msg);
				}
			}
			
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_VELOCITY) {
					float distanceX = mVelocityX / mFps;
					float distanceY = mVelocityY / mFps;
					
					mVelocityX = (Math.abs(mVelocityX) > FLING_THRESHOLD) ? mVelocityX - distanceX : 0;
					mVelocityY = (Math.abs(mVelocityY) > FLING_THRESHOLD) ? mVelocityY - distanceY : 0;
					
					moveGraph(-distanceX, -distanceY);
					
					if (mVelocityX == 0 && mVelocityY == 0) {
						removeMessages(MESSAGE_VELOCITY);
					} else {
						Message newMsg = obtainMessage(MESSAGE_VELOCITY);
						sendMessageDelayed(newMsg, 1000 / mFps);
					}
				}
			}
		}
		
		private FlingHandler mFlingTimer = new FlingHandler(30);
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d("PRESS","UP");
			mLongPressHandler.removeMessages(MESSAGE_LONGPRESS);
			
			if (mUserSelect != null) {
				float xpos = mUserSelect.xpos;				
				removeCircleOverlay(mUserSelect);
				mUserSelect = null;
				int pos = getTextOverlayPoint(m_x,m_y);
				if (pos!=-1) xpos=pos;
				onUserEvent(xpos);
				m_x=0;
				m_y=0;
				invalidate();
			}
			mPointSecond=0;
			return true;
		}
		
		@Override	
		public void onShowPress(MotionEvent e) {
			Log.d("PRESS","SHOW");
			Message msg = mLongPressHandler.obtainMessage(MESSAGE_LONGPRESS, e);

			mLongPressHandler.removeMessages(MESSAGE_LONGPRESS);
			mLongPressHandler.sendMessageAtTime(msg, e.getDownTime() + LONGPRESS_TIMEOUT);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.d("PRESS","SCROLL "+e2.getAction()+" "+e2.getActionMasked());
			mLongPressHandler.removeMessages(MESSAGE_LONGPRESS);
			
			if (mUserSelect == null) {
				if (mPointSecond != 1)
				 moveGraph(distanceX, distanceY);
			} else {
				mUserSelect.xpos -= pixToItems(distanceX);
				invalidate();
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			Log.d("PRESS","FLING");
			mLongPressHandler.removeMessages(MESSAGE_LONGPRESS);

			if (mUserSelect == null && mPointSecond != 1)
				mFlingTimer.setVelocity(velocityX, velocityY);

			return mUserSelect == null;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			Log.d("PRESS","DOWN");
			/* Stop any running fling */
			mFlingTimer.setVelocity(0, 0);
			return true;
		}
		
		/**
		 * Convert screen X coordinate to data values idx
		 * @param screenX
		 * @return
		 */
		private float screenToValueIdx(float screenX) {
			return mCenterItem - pixToItems(getGraphWidth()/2f - screenX);
		}
		
		/**
		 * Convert pixel distance to data values idx distance
		 * @param pixDistance
		 * @return
		 */
		private float pixToItems(float pixDistance) {
			
			float itemWidth = mHalfItemWidth * mScaleX * 2;
			return pixDistance / getGraphWidth() * itemWidth;
		}
		
		private void moveGraph(float distanceX, float distanceY) {
			float newCenterItem = mCenterItem + pixToItems(distanceX);
			float halfItemWidth = mHalfItemWidth * mScaleX;
			
			if (distanceX > 0) {
				mCenterItem = Math.min(newCenterItem, maxDataSize() - halfItemWidth);
			} else {
				mCenterItem = Math.max(newCenterItem, halfItemWidth);
			}
			
			float maxValue = valueCap(maxDataValueSpan(ALL_LAYERS));
			
			maxValue *= mScaleY;
			
			if (maxValue != 0) {
				mBottomOffset = Math.max(Math.min(mBottomOffset - distanceY / maxValue, 1 - getGraphHeight() / maxValue), 0);
				Log.e("MOveGraph",String.format("%f",mBottomOffset));
			}

			invalidate();
		}
	}
	
	/**
	 * @see OnScaleGestureListener
	 */
	private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

		/** Should not scale to not show less than 3 values */
		private static final float MIN_VISIBLE_ITEMS = 3f;
		
		/** How many times y scale may exceed the default one */
		private static final float MAX_Y_SCALE_MULTIPLIER = 10f;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
		float scaleX = mScaleGestureDetector.getScaleX();
		float scaleY = mScaleGestureDetector.getScaleY();
			
			
			if ((mFirstDownX<getGraphOffsetX() || mSecondDownX<getGraphOffsetX()) )
			{
			    if (mScaleGestureDetector.getEventTime()-mScaleTime<100) return true;
			    else mScaleTime=mScaleGestureDetector.getEventTime();
			    
				if (mScaleGestureDetector.getPreviousSpan()>mScaleGestureDetector.getCurrentSpan())
			       {
				      if (mCapLeft==-1) mCapLeft=nextValueCap(valueCap(maxDataValueSpan(LAYER_LEFT)));
				      else mCapLeft=nextValueCap(mCapLeft); 
			       }
	            else if (mScaleGestureDetector.getPreviousSpan()<mScaleGestureDetector.getCurrentSpan())
		           {
		              if (mCapLeft==-1) mCapLeft=prevValueCap(valueCap(maxDataValueSpan(LAYER_LEFT)));
					  else mCapLeft=prevValueCap(mCapLeft);
		           }
			    if (mFirstTime==1)
			     {
				    mCapRight=valueCap(maxDataValueSpan(ALL_LAYERS));
				    mFirstTime=0;
			     }
			     setMaxValueManually(mCapLeft); 
			     mLayerShowFirst=LAYER_LEFT;
			     mZoomMemory=0; 
			     mStartZoomYValueLeft=-1;
			     mStartZoomYValueRight=-1;
			
			}
				
			if ((mFirstDownX>getGraphOffsetX() && mFirstDownX<(getGraphOffsetX()+getGraphWidth()))
					|| (mSecondDownX>getGraphOffsetX() && mSecondDownX<(getGraphOffsetX()+getGraphWidth())))
			{
			if (Math.abs(mScaleGestureDetector.scaleDirection().x) >= Math.abs(mScaleGestureDetector.scaleDirection().y)) {
				/*Zoom X */
				if (!Float.isInfinite(scaleX) && !Float.isNaN(scaleX)) {
				mMoveVertically=false;
				float factor = scaleX * scaleX ;
				
				float upperLimit = maxDataSize() / (mHalfItemWidth * 2);
				float bottomLimit = Math.min(mHalfItemWidth * 2, MIN_VISIBLE_ITEMS / (mHalfItemWidth * 2));
				mScaleX = Math.min(Math.max(mScaleX / factor, bottomLimit), upperLimit);
			   }
			} else {
				/* Zoom Y */
				if (!Float.isInfinite(scaleY) && !Float.isNaN(scaleY)) {
				mMoveVertically=true;
				float factor = scaleY * scaleY ;
				float bottomLimit = getGraphHeight() / valueCap(maxDataValueSpan(ALL_LAYERS));
				float upperLimit = bottomLimit * MAX_Y_SCALE_MULTIPLIER;
				float lastScaleY = mScaleY;
				mScaleY = Math.min(Math.max(mScaleY * factor, bottomLimit), upperLimit);
                	countMove(lastScaleY);
			    }
			}
		  }
			
	    if ((mFirstDownX>getGraphOffsetX()+getGraphWidth() || mSecondDownX>getGraphOffsetX()+getGraphWidth()) && !mMoveVertically )
			{
			    if (mScaleGestureDetector.getEventTime()-mScaleTime<200) return true;
			    else mScaleTime=mScaleGestureDetector.getEventTime();
			    
				if (mScaleGestureDetector.getPreviousSpan()>mScaleGestureDetector.getCurrentSpan())
			       {
				      if (mCapRight==-1) mCapRight=nextValueCap(valueCap(maxDataValueSpan(LAYER_RIGHT)));
				      else mCapRight=nextValueCap(mCapRight); 
			       }
	            else if (mScaleGestureDetector.getPreviousSpan()<mScaleGestureDetector.getCurrentSpan())
		           {
		              if (mCapRight==-1) mCapRight=prevValueCap(valueCap(maxDataValueSpan(LAYER_RIGHT)));
					  else mCapRight=prevValueCap(mCapRight);
		           }
			     mLayerShowFirst=LAYER_RIGHT;  
			    
			}
			
			
			invalidate();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.d("SCALE","OnScaleBegin " + detector.getCurrentSpan() + " " + detector.getScaleFactor());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.d("SCALE","OnScaleEnd " + detector.getCurrentSpan());
		}
	}


	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);

		/* Capture events */

    	mCapRight=-1;
    	mCapLeft=-1;
		
		/* Capture gestures */

		mGestureListener = new GestureListener();
		mGestureDetector = new GraphGestureDetector(context, mGestureListener);
		mScaleGestureListener = new ScaleGestureListener();
		mScaleGestureDetector = new DirScaleGestureDetector(context, mScaleGestureListener);
		
		mTextOverlays = new TreeSet<TextualOverlay>();
				
		mContext = context;
		
	}

	/**
	 * Fit all data to view area
	 * Must be called after layout was inflated
	 */
	public void fitContent() {
		mPendingFit = getGraphHeight() == 0;

		if (!mPendingFit) {
			mCenterItem = maxDataSize() / 2f;
			mHalfItemWidth = Math.max(3, mCenterItem);
			mScaleX = 1;
			mScaleY = (float)getGraphHeight() / valueCap(maxDataValueSpan(ALL_LAYERS));
			mBottomOffset = 0;
			mZoomMemory=0;
			mMoveVertically=false;
			invalidate();
		}
	}
	
	
	/**
	 * Fit content with sliding data (ensure latest value on screen)
	 */
	public void fitContentSliding() {
		mPendingFit = getGraphHeight() == 0;

		if (!mPendingFit) {
		float maxDataSz=maxDataSize();
         float halfItemWidth=mScaleX * mHalfItemWidth;
		 if ((mCenterItem+halfItemWidth)>=(maxDataSz-mHalfItemWidth)  )
		   {
			 mCenterItem=maxDataSz-halfItemWidth;
		   }
		 
		    mLiveData=true;
           mScaleY = (float)getGraphHeight() / valueCap(maxDataValueSpan(ALL_LAYERS));
           mCapLeft=-1;
           mLayerShowFirst=LAYER_RIGHT;
			invalidate();
		}
	}
	
	/**
	 * This is for measurement unit(s) conversion for labeling
	 */
	public void setMeasurementUnit(int ussusc,int uscond) {
		/*
		 * Susceptibility: 0 - 10-3SI, not 0 - % w/w
		 */
		mUseConcSusc = ussusc;
		/* Conductivity: 0 - S.m-1, not 0 - % w/w */
		mUseConcCond = uscond;	
	}
	
	
	
	/**
	 * Sets data start behavior: update and slide
	 * status is state to set
	 */
	public void setLiveDataStatus(boolean status) {
		mLiveData = status;
	}
	
	/**
	 * Hide all text labels and axis
	 * 
	 * @param yes
	 */
	public void showGraphOnly(boolean yes) {
		mGraphOnly = yes;
		if (yes)
		{
			mGraphOffsetX = 0;
		    mGraphOffsetY = 0;
		}
		else setGraphOffsetX();
			
			invalidate();			
	}
	
	
	/**
	 * Disable or enable user interaction
	 * 
	 * @param interactive If false ignore all touch events
	 */
	public void setUserInteractive(boolean interactive) {
		mInteractive = interactive;
	}
	
	/**
	 * How many layers defined
	 * 
	 * @return
	 */
	public int numLayers() {
		return mLayers.size();
	}
	
	/**
	 * Reference to layer with specified index.
	 * If requesting layer with wrong idx, IndexOutOfBoundsException will be thrown
	 * 
	 * @param idx
	 * @return
	 */
	public GraphView.Layer layer(int idx) {
		return mLayers.get(idx);
	}
	
	
	/**
	 * Adds layer for graph
	 * Layers should be with same size and added in same order
	 * if you wish to compare data (like temperature vs humidity)
	 * 
	 * @param layer Layer to be added
	 */
	public void addLayer(Layer layer) {
		if (layer != null) {
			mLayers.add(layer);
		} 
	}
	
	public void clearLayers() {
		mLayers.clear();
	}
	
	public void swapLayers(){
		Layer layer=mLayers.get(0);
		mLayers.remove(0);
		addLayer(layer);
	}
	
	/** 
	 * Add specified overlay to graph
	 */
	void addCircleOverlay(CircleOverlay c) {
		mCircleOverlays.add(c);
	}
	
	/**
	 * Remove specified overlay from graph
	 */
	void removeCircleOverlay(CircleOverlay c) {
		mCircleOverlays.remove(c);
	}
	
	/**
	 * Registers implementation of user event handler
	 * 
	 * @param listener
	 */
	public void addOnUserEventListener(OnUserEventListener listener) {
		mOnUserEventListeners.add(listener);
	}
	
	protected void onUserEvent(float xpos) {
		for (OnUserEventListener l : mOnUserEventListeners) {
			l.onUserEvent(xpos);
		}
	}
	
	/**
	 * Get length of data with most points
	 * 
	 * @return
	 */
	protected int maxDataSize() {
		int maxData = 0;
		
		for (Layer layer : mLayers) {
			maxData = Math.max(maxData, layer.data().size());
		}
		
		return maxData;
	}
	
	/**
	 * Set max limit for Y axis
	 * @param maxManually if -1, in fact just refit view
	 */
	public void setMaxValueManually(float maxManually) {
		if (maxManually==-1)  
		{
			mScaleX = 1; 
            mScaleY = 1; 
            mCenterItem = 5.2f;    
            mHalfItemWidth = 3;
            mBottomOffset = 0;
            mCapRight=-1;
			mCapLeft=-1;
            mFirstTime=1;
			mZoomMemory=0; 
			mMaxManually=-1;
			mFirstDownX=-1;
			mSecondDownX=-1;
		    mLayerShowFirst=LAYER_LEFT;
		    mPointSecond=0;
		    mZoomMove=0;
		}
	    else      
		mMaxManually = maxManually;
		
		fitContent();
	}
	
	/**
	 * Highest positive value in data
	 * If user defined a custom maximum and the data exceeds it,
	 * that maximum will be returned instead
	 * 
	 * @return
	 */
	protected float maxPositiveDataValue(int type) {
		float maxData = 0;
		
		
		if (type==ALL_LAYERS|| type==ALL_LAYERS_AUTOMATIC)
		 {
			for (Layer layer : mLayers) {
				maxData = Math.max(maxData, layer.maxPositiveValue());
			}
		 }
			
		if (type==LAYER_LEFT|| type==LAYER_RIGHT)
			maxData = Math.max(maxData, mLayers.get(type).maxPositiveValue());
		
		 if (type!=ALL_LAYERS_AUTOMATIC &&  mMaxManually != -1 && maxData > mMaxManually) {
			maxData = mMaxManually;
		}
		 
		return maxData;
	}
	
	/**
	 * Lowest negative value in data
	 * If user defined a custom maximum and the data goes below its negative,
	 * the negative maximum will be returned instead
	 * @return
	 */
	protected float minNegativeDataValue(int type) {
		float minData = 0;

		if (type==ALL_LAYERS || type==ALL_LAYERS_AUTOMATIC)
		 {
			for (Layer layer : mLayers) {
				minData = Math.min(minData, layer.minNegativeValue());
			}
		 }
		else
		   minData = Math.min(minData, mLayers.get(type).minNegativeValue());	
		
		
		m_do_show_negative_values=true;
		
		
		if (minData==0)
	     m_do_show_negative_values=false;
			
		if (type!=ALL_LAYERS_AUTOMATIC && mMaxManually != -1 && minData < -mMaxManually) {
			minData = -mMaxManually;
		}
		
		return minData;
	}
	

	protected float maxDataValueSpanLimit(int from,int to) {
		float maxData = 0;
		float maxPart=0;
		for (Layer layer : mLayers) {
			if (layer.data().size()<to) return 0;
			maxPart=0;
			for (int i=from-1;i<to;i++)
			 {
			  if (maxPart<Math.abs(layer.data().get(i))) maxPart=Math.abs(layer.data().get(i));   
			 }
			maxData = Math.max(Math.abs(maxPart), maxData);
		}
		
		return maxData;
		
	}
	
	
	/**
	 * Value span of data set (twice the largest absolute value)
	 * @return
	 */
	protected float maxDataValueSpan(int type) {
		if (maxDataSize()>10 && mLiveData)
		{
	        return maxDataValueSpanLimit(maxDataSize()-9,maxDataSize())*2;
		}
		return (Math.max(Math.abs(maxPositiveDataValue(type)), Math.abs(minNegativeDataValue(type))) * 2);
	}
	
	/**
	 * Generate example data for multiple layers
	 * 
	 * @param numLayers How many layers to generate
	 * @param numValues How many data values on each layer
	 * @return
	 */
	public static ArrayList<Layer> generateData(int numLayers, int numValues,String[] names) {
		ArrayList<Layer> layers = new ArrayList<Layer>(numLayers);
		
		Random rand = new Random();
		
		int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff};
		int[] real_colors = new int[3];
		int[] multi = new int[3];
		multi[0] = 10;
		multi[1] = 1;
		multi[2] = 1;
		for (int i=0; i<numLayers; i++) {
			real_colors[0] = real_colors[1] = real_colors[2] = colors[i];
			ArrayList<Float> data = new ArrayList<Float>(numValues);
			for (int j=0; j<numValues; j++) {
				float f = (1*((j/10)%2));
				if (f==0) f=1; 
				else f=-1;
				data.add(rand.nextFloat() * 480 * f / multi[i]);
			}
			layers.add(new Layer(names[i], data, real_colors, Layer.Interpolation.LINEAR));
		}
		
		return layers;
	}
	
	/**
	 * Cap value with 0.001, 0.002, ... f increments
	 * 
	 * @param value
	 * @return
	 */
	float valueCap(float value) {
		for (int i=0; i<VALUE_CAP_LUT.length; i++) {
			if (m_do_show_negative_values)
			 {
				if (value < VALUE_CAP_LUT[i]) {
					value = VALUE_CAP_LUT[i];
					return value;
				}
			 }
			else
			 {
				if (value < VALUE_CAP_LUT[i]) {
					value = VALUE_CAP_LUT[i]/2;
					return value;
				}
			 }	
		}
		if (m_do_show_negative_values)
		 {
		    if (VALUE_CAP_LUT.length > 0) value = VALUE_CAP_LUT[VALUE_CAP_LUT.length - 1];
		 }
		else
		 {
			if (VALUE_CAP_LUT.length > 0) value = VALUE_CAP_LUT[VALUE_CAP_LUT.length - 1]/2;
		 }	 
		return value;
	}
	
	float prevValueCap(float value) {
		for (int i=1; i<VALUE_CAP_LUT.length; i++) {
			if (value <= VALUE_CAP_LUT[i]) {
                 return VALUE_CAP_LUT[i-1];
			}
		}
		return VALUE_CAP_LUT[0];
	}
	
	float nextValueCap(float value) {
		for (int i=0; i<VALUE_CAP_LUT.length-1; i++) {
			if (value <= VALUE_CAP_LUT[i]) {
				return VALUE_CAP_LUT[i+1];
			}
		}
		return VALUE_CAP_LUT[VALUE_CAP_LUT.length - 1];
	}	
	
	/**
	 * Side padding for text labels
	 * 
	 * @return
	 */
	int getGraphOffsetX() {
		return (int)(getWidth() * mGraphOffsetX);
	}
	
	void setGraphOffsetX(){
		if (mContext.getResources().getConfiguration().orientation==ORIENTATION_LANDSCAPE)
		{
			mGraphOffsetX=0.08f;
			mGraphOffsetY = 0.07f;
		}
		if (mContext.getResources().getConfiguration().orientation==ORIENTATION_PORTRAIT)
		{
			mGraphOffsetX=0.13f;
			mGraphOffsetY = 0.04f;
		}
	}
	
	/**
	 * Vertical padding for text labels
	 * @return
	 */
	int getGraphOffsetY() {
		return (int)(getHeight() * mGraphOffsetY);
	}
	

	int getGraphWidth() {
	

		return getWidth() - getGraphOffsetX()*2;
	}
	
	int getGraphHeight() {
	
		return getHeight()  - getGraphOffsetY();
	}

	/* Precision of y-axis values depends on their magnitude */
	String formatString(float value)
	{
		if (Math.abs(value)>=10f)
			return String.format("%.0f", value);
		
		if (Math.abs(value)<10f && Math.abs(value)>1f)
			return String.format("%.1f", value);
		
		if (Math.abs(value)<=1f && Math.abs(value)>0.01f)
			return String.format("%.2f", value);
		
		if (Math.abs(value)<=0.01f && Math.abs(value)>0.001f)
			return String.format("%.4f", value);
		
		if (Math.abs(value)<=0.001f && Math.abs(value)>0.0001f)
			return String.format("%.5f", value);
		
		return String.format("%.0f", value);
	}
	
	protected void makeCubicPath() {
		
	}
	
	protected void makeBarPath(Layer layer, PathDrawParams par, Path path, Path strokePath) {
		float posX = par.posX;
		
		RectF rect = new RectF();
		
		/** Should the render be simplified */
		boolean simpleStroke = strokePath != null && Math.floor(par.step) <= STROKE_SIMPLIFY_LIMIT;

		if (par.fromIdx < par.toIdx && simpleStroke) {
			strokePath.moveTo(posX, par.pixHeight);
		}
		
		for (int i=par.fromIdx; i<par.toIdx; i++) {
			rect.left = posX;
			rect.right = posX + par.step;
			rect.bottom = par.pixBaseLine ;
			rect.top = par.pixBaseLine - layer.data().get(i) * par.scaleY;

			if (rect.right > getGraphWidth())
				rect.right = getGraphWidth()-1;
			
			if (rect.left > getGraphWidth())
				rect.left = getGraphWidth()-1;
				
			path.addRect(rect, Path.Direction.CW);
			
			posX += par.step;
			
			if (simpleStroke) {
				strokePath.lineTo(rect.left, rect.top);
				strokePath.lineTo(rect.right, rect.top);
			}
		}

		if (strokePath != null && !simpleStroke) {
			strokePath.set(path);
		}
		
	}
	
	protected void makeLinearPath(Layer layer, PathDrawParams par, Path path, Path strokePath) {
		float contourStartX = par.posX, posX = par.posX, posY, prevY = 0;
		
		if (par.fromIdx < par.toIdx) {
			posY = par.pixBaseLine - layer.data().get(par.fromIdx) * par.scaleY;
			path.moveTo(posX, par.pixBaseLine);
			path.lineTo(posX, posY);
			prevY = posY;
		}
		
		for (int i = par.fromIdx + 1; i < par.toIdx; i++) {
			if (Math.signum(layer.data().get(i-1)) != Math.signum(layer.data().get(i))) {
				posY = par.pixBaseLine - layer.data().get(i) * par.scaleY;
				float stepY = posY - prevY;
				float f = (Math.abs(stepY) > 0) ?  (par.pixBaseLine - prevY) / stepY : 0;
				float splitX = posX + par.step * f;
				
				if (splitX>getGraphWidth())
					splitX=getGraphWidth();
				
				path.lineTo(splitX,par.pixBaseLine);
				path.lineTo(contourStartX, par.pixBaseLine);
				path.close();
			
				contourStartX = splitX;
				
				path.moveTo(contourStartX, par.pixBaseLine);
			} else {
				posY = par.pixBaseLine - layer.data().get(i) * par.scaleY;
			}
			
			posX += par.step;
			
			if (posX > getGraphWidth()) {
				float actualPosX = getGraphWidth();
				float ratio = actualPosX / posX;
				
				if (ratio > 1f)
					ratio = 1f;
				
				float actualPosY = prevY * ratio + (1f - ratio) * posY;
				posX = actualPosX;
				posY = actualPosY;
			}
			
			path.lineTo(posX, posY);
			prevY = posY;
		}
		
		if (!path.isEmpty()) {
			path.lineTo(posX, par.pixBaseLine);
			path.lineTo(contourStartX, par.pixBaseLine);
			path.close();
			
			if (strokePath != null) {
				strokePath.set(path);
			}
		}
	}

	
	/* Number of grid steps on y axis 
	 * Depends on how far the scaled cap moved from its starting value 
	 */
	private float StepZoom (float current,float first)
	{

		float stepZoom;
		
	if (current-first<250)
			stepZoom=10;
		else if (current-first<700)
			stepZoom=20;
		else if (current-first<1300)
			stepZoom=50;
		else if (current-first<4600)
			stepZoom=100;
		else if (current-first<9000)
			stepZoom=200;
		else if (current-first<13500)
			stepZoom=500;
		else if (current-first<25000)
			stepZoom=1000;
		else 
			stepZoom=2000;
		

	return stepZoom;
	}
	
	/**
	 * Draw organic grid
	 * 
	 * @param canvas Canvas to draw onto
	 * @param par Drawing parameters
	 */
	protected void drawGrid(Canvas canvas, PathDrawParams par) {
		float cap = valueCap(maxDataValueSpan(ALL_LAYERS))/2;
		float capScaled = valueCap(maxDataValueSpan(ALL_LAYERS)) / 2 * mScaleY;
		
		float step,stepScaled;
		
		/* Step counter for y axis grid */
		if (mStartZoomYValueLeft==-1) mStartZoomYValueLeft=capScaled;	
		
		step = cap / StepZoom(capScaled,mStartZoomYValueLeft);
		stepScaled = capScaled / StepZoom(capScaled,mStartZoomYValueLeft);
		int step_idx = (int) Math.ceil(-(par.pixBaseLine - capScaled) / stepScaled);
		float yScaled = par.pixBaseLine - capScaled + step_idx * stepScaled;
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setARGB(255, 204, 204, 204);
		paint.setTypeface(Typeface.MONOSPACE);
		Rect textBounds = new Rect();
		
        mRatioLeftRight=1;
        
        if (mCapRight!=-1) mRatioLeftRight=(float)getGraphHeight()/(float)mCapRight;       
		
		while (yScaled < par.pixHeight) {
			if (step_idx % 5 == 0) {
				paint.setStrokeWidth(3);
			}
			
			canvas.drawLine(-3, yScaled, 6, yScaled, paint);
			
 			if (mCapRight==-1) 
		   	 canvas.drawLine(par.pixWidth - 3, yScaled,par.pixWidth + 2, yScaled, paint);
			
			paint.setStrokeWidth(1);
			
			paint.getTextBounds(formatString(cap - step_idx * step), 0, formatString(cap - step_idx * step).length(), textBounds);
			
			canvas.drawText(formatString(cap - step_idx * step), (int)(-textBounds.right * 1.2f), yScaled, paint);
				if (mCapRight==-1)
				 canvas.drawText(formatString(cap - step_idx * step), par.pixWidth + 4, yScaled, paint);
			
			step_idx++;
			yScaled += stepScaled;
		}
		
		
		canvas.drawLine(par.pixWidth, 0f, par.pixWidth,par.pixHeight, paint);
			
		if (mCapRight!=-1) {       
			cap = mCapRight / 2 ;
			
			float scaleY = mScaleY;
			
			if (mCapRight!=-1) scaleY=mRatioLeftRight;
			
			float ratio = ((valueCap(maxDataValueSpan(ALL_LAYERS))/2))/(mCapRight/2);
			if (mZoomMemory>0) scaleY=scaleY+mZoomMemory*ratio;
			
			capScaled = cap * scaleY;
			
			/* Step counter for y axis grid */
			if (mStartZoomYValueRight==-1) mStartZoomYValueRight=capScaled;		
			step = cap / StepZoom(capScaled,mStartZoomYValueRight);
			stepScaled = capScaled / StepZoom(capScaled,mStartZoomYValueRight);
			step_idx = (int) Math.ceil(-(par.pixBaseLine - capScaled) / stepScaled);
			yScaled = par.pixBaseLine - capScaled + step_idx * stepScaled;
		
			
			while (yScaled < par.pixHeight) {
			   if (step_idx % 5 == 0) {
				  paint.setStrokeWidth(3);
			   }
			 
			   canvas.drawLine(par.pixWidth - 3, yScaled,par.pixWidth + 2, yScaled, paint);
			
			   paint.setStrokeWidth(1);
			
			   canvas.drawText(formatString(cap - step_idx * step), par.pixWidth + 4, yScaled, paint);
			
			   step_idx++;
			   yScaled += stepScaled;
		    }	
		}	
		
		
		
		
		float x = par.posX, unit = par.step;
		step_idx = par.fromIdx;
		
		if (par.posX < 0) {
			x += unit;
			step_idx++;
		}

		int[] steps = {1, 5, 10, 20, 50};
		int step_to_draw = 1;
		
		paint.getTextBounds(String.valueOf(par.pixWidth / par.step), 0, 
				String.valueOf(par.pixWidth / par.step).length(), textBounds);
		
		int step_draws = (int) (textBounds.width() / par.step);
		
		for (int i=0; i<steps.length; i++) {
			if (step_draws < steps[i]) {
				step_to_draw = steps[i];
				break;
			}
		}
		
		while (x < par.pixWidth) {
			if (step_idx % step_to_draw == 0) {
				canvas.drawLine(x, 0f, x, par.pixHeight, paint);
				if (step_idx != 0) {
					String lineDesc = String.valueOf(step_idx);
					paint.getTextBounds(lineDesc, 0, lineDesc.length(), textBounds);

					if (Math.round(x) < getGraphWidth())
					{
					   canvas.drawText(lineDesc, 
							(int)(x - textBounds.right / 2), 
							(int)(textBounds.top * 0.5f), 
							paint);
					}
				}
			}
			
			step_idx++;
			x += unit;
		}
	}
	
	/**
	 * Draw standard lines such as zero Y level, avg, etc
	 * 
	 * @param canvas
	 * @param par
	 */
	protected void drawSpecialLines(Canvas canvas, PathDrawParams par) {
		float[] spcVals = { 
				this.maxPositiveDataValue(ALL_LAYERS_AUTOMATIC), 
				this.minNegativeDataValue(ALL_LAYERS_AUTOMATIC),
				0
		};
		
		int[] spcCols = { Color.rgb(255, 0, 0), Color.rgb(0, 0, 255), Color.rgb(238, 238, 0) };
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
		
		for (int i=0; i<spcVals.length; i++) {
			int valScaled = par.pixBaseLine - (int)(spcVals[i] * mScaleY);
			if (valScaled < 0 || valScaled > par.pixHeight) {
				continue;
			}
			
			paint.setColor(spcCols[i]);
			
			if (i==2) {
				canvas.drawLine(0, valScaled, par.pixWidth, valScaled, paint);
			}
		}
	}
	
	/**
	 * Draw captions with measurement units on left and right Y axes
	 * for the first and second layer
	 * 
	 * @param canvas
	 * @param paint
	 */
	protected void drawYCaption(Canvas canvas, Paint paint) {
		ArrayList<String> captions = new ArrayList<String>();
		
		for (Layer layer : mLayers) {
			captions.add(layer.name());
		}
		
		String finalCaption;
		
			if (mUseConcSusc>0)
				finalCaption = mLayers.get(0).name() + " [ % ]";
			else 
				finalCaption = mLayers.get(0).name() + " [10-3SI]";
		    
		    
			Rect captionBounds = new Rect();
			paint.getTextBounds(finalCaption, 0, finalCaption.length(), captionBounds);
			paint.setStrokeWidth(1);
			/* Draw text on Y axis */
			canvas.save();
			canvas.translate(getGraphOffsetX() * 0.5f, (float)getHeight() * 0.5f);
			canvas.rotate(-90);

			float pos;
			pos= -captionBounds.right * 0.5f;			

			Layer layer = mLayers.get(0);
			Rect bounds =new Rect();
			paint.getTextBounds(finalCaption, 0, finalCaption.length(), bounds);
			paint.setColor(layer.colors()[0]);
			paint.setTextSize(16.f);
			canvas.drawText(finalCaption, pos, (captionBounds.top) , paint);

			canvas.restore(); 

		
		
		if (mUseConcCond>0)
			finalCaption = mLayers.get(1).name() + " [ % ]";
		else 
			finalCaption = mLayers.get(1).name() + " [S.m-1]";

		captionBounds = new Rect();
		paint.getTextBounds(finalCaption, 0, finalCaption.length(), captionBounds);
			paint.setStrokeWidth(1);
			/* Draw text on Y axis */
			
			canvas.save();
			canvas.translate(getGraphWidth() + getGraphOffsetX() + getGraphOffsetX() * 0.5f, (float)getHeight() * 0.5f);
			canvas.rotate(90);
			layer = mLayers.get(1);
			pos = -captionBounds.right * 0.5f;
			bounds =new Rect();
			paint.getTextBounds(finalCaption, 0, finalCaption.length(), bounds);
			paint.setColor(layer.colors()[0]);
			paint.setTextSize(16.f);
			canvas.drawText(finalCaption, pos, (captionBounds.top) , paint);

			canvas.restore(); 

	}
	
	
	/**
	 * Draw caption on Y axis based on all layer names separated by /
	 * 
	 * @param canvas
	 * @param paint
	 */
	protected void drawYCaption2(Canvas canvas, Paint paint) {
		ArrayList<String> captions = new ArrayList<String>();
		
		for (Layer layer : mLayers) {
			captions.add(layer.name());
		}
		
		String finalCaption = StringUtils.join(captions, " / ");
		
			
		Rect captionBounds = new Rect();
		paint.getTextBounds(finalCaption, 0, finalCaption.length(), captionBounds);
		paint.setStrokeWidth(1);
		
		/* Draw text on Y axis */
		canvas.translate(getGraphOffsetX() * 0.5f, (float)getHeight() * 0.5f);
		canvas.rotate(-90);
		canvas.drawText(finalCaption, -captionBounds.right * 0.5f, captionBounds.top , paint);
	}

	/**
	 * Draw a circle overlay at its X position on the graph
	 * 
	 * @param canvas
	 * @param par
	 * @param c
	 * @param paint
	 */
	void drawCircularOverlay(Canvas canvas, PathDrawParams par, CircleOverlay c, Paint paint) {
		float x = par.posX + (c.xpos - par.fromIdx) * par.step;
		
		if (x + c.radius + paint.getStrokeWidth() > 0 && 
				x - c.radius - paint.getStrokeWidth() < getGraphWidth()) {
			
			float y = 0;
			
			int idx = (int) c.xpos;
			
			for (Layer l : mLayers) {
				if (l.data().size() > idx) {
					y = par.pixBaseLine;
					break;
				}
			}

			y = Math.min(
					Math.max(y, c.radius + paint.getStrokeWidth()), 
					getGraphHeight() - c.radius - paint.getStrokeWidth());
			
			paint.setColor(c.color);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, c.radius, paint);

			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(x, y, c.radius, paint);
		}
		
	}
	
	/**
	 * Draw collection of circular overlays
	 * 
	 * @param canvas
	 * @param par
	 * @param circles
	 */
	void drawCircularOverlays(Canvas canvas, PathDrawParams par, Collection<CircleOverlay> circles) {
		
		Paint paint = new Paint();
		paint.setStrokeWidth(3);
		
		for (CircleOverlay c : circles) {
			drawCircularOverlay(canvas, par, c, paint);
		}
	}

	/**
	 * Int point on X axis of points on graph that has text overlays
	 */
	public static class TextualOverlay implements Comparable<TextualOverlay> {
		private String text;
		private int xpos;
		private RectF rect;
		
		public TextualOverlay(String text, int xpos) {
			this.text = text;
			this.xpos = xpos;
			this.rect = new RectF();
			
		}
		
		@Override
		public int compareTo(TextualOverlay another) {
			return xpos - another.xpos;
		}
		
		/**
		 * Get text for this label
		 * @return
		 */
		public String text() {
			return text;
		}
		
		/**
		 * X position of label on graph
		 * @return
		 */
		public int xpos() {
			return xpos;
		}
		
		/**
		 * Set bounding rectangle
		 * 
		 * @param rect
		 */
		public void setRect(RectF rect) {
			this.rect = rect;
		}
		
		/**
		 * Bounding rectangle for text label
		 * @return
		 */
		public RectF rect() {
			return rect;
		}
	}
	
	public void addTextOverlay(TextualOverlay to) {
		TextualOverlay prev = getTextOverlay(to.xpos());
		
		if (prev != null) {
			mTextOverlays.remove(prev);
		}
		
		mTextOverlays.add(to);
	}
	
	/**
	 * Get text overlay for given xpos
	 * if no text overlay defined for this position, will return null
	 * 
	 * @param xpos
	 * @return
	 */
	public TextualOverlay getTextOverlay(int xpos) {
		TextualOverlay to;
		for (Iterator<TextualOverlay> iterator = mTextOverlays.iterator(); iterator.hasNext();) {
			to = (TextualOverlay) iterator.next();
			if (to.xpos() == xpos)
				return to;
		}
		
		return null;
	}
	
	/**
	 * Get text overlay point for given coordinates
	 * @param x
	 * @param y
	 * @return
	 */
	public int getTextOverlayPoint(float x, float y) {
		for (TextualOverlay to : mTextOverlays)
		{
			if (to.rect().contains(x, y)) return to.xpos();
		}
		return -1;
	}

	public void removeTextOverlay(int xpos) {
		TextualOverlay prev = getTextOverlay(xpos);
		
		if (prev != null) {
			mTextOverlays.remove(prev);
		}
	}
	
	protected void drawTextualOverlays(Canvas canvas, PathDrawParams par) {
		int rectHeight = (getGraphHeight() - TEXT_OVERLAYS_ROWS_GAP * 9) / TEXT_OVERLAYS_MAX_ROWS;
		int textSize = (int)(rectHeight / 1.2f);
		int overlayRow = 0;
		
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		
		Paint circlePaint = new Paint();
		circlePaint.setStrokeWidth(3);
		
		Rect textBounds = new Rect();
		
		paint.getTextBounds("X", 0, 1, textBounds);
		
		int textFill = textBounds.width();
		
		int textSizeO = Math.min(getGraphHeight(), getGraphWidth()) / 30;
		
		for (TextualOverlay to : mTextOverlays) {
			if (to.text.isEmpty()) {
				CircleOverlay c = new CircleOverlay(to.xpos+0.5f, textSizeO, 0xffff0000);
				this.drawCircularOverlay(canvas, par, c, circlePaint);
			} else {
				paint.getTextBounds(to.text, 0, to.text.length(), textBounds);
				RectF rect = new RectF();
				rect.left = par.posX + (to.xpos - par.fromIdx) * par.step;
				rect.top = overlayRow * rectHeight + overlayRow * TEXT_OVERLAYS_ROWS_GAP;
				rect.right = rect.left + textBounds.right + textFill;
				rect.bottom = rect.top + rectHeight;
	
				if (rect.left < getGraphWidth() && 
						rect.right > 0 &&
						rect.top < getGraphHeight() && 
						rect.bottom > 0) {
					overlayRow++;
					overlayRow %= TEXT_OVERLAYS_MAX_ROWS;
					paint.setARGB(200, 255, 250, 205);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRoundRect(rect, rect.height()/10, rect.height()/10, paint);
					to.setRect(rect);
					paint.setARGB(255, 100, 0, 0);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawText(
							to.text, 
							rect.centerX() - textBounds.right/2f, 
							rect.centerY() + textSize/2f - paint.getFontMetrics().bottom, 
							paint);
					
					
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (!mGraphOnly)
			setGraphOffsetX();
		
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setARGB(0xff, 0xff, 0xff, 0xff);
		
		Paint fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		
		/** Drawing params */
		PathDrawParams par = new PathDrawParams();
		
		/** View for data */
		float halfItemWidth = mHalfItemWidth * mScaleX;
		float from = mCenterItem - halfItemWidth, to = mCenterItem + halfItemWidth;
		
		/** Extend the view at most one item to right to show line that goes outside scope */
		int toIdx = (int)Math.floor(to) + 2;
		
		/** Shift the view right if it starts before the first item */
		if (from < 0) {
			to -= from;
			from = 0;
			toIdx = (int)Math.floor(to) + 2;
		}
		
		/** Shift the view left if it ends beyond the last item */
		if (maxDataSize() + 2 < toIdx) {
			from -= (float)(toIdx - (maxDataSize() + 2));
			toIdx = maxDataSize() + 2;
		}
		
		float maxValueSpan = valueCap(maxDataValueSpan(ALL_LAYERS));
		
		if (mZoomMove!=0)
		 {
			if (mMoveVertically)
			{
        	 float maxValue = valueCap(maxDataValueSpan(ALL_LAYERS));
 		   
 		     maxValue *= mScaleY;
          
      		 if (maxValue != 0) {
    			mBottomOffset = Math.max(Math.min(mBottomOffset - mZoomMove / maxValue, 1 - getGraphHeight() / maxValue), 0);
    		 }
             mZoomMove = 0; // applied once, not on every redraw
          
              }
		 }
		
		
		par.pixHeight = getGraphHeight();
		par.pixWidth = getGraphWidth();
		par.pixYOffset = (int)(mScaleY * maxValueSpan * mBottomOffset);
		if (m_do_show_negative_values)
		 par.pixBaseLine = par.pixHeight - (int)(mScaleY * maxValueSpan * 0.5f) + par.pixYOffset;
		else
		 {
           par.pixBaseLine = par.pixHeight - (int)(mScaleY * maxValueSpan * 0.0001f) + par.pixYOffset;
           if (par.pixBaseLine<par.pixHeight) par.pixBaseLine=par.pixHeight;
         }
		par.step = (float)par.pixWidth / (2*halfItemWidth);
		par.fromIdx = Math.max((int)Math.floor(from), 0);
		par.posX = from > 0 ? (-from + (float)Math.floor(from)) * par.step : -from * par.step;
		par.scaleY = mScaleY;

		/* Line width adjust to item width */
		strokePaint.setStrokeWidth(
				Math.max(
						Math.min(
								Math.round((Math.floor(par.step) * MAX_STROKE_WIDTH / 8)), 
								MAX_STROKE_WIDTH), 
						1));
		
		canvas.translate(getGraphOffsetX(), getGraphOffsetY());
		drawGrid(canvas, par);
		
		canvas.clipRect(0, 0, getWidth(), getHeight());
		
		ArrayList<Path> strokePaths = new ArrayList<Path>();
		ArrayList<Path> fillPaths = new ArrayList<Path>();
		
		for (int i = 0; i < mLayers.size(); i++) {
			
			Layer layer = mLayers.get(i);
			Path fillPath = new Path();
			Path strokePath = new Path();
			
			fillPath.incReserve(layer.data().size());
			strokePath.incReserve(layer.data().size());
			
			par.toIdx = Math.min(toIdx, layer.data().size());
		
			
			if (i==1)
			 {
			if (mCapLeft!=-1) par.scaleY = mRatioLeftRight;
			if (mCapRight!=-1) par.scaleY = mRatioLeftRight;
			
			float ratio;
			
			if (mCapRight==-1) ratio=0;
			else ratio = ((valueCap(maxDataValueSpan(ALL_LAYERS))/2))/(mCapRight/2);
			
			par.scaleY=par.scaleY+mZoomMemory*ratio;
			  }
			
			switch (layer.interpolation()) {
			case LINEAR:
				makeLinearPath(layer, par, fillPath, strokePath);
				break;
			
			case CONSTANT:
				makeBarPath(layer, par, fillPath, strokePath);
				
				break;
				
			default:
				break;
			}
			
			strokePaths.add(strokePath);
			fillPaths.add(fillPath);
		}
		
		for (int i=0; i<mLayers.size(); i++) {
	    	int currentLayerIndex = i;
			
	    	if (mLayerShowFirst==LAYER_LEFT)
			{				    		
			    if (i==0) currentLayerIndex=1;
			    if (i==1) currentLayerIndex=0;
			}
			
			Layer layer = mLayers.get(currentLayerIndex);
		
			if (layer.colors().length > 0) {
				float bottom = par.pixBaseLine - layer.minNegativeValue() * par.scaleY;
				float top = par.pixBaseLine - layer.maxPositiveValue() * par.scaleY;
				fillPaint.setAlpha(255);
				fillPaint.setShader(new LinearGradient(
					0, bottom, 
					0, top, 
					layer.colors(), 
					null, 
					Shader.TileMode.CLAMP));
				canvas.drawPath(fillPaths.get(currentLayerIndex), fillPaint);
			}
		}		
		
		for (Path p : strokePaths) {
			canvas.drawPath(p, strokePaint);
		}
		
		drawSpecialLines(canvas, par);
		
		drawCircularOverlays(canvas, par, mCircleOverlays);
		drawTextualOverlays(canvas, par);
		
		canvas.translate(-getGraphOffsetX(), -getGraphOffsetY());
		canvas.clipRegion(new Region(0, 0, getWidth(), getHeight()), Region.Op.REPLACE);
		drawYCaption(canvas, strokePaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingFit) {
			fitContent();
		}
	}
	
	/**
	 * Records the touch-down positions of the first and second pointer
	 * and forwards events to the gesture detectors
	 * 
	 * @see GestureListener
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		if (mInteractive) {

		   Log.d("PRESS","TOUCHEVENT "+event.getAction()+" "+event.getActionMasked());
		   switch (event.getAction())
		   {
			case MotionEvent.ACTION_DOWN:
		        mFirstDownX=event.getX();
			    break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				mSecondDownX=event.getX();
				break;
			}
			mGestureDetector.onTouchEvent(event);
			mScaleGestureDetector.onTouchEvent(event);
		}
		
		return mInteractive;
	}
	
	/* Function To know how much user moved when he zoom by y */	
	public void countMove(float lastScaleY)
	{
		float maxValue = valueCap(maxDataValueSpan(ALL_LAYERS));
	               		
		float lastMax=(getGraphHeight() - (int)(mScaleY * maxValue * 0.5f)+ (int)(mScaleY * maxValue * mBottomOffset));
		float curMax=(getGraphHeight() - (int)(maxValue * lastScaleY * 0.5f)+ (int)(maxValue * lastScaleY * mBottomOffset));
		mZoomMove=lastMax-curMax;
		mZoomMemory=mZoomMemory+(mScaleY-lastScaleY);
		
		if (mZoomMemory<0.0001f) mMoveVertically=false;
	}
	
	/**
	 * Hook for editing notes at the given point; does nothing here
	 */
	public void checkEditNotes(float m_x,float m_y)
	{
	  
	}
	
	/**
	 * Interface for event listener to implement
	 */
	public interface OnUserEventListener {
		/**
		 * Called whenever user select data point on graph by long press or tapping point
		 * 
		 * @param xpos X axis value for selected point
		 */
		void onUserEvent(float xpos);
	}
	
	public static class Layer implements Parcelable {
		/* Alpha for auto-calculating fill area */
		public static final int ALPHA_AUTO = -1;
		
		/* Interpolation methods */
		public enum Interpolation {
			CONSTANT, LINEAR
		}
		
		/* Id to distinguish relationships in graphs  */
		private int mId = -1;
		
		private Interpolation mInterp;
		/* List of color values for gradient  */
		private int[] mColors;
		/* List of data values  */
		private ArrayList<Float> mData;
		/* Highest positive value in set  */
		private float mMaxPositiveValue;
		/* Lowest negative value in set  */
		private float mMinNegativeValue;
		/* Name of values on layer */
		private String mName;
		/* Alpha level for fill area */
		private int mAlpha;
		
		public Layer(String name, ArrayList<Float> data, int[] colors, int alpha, Interpolation interp) {
			if (!setData(data)) {
				setData(new ArrayList<Float>());
			}
			mColors = Arrays.copyOf(colors, colors.length);
			mName = name;
			mInterp = interp;
			setAlpha(alpha);
		}
		
		public Layer(String name, ArrayList<Float> data, int[] colors, Interpolation interp) {
			this(name, data, colors, ALPHA_AUTO, interp);
		}
		
		public Interpolation interpolation() {
			return mInterp;
		}
		
		public void setInterpolation(Interpolation interp) {
			mInterp = interp;
		}
		
		public int[] colors() {
			return mColors;
		}
		
		public float maxPositiveValue() {
			return mMaxPositiveValue;
		}
		
		public float minNegativeValue() {
			return mMinNegativeValue;
		}
		
		public ArrayList<Float> data() {
			return mData;
		}
		
		public String name() {
			return mName;
		}

		public int alpha() {
			return mAlpha;
		}
		
		public void setAlpha(int alpha) {
			mAlpha = MathUtils.clamp(alpha, ALPHA_AUTO, 255);
		}
		
		/**
		 * Set layer id for distinguishing between different layers
		 * in multi-layer plots
		 * @param id
		 */
		public void setId(int id) {
			mId = id;
		}
		
		/**
		 * Identifier for layer in certain plot
		 * @return
		 */
		public int id() {
			return mId;
		}
		/**
		 * Get Y value at certain point
		 * @param xpos
		 * @return
		 */
		public float getExactValue(float xpos) {
			float to, from, resPos = 0;
			if (xpos < 0 || Math.ceil(xpos) >= mData.size())
				return resPos;
			
			switch (mInterp) {
			case CONSTANT:
				resPos = mData.get((int)xpos);
				break;
			case LINEAR:
				to = mData.get((int)Math.ceil(xpos));
				from = mData.get((int)xpos);
				resPos = from + (to - from) * (xpos - (float)Math.floor(xpos));
				break;
			}
			return resPos;	
		}
		
		/**
		 * Ensure to set this method to locate maximum and minimum values
		 * 
		 * @param data
		 * @return
		 */
		public boolean setData(ArrayList<Float> data) {
			if (data != null) {
				mData = data;
				mMaxPositiveValue = 0;
				mMinNegativeValue = 0;
				
				for (Float value : mData) {
					if (value > mMaxPositiveValue) {
						mMaxPositiveValue = value;
					} else if (value < mMinNegativeValue) {
						mMinNegativeValue = value;
					}
				}
			}
			
			return data != null;
		}

		/**
		 * Add new value to layer and update max/min values
		 * @param value
		 */
		public void add(float value) {
			mData.add(value);
			mMaxPositiveValue = Math.max(mMaxPositiveValue, value);
			mMinNegativeValue = Math.min(mMinNegativeValue, value);
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Parcelable#describeContents()
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			float[] array = new float[mData.size()];
			
			for (int i=0; i<mData.size(); i++)
				array[i] = mData.get(i);
			
			dest.writeFloatArray(array);
			dest.writeFloat(mMaxPositiveValue);
			dest.writeFloat(mMinNegativeValue);
			dest.writeInt(mInterp.ordinal());
			dest.writeIntArray(mColors);
			dest.writeString(mName);
			dest.writeInt(mAlpha);
			dest.writeInt(mId);
		}
		
		private Layer(Parcel in) {
			float[] array = in.createFloatArray();
			
			mData = new ArrayList<Float>(array.length);
			
			for (int i=0; i<array.length; i++)
				mData.add(array[i]);
			
			mMaxPositiveValue = in.readFloat();
			mMinNegativeValue = in.readFloat();
			mInterp = Interpolation.values()[in.readInt()];
			mColors = in.createIntArray();
			mName = in.readString();
			mAlpha = in.readInt();
			mId = in.readInt();
		}
		
		public static final Parcelable.Creator<GraphView.Layer> CREATOR =
				new Parcelable.Creator<GraphView.Layer>() {

					@Override
					public GraphView.Layer createFromParcel(Parcel in) {
						return new GraphView.Layer(in);
					}

					@Override
					public GraphView.Layer[] newArray(int size) {
						return new GraphView.Layer[size];
					}
			
		};
	}
	
	class XBasedOverlay {
		float xpos;

		XBasedOverlay(float xpos) {
			this.xpos = xpos;
		}
	}

}
