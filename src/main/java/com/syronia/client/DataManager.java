/*
 * Keeps a bounded, scrollable window of list rows and pages more rows in from either end as the
 * user scrolls. Scroll callbacks call down() or up(), which set offset, count and direction on the
 * DataInteraction and hand it to the DataListener to run. newResult() takes one result, merges its
 * rows at the top or bottom, trims the opposite end to bufferSize and updates the header and
 * footer progress views and arrows. The window state in mData, the pending direction in
 * mIsRequestingTop and the registered listener and list are shared by all these steps.
 */
package com.syronia.client;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DataManager<T> implements AbsListView.OnScrollListener {
	
	/**
	 * Shown in the footer when a result leaves the list empty; the constructor falls back to
	 * R.string.no_data when given null.
	 */
	private String mNoDataString;
	public static String TAG = "DataManager";
	/**
	 * This is read once at class load, so SyroniaManager must already hold a context by then.
	 */
	private static final String STR_LOADING = SyroniaManager.getInstance().getContext().getString(R.string.loading);
	/**
	 * Rows asked for per request.
	 */
	private final int stepSize;
	/**
	 * Most rows held at once; newResult trims down to this count.
	 */
	private final int bufferSize;
	/**
	 * Which end the latest request targets; newResult uses it as the default direction, and
	 * initProgressAnimation and onTaskIsCancelled use it to pick header or footer.
	 */
	private boolean mIsRequestingTop;
	private DataInteraction interaction;
	private DataListView mListView;
	private DataListener<T> mDataListener;
	private View mHeaderView;
	private View mFooterView;
	private final ManagableData<T> mData;
	/**
	 * Last state passed to onScrollStateChanged; while it is not idle, reaching either end
	 * triggers a load.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;
	private int mPreviousFirstVisibleItem = 0;
	private long mPreviousScrollEventTime = 0;
	/**
	 * Rows per second, reset to 0 when scrolling stops.
	 */
	private double mScrollSpeed = 0;

	/**
	 * Pairs the ListView with its adapter; initHeaders casts listener to ListAdapter, so the
	 * object must implement both.
	 */
	public static class DataListView {
		public final ListView listView;
		public final NewDataListener listener;

		public DataListView(ListView lv, NewDataListener ndl) {
			this.listView = lv;
			this.listener = ndl;
		}
	}

	public interface DataInteraction extends ISyroniaInteraction {
		/**
		 * Set by up() and down() just before the interaction runs: the start row, the number of
		 * rows, and whether the rows go below (true) or above the current window.
		 */
		void setDataInfo(int offset, int count, boolean bottom);

		DataInteraction setSorting(int sorting);

	}

	public interface NewDataListener {
		void onNewData();
	}

	/**
	 * Window state; newResult also fills a fresh instance through DataResult.getData to carry one
	 * payload and its flags.
	 */
	public static class ManagableData<T> {
		public List<T> data;
		public boolean isBottom; // последние загруженные данные (полученные в объекте result) с какой границы добавлены - true - снизу, false сверху
		public boolean isEndReached; // режим пока тупой : так написано в результе и пока больше запросов не панчуем
		public int offset; //чистый оффсет, инкрементится каждый раз (до не бесконечности)
		public int topOffset; //сколько данных грузим с верха (после предуложения юзера грузить еще)
	}

	public interface DataResult<T> extends ISyroniaInteractionResult {
		void getData(final ManagableData<T> data);
	}

	public interface DataListener<T> {
		void onNewData(List<T> data);
		void setAdapter(ListAdapter adapter);
		boolean isDataInteractionInProcess();
		void execute(ISyroniaInteraction interaction);
		DataListView getListView();
	}
	
	public interface DataLoadingUiListener <T> extends DataListener<T>{
		void onRequestingTop(boolean isRequesting);
		void onRequestingBottom(boolean isRequesting);
	}

	/**
	 * Starts the window with initData, counting its rows as already loaded from row 0, then
	 * attaches the header, footer and scroll listener to the listener's list. The listener must
	 * also be a Context, because initHeaders inflates the views with it.
	 */
	public DataManager(final int step, final int buffer, DataInteraction interaction, DataListener<T> listener, List<T> initData, String noDataString) {
		if(noDataString == null){
			mNoDataString = SyroniaManager.getInstance().getContext().getString(R.string.no_data);
		}
		stepSize = step;
		bufferSize = buffer;
		this.interaction = interaction;
		mDataListener = listener;
		mData = new ManagableData<T>();
		mData.data = initData;
		mData.offset = initData == null ? 0 : initData.size();
		mListView = listener.getListView();
		initHeaders();
		mListView.listView.setOnScrollListener(this);
		if(noDataString != null)
			mNoDataString = noDataString;
	}

	/**
	 * Call this on doesnt-move-up
	 */
	public void up() {
		// topOffset is the index of the first held row in the full list; zero means no rows lie
		// above.
		if (mData.topOffset == 0)
			return;
		int amount;
		if (mData.topOffset <= stepSize)
			amount = mData.topOffset;
		else amount = stepSize;
		// Requests the stepSize rows just above the window, or all of them when fewer remain:
		// topOffset 30 with step 20 asks for 20 rows from 10; topOffset 15 asks for 15 rows from
		// 0.
		int offset = mData.topOffset <= stepSize ? 0 : mData.topOffset - stepSize;
		mIsRequestingTop = true;
		interaction.setDataInfo(offset, amount, false);
		execute(false);
	}

	/**
	 * Call this on doesnt-move-down
	 */
	public void down() {
		// Nothing is requested once a result has reported the end; offset is the row after the
		// last one loaded at the bottom.
		if (mData.isEndReached)
			return;
		interaction.setDataInfo(mData.offset, stepSize, true);
		mIsRequestingTop = false;
		execute(true);

	}
	
	/**
	 * Shows the loading text on the end being filled before handing the configured interaction to
	 * the listener to run.
	 */
	private void execute(boolean isBottom){
		if (isBottom){
			showFooter(DataManager.STR_LOADING);
		}else{
			showHeader(DataManager.STR_LOADING);
		}
		mDataListener.execute(interaction);
	}

	/**
	 * Replaces the loading text with message on the footer or header; because the text differs
	 * from the loading text, the spinner is hidden.
	 */
	public void onLoadingError(boolean isBottomProgressbar, String message) {
		if (isBottomProgressbar) {
			showFooter(message);
		} else {
			showHeader(message);
		}
	}
	
	
	
	private void displayUpArrow(boolean enable){
		mHeaderView.findViewById(R.id.progressArrow).setVisibility(enable ? View.VISIBLE : View.GONE);
	}
	
	private void displayDownArrow(boolean enable){
		mFooterView.findViewById(R.id.progressArrow).setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Merges one page. If held plus new rows exceed bufferSize, the excess is dropped from the end
	 * opposite the load. With buffer 50, 40 rows held and 20 loaded at the bottom, 10 rows go from
	 * the top, topOffset grows by 10, and the list ends at 50 rows with offset raised by 20.
	 */
	public void newResult(DataResult<T> result) {
		
		ManagableData<T> newData = new ManagableData<T>();
		// With no result the (empty) payload belongs to the end that was last requested.
		newData.isBottom = !mIsRequestingTop;
		if(result != null)
			result.getData(newData);
		int dataSize = mData.data == null ? 0 : mData.data.size();
		int appendingDataSize = newData.data == null ? 0 : newData.data.size();

		mData.isBottom = newData.isBottom;
		// The end flag is taken from each result, so a later result can clear it again.
		mData.isEndReached = newData.isEndReached;

		//buffer size - достигнутый размер листа 				
			if (dataSize + appendingDataSize > bufferSize) {
			int removeBounds = dataSize + appendingDataSize - bufferSize;
			
			if (newData.isBottom) {
				mData.topOffset += removeBounds;
			} else { // если загружено сверху
				mData.topOffset -= removeBounds;
				if (mData.topOffset < 0){
					mData.topOffset = 0;
				}
				mData.offset -= removeBounds;	
			}
			if (mData.data != null)
				for (int i = 0; i < removeBounds; i++) {
					if (newData.isBottom)
						mData.data.remove(0);
					else
						mData.data.remove(mData.data.size() - 1);
				}
		}

		List<T> payload = null;
		// A null result or payload counts as an empty page; the loading view is still cleared and
		// listeners are still notified.
		if (newData.data == null) {
			payload = new ArrayList<T>();
		} else {
			payload = newData.data;
		}

		if (mData.isBottom) {
			mData.offset += appendingDataSize;
			hideAdditionalView(mFooterView);
			if (mData.data != null)
				mData.data.addAll(payload);
			else
				mData.data = new ArrayList<T>(payload);
		} else {
			hideAdditionalView(mHeaderView);

			if (mData.data != null)
				mData.data.addAll(0, payload);
			else
				mData.data = new ArrayList<T>(payload);
		}
		// After a top load that trimmed the window, the selection moves to the first row below the
		// header.
		if(dataSize + appendingDataSize > bufferSize && !newData.isEndReached && mListView != null && !newData.isBottom)
			mListView.listView.setSelectionAfterHeaderView();
		// An empty window shows the no-data text in the footer.
		if( mData.data  != null &&  mData.data.size() == 0) {
			showFooter( mNoDataString );
		}
		if (mDataListener != null)
			mDataListener.onNewData(mData.data);
		notifyListView();
		manageArrows();
	}
	
	/**
	 * The up arrow shows while rows lie above the window; the down arrow shows until the end has
	 * been reached.
	 */
	private void manageArrows(){
		displayUpArrow(mData.topOffset != 0);
		displayDownArrow(!mData.isEndReached);
	}

	private void notifyListView() {
		if (mListView != null)
			mListView.listener.onNewData();
	}
	
	/**
	 * Detaches the listener and list so later results and scroll events touch no views; register()
	 * attaches new ones.
	 */
	public void unregister(){
		mDataListener = null;
		mListView = null;
	}
	
	/**
	 * Swaps the query and resets the window to an empty list at row 0 without requesting data, so
	 * the next down() starts from the beginning.
	 */
	public void setDataInteraction(DataInteraction i){
		interaction = i;
		mData.data = new ArrayList<T>();
		mData.offset = 0;
		mData.isBottom = true;
		mData.isEndReached = false;
		mData.topOffset = 0;
		manageArrows();
		if (mDataListener != null)
			mDataListener.onNewData(mData.data);
		if (mListView != null) {
			mListView.listener.onNewData();
			mListView.listView.invalidateViews();
		}
	}
	
	/**
	 * Ignored while a listener is still registered, so unregister() must be called first. It
	 * rebuilds the header, footer and scroll hook on the new list and hands over the current rows.
	 */
	public void register(DataListener<T> dataListener){
		if (mDataListener == null){
			mDataListener = dataListener;
			mListView = dataListener.getListView();
			initHeaders();
			mListView.listView.setOnScrollListener(this);
			dataListener.onNewData(mData.data);
			notifyListView();
		}
	}
	
	private void initProgressAnimation(){
		if (mIsRequestingTop){
			hideAdditionalView(mHeaderView);
			showHeader(DataManager.STR_LOADING);
		}else{
			hideAdditionalView(mFooterView);
			showFooter(DataManager.STR_LOADING);
		}
	}

	/**
	 * A list without an adapter gets the header and footer (inflated once, with the listener as
	 * Context) added before the adapter is set, since older ListView versions reject header views
	 * added after setAdapter. A list that already has an adapter only gets its indicators and
	 * arrows refreshed.
	 */
	private void initHeaders() {
		if (mListView != null && mListView.listView.getAdapter() == null) {
			if (mHeaderView == null || mFooterView == null) {
				Context ctx = (Context) mDataListener;
				mHeaderView = View.inflate(ctx, R.layout.unc_progressbar, null);
				((ImageView)mHeaderView.findViewById(R.id.progressArrow)).setImageResource(R.drawable.img_b_arrow_up);
				mFooterView = View.inflate(ctx, R.layout.unc_progressbar, null);
				hideAdditionalView(mFooterView);
				hideAdditionalView(mHeaderView);
				initProgressAnimation();
				manageArrows();
			} else if(mDataListener.isDataInteractionInProcess()){
				initProgressAnimation();
			}
			mListView.listView.addHeaderView(mHeaderView);
			mListView.listView.addFooterView(mFooterView);
			checkAdditionalViewsState();
			mDataListener.setAdapter((ListAdapter) mListView.listener);

		} else {
			if(mListView != null)
				mListView.listView.setEmptyView(null);
			if(mDataListener.isDataInteractionInProcess()){
				initProgressAnimation();	
			}else{
				checkAdditionalViewsState();
			}
			manageArrows();
		}
	}
	
	
	private void checkAdditionalViewsState(){
		checkView((TextView) mHeaderView.findViewById(R.id.waitText));
		checkView((TextView) mFooterView.findViewById(R.id.waitText));
	}
	
	/**
	 * Any text other than the loading text, such as an error or no-data message, is made visible
	 * again.
	 */
	private void checkView(TextView view){
		if(!view.getText().toString().equals(STR_LOADING)){
			mListView.listView.setEmptyView(null);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	private void showFooter(String txt) {
		if(mListView != null)
			mListView.listView.setEmptyView(null);
		DataManager.manageAdditionalView(txt, mFooterView);
	}
	
	/**
	 * The spinner shows only with the loading text; any other text is shown alone.
	 */
	private static void manageAdditionalView(String txt, View additionalView){
		if (txt.equals(DataManager.STR_LOADING)) {
			additionalView.findViewById(R.id.waitText).setVisibility(View.VISIBLE);
			additionalView.findViewById(R.id.progressBarSmall).setVisibility(View.VISIBLE);
		} else {
			additionalView.findViewById(R.id.progressBarSmall).setVisibility(View.GONE);
		}
		TextView tv = (TextView) additionalView.findViewById(R.id.waitText);
		tv.setText(txt);
		tv.setVisibility(View.VISIBLE);
	}

	private void showHeader(String txt) {
		manageAdditionalView(txt, mHeaderView);
	}

	private void hideAdditionalView(View additionalView) {
		
		additionalView.findViewById(R.id.waitText).setVisibility(View.GONE);
		additionalView.findViewById(R.id.progressBarSmall).setVisibility(View.GONE);
	}

	public double getSpeed() {
		return mScrollSpeed;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
	        int totalItemCount) {

		// Ignores events from other lists and events arriving after unregister().
		if(mListView == null || view != mListView.listView)
			return;

		if (mPreviousFirstVisibleItem != firstVisibleItem) {
			long currTime = System.currentTimeMillis();
			// Speed is 1000 divided by the milliseconds since the first visible row last changed:
			// 250 ms gives 4.0 rows per second.
			mScrollSpeed = (1.0 / (currTime - mPreviousScrollEventTime) * 1000L);
			mPreviousFirstVisibleItem = firstVisibleItem;
			mPreviousScrollEventTime = currTime;
		}

		// totalItemCount includes the header and footer, so equality means the footer is on
		// screen.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen == totalItemCount) && (mScrollState != SCROLL_STATE_IDLE)) {
			onBottomIsReached();
		} else if (firstVisibleItem == 0 && mScrollState != SCROLL_STATE_IDLE) {
			onTopIsReached();
		} else if (lastInScreen == totalItemCount && (mScrollState == SCROLL_STATE_IDLE) && !mData.isEndReached && visibleItemCount == totalItemCount ) {
			onBottomIsReached();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mScrollState == SCROLL_STATE_IDLE)
			mScrollSpeed = 0;

	}

	private void onBottomIsReached() {
		// No new request is started while one is running.
		if (!mDataListener.isDataInteractionInProcess()) {
			down();
		}
	}

	private void onTopIsReached() {
		if (!mDataListener.isDataInteractionInProcess()){
			// Skips the top request when exactly two child views are laid out, as when only the
			// header and footer are shown.
			if (mListView.listView.getChildCount() != 2) {
				up();
			}
		}
	}

	public DataInteraction getInteraction() {
		return interaction;
	}

	/**
	 * Clears the indicator on the end that the cancelled request was filling.
	 */
	public void onTaskIsCancelled() {
		if (mIsRequestingTop)
			hideAdditionalView(mHeaderView);
		else
			hideAdditionalView(mFooterView);
	}

	
	/**
	 * Returns the live window list, not a copy.
	 */
	public List<T> getData() {
		return mData == null ? null : mData.data;
	}
}
