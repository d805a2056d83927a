/*
 * Shows the user's bill collection records as a paged list, optionally limited to one month picked
 * from a dialog. A pull to refresh, or a month choice that puts the layout into its refreshing
 * state, resets to page 1; scrolling to the footer at the end asks for the next page. Each page is
 * fetched and parsed off the UI thread, then merged into mBillList on the UI thread, where month
 * headers are recomputed over the whole list. The inner adapter reads mBillList directly, and
 * mIsLoading keeps page requests from overlapping.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.BillCollection;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.dialog.MonthYearPickerDialog;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.CalendarUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

public class BillOrderRecordActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener {

	private TextView mTitleTV;
	private ImageView mBackIV;
	private ImageView mMenuIV;
	private LinearLayout mEmptyLL;

	private RecyclerView mRecyclerView;
	private SwipeToLoadLayout mSwipeLayout;
	private BillAdapter mAdapter;
	private LinearLayoutManager mLinearLayoutManager;
	/**
	 * Written by onScrolled and read when scrolling stops, to tell whether the last row, the
	 * footer when there is one, is on screen.
	 */
	private volatile int mLastVisibleItem;

	private static final int PAGE_SIZE = 10;
	/**
	 * One-based page number sent with each request; set to 1 on refresh, raised by one per
	 * load-more and lowered again when that load fails.
	 */
	private int mCurrentPage;
	/**
	 * A page request is in flight: no next page is asked for until it is back.
	 */
	private boolean mIsLoading;
	/**
	 * All pages loaded so far, in server order; the adapter binds rows straight from this list.
	 */
	private List<BillCollection> mBillList;
	/**
	 * Start and end of the picked month; the range is sent only when both are non-empty, so before
	 * any pick the query has no time filter.
	 */
	private String mStartTime;
	private String mEndTime;

	@Override
	protected
	@LayoutRes
	int getLayoutResourceId() {
		return R.layout.activity_bill_order_record;
	}

	@Override
	protected void initDataIgnoreUi() {
		mBillList = new ArrayList<>();
	}

	@Override
	protected void viewAffairs() {
		this.mTitleTV = fvb(R.id.toolbar_title);
		this.mBackIV = fvb(R.id.toolbar_back);
		this.mMenuIV = fvb(R.id.toolbar_menu);
		this.mEmptyLL = fvb(R.id.ll_empty_record);

		this.mRecyclerView = fvb(R.id.swipe_target);
		this.mSwipeLayout = fvb(R.id.swipe_layout);
	}

	@Override
	protected void parseNonNullBundle(Bundle bundle) {
	}

	@Override
	protected void assembleViewClickAffairs() {
		this.mBackIV.setOnClickListener(this);
		this.mMenuIV.setOnClickListener(this);
	}

	@Override
	protected void initDataAfterUiAffairs() {
		this.mTitleTV.setText(R.string.bill_order_title);
		this.mMenuIV.setImageResource(R.mipmap.bill_date_selector);

		this.mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
		this.mRecyclerView.setHasFixedSize(true);
		this.mRecyclerView.setAdapter(mAdapter = new BillAdapter(getApplicationContext()));

		this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// With 11 rows (10 records plus footer), the last visible position must be 10 for
				// 11 == 10 + 1 to hold.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && mAdapter.getItemCount() == mLastVisibleItem + 1) {
					if (mAdapter.canLoadMore() && !mIsLoading) {
						mCurrentPage++;
						requestBillCollectionList();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
			}
		});

		this.mSwipeLayout.setOnRefreshListener(this);
		this.mSwipeLayout.setRefreshing(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toolbar_back:
				finish();
				break;
			case R.id.toolbar_menu:
				MonthYearPickerDialog dialog = new MonthYearPickerDialog();
				dialog.setListener((view, year, month, dayOfMonth) -> {
					// The month is used as the picker gives it, without padding. Year Y and month
					// 3 give "Y-3-1 00:00:00" to "Y-3-31 23:59:59", so the last day is included.
					mStartTime = year + "-" + month + "-" + "1 00:00:00";
					mEndTime = year + "-" + month + "-" + CalendarUtil.getMaxDayOfSpecialMonthYear(year, month) + " 23:59:59";
					// No request is made here; the new range is picked up by the next request
					// built in requestBillCollectionList.
					mSwipeLayout.setRefreshing(true);
				});
				dialog.show(getFragmentManager(), "MonthYearPickerDialog");
				break;
			default:
				break;
		}
	}

	@Override
	public void onRefresh() {
		if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
			// A refresh always starts again from the first page, so the list is replaced rather
			// than extended.
			mCurrentPage = 1;
			requestBillCollectionList();
		} else {
			Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
			// Offline, the indicator is stopped at once, since no request will come back to stop
			// it.
			mSwipeLayout.setRefreshing(false);
		}
	}

	private void requestBillCollectionList() {
		mIsLoading = true;
		mCoreContext.executeAsyncTask(() ->

			mCoreContext.executeAsyncTask(() -> {
				try {
					ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
					builder.addAttribute("page", mCurrentPage);
					builder.addAttribute("pageSize", PAGE_SIZE);
					builder.addAttribute("state", "1");
					// Both bounds must be set; a half-filled range sends neither.
					if (!TextUtils.isEmpty(mStartTime) && !TextUtils.isEmpty(mEndTime)) {
						builder.addAttribute("startTime", mStartTime);
						builder.addAttribute("endTime", mEndTime);
					}
					HttpResponse httpResponse = JacksonUtil.readValue(mHttpService.post("https://api.property.example/property/billCollection/queryList.do", builder.toString()), HttpResponse.class);
					// Each element of data is converted to BillCollection one by one, because the
					// generic response holds it as untyped maps.
					if (httpResponse.isSuccess()) {
						List data = (List) httpResponse.getData();
						List<BillCollection> pageList = new ArrayList<>();
						for (int i = 0; i < data.size(); i++) {
							BillCollection feeSchedule = JacksonUtil.convertValue(data.get(i), BillCollection.class);
							pageList.add(feeSchedule);
						}
						runOnUiThread(() -> {
							// Page 1 replaces the list and any later page is appended, so a
							// refresh drops older pages.
							if (mCurrentPage == 1) {
								mBillList.clear();
							}
							mBillList.addAll(pageList);
							mAdapter.notifyDataSetChanged();
							if (!mBillList.isEmpty()) {
								// Only the first record of each month shows the month header
								String prevMonth = "";
								// The pass runs over the whole list, not just the new page, so a
								// month that spans two pages keeps a single header. A createTime
								// whose date part is "Y-03-05" gives month "03", stored in
								// deadlineTime; later records of that month get "".
								for (BillCollection feeSchedule : mBillList) {
									String month = feeSchedule.getCreateTime().split(" ")[0].split("-")[1];
									if (!month.equals(prevMonth)) {
										feeSchedule.setDeadlineTime(month);
										prevMonth = month;
									} else {
										feeSchedule.setDeadlineTime("");
									}
								}
								mEmptyLL.setVisibility(View.GONE);
							} else {
								mEmptyLL.setVisibility(View.VISIBLE);
							}
						});
						// If the response reports current page 3 of 3 total, load-more stops and
						// the footer shows the no-more text; with 2 of 3 it stays on.
						if (httpResponse.getCurrentPage() >= httpResponse.getTotalPage()) {
							mAdapter.setCanLoadMore(false);
						} else {
							mAdapter.setCanLoadMore(true);
						}
					} else {
						// A failed page is stepped back, never below 1, so the next scroll to the
						// end asks for the same page again.
						mCurrentPage = Math.max(1, mCurrentPage - 1);
						runOnUiThread(() -> {
							mEmptyLL.setVisibility(View.VISIBLE);
							Toast.makeText(getApplicationContext(), httpResponse.getMsg(), Toast.LENGTH_SHORT).show();
						});
					}
				} catch (IOException e) {
					// The list keeps what it had; the page that failed is asked for again.
					mCurrentPage = Math.max(1, mCurrentPage - 1);
					runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show());
					e.printStackTrace();
				}
				// Queued after the UI updates above, so the indicator stops and mIsLoading is
				// cleared only once this page's results are applied.
				runOnUiThread(() -> {
					mSwipeLayout.setRefreshing(false);
					mIsLoading = false;
				});
			}));
	}

	/**
	 * Adds one footer row after the records once the list holds at least PAGE_SIZE items; its text
	 * follows canLoadMore.
	 */
	private class BillAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {

		private Context context;
		/**
		 * Starts true, so load-more is allowed until a response reports the last page.
		 */
		private boolean canLoadMore = true;

		public BillAdapter(Context context) {
			this.context = context;
		}

		public void setCanLoadMore(boolean canLoadMore) {
			this.canLoadMore = canLoadMore;
		}

		public boolean canLoadMore() {
			return this.canLoadMore;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// view type 1 is the footer
			if (viewType == 1) {
				View view = getFooterView(context, parent);
				return new FooterViewHolder(view);
			}
			View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recycler_view_bill_record, parent, false);
			return new ItemViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			if (holder instanceof ItemViewHolder) {
				ItemViewHolder viewHolder = (ItemViewHolder) holder;
				BillCollection feeSchedule = mBillList.get(position);
				if (!TextUtils.isEmpty(feeSchedule.getDeadlineTime())) {
					viewHolder.feeMonth.setVisibility(View.VISIBLE);
					viewHolder.feeMonth.setText(feeSchedule.getDeadlineTime() + "月");
				} else {
					viewHolder.feeMonth.setVisibility(View.GONE);
				}
				int resId = R.mipmap.online_wy_fee;
				// The first entry from index 1 whose fee name string is found in this record's fee
				// name picks the icon; with no match the default icon stays.
				for (int i = 1; i < OnlineChargeActivity.FEE_NAME_ARRAY.length; i++) {
					if (feeSchedule.getFeeName().contains(getString(OnlineChargeActivity.FEE_NAME_ARRAY[i][1]))) {
						resId = OnlineChargeActivity.FEE_NAME_ARRAY[i][0];
						break;
					}
				}
				viewHolder.feeIcon.setImageResource(resId);
				// The label falls back from remark to schedule name to fee name, taking the first
				// one that is non-empty.
				String feeName = !TextUtils.isEmpty(feeSchedule.getRemark()) ? feeSchedule.getRemark() :
						!TextUtils.isEmpty(feeSchedule.getScheduleName()) ? feeSchedule.getScheduleName() : feeSchedule.getFeeName();
				viewHolder.feeName.setText(feeName);
				viewHolder.feeTime.setText(feeSchedule.getCreateTime());
				viewHolder.feeValue.setText("¥ " + feeSchedule.getFee());
			} else if (holder instanceof FooterViewHolder) {
				FooterViewHolder itemViewHolder = (FooterViewHolder) holder;
				if (canLoadMore) {
					itemViewHolder.getProgressBar().setVisibility(View.VISIBLE);
					itemViewHolder.getLoadMoreTextView().setText(R.string.app_load_more);
				} else {
					itemViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
					itemViewHolder.getLoadMoreTextView().setText(R.string.app_load_no_more);
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			// The footer sits at position mBillList.size(), just past the last record.
			if (position == mBillList.size()) {
				return 1;
			}
			return 0;
		}

		@Override
		public int getItemCount() {
			// With 7 records this gives 7 rows and no footer; with 10 it gives 11, the last being
			// the footer.
			return (mBillList.size() >= PAGE_SIZE) ? mBillList.size() + 1 : mBillList.size();
		}
	}

	private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {

		public TextView feeMonth;

		public TextView feeName;

		public TextView feeTime;

		public TextView feeValue;

		public ImageView feeIcon;

		public ItemViewHolder(View itemView) {
			super(itemView);
			this.feeMonth = itemView.findViewById(R.id.tv_month);
			this.feeName = itemView.findViewById(R.id.tv_fee_description);
			this.feeTime = itemView.findViewById(R.id.tv_fee_time);
			this.feeValue = itemView.findViewById(R.id.tv_fee_value);
			this.feeIcon = itemView.findViewById(R.id.iv_fee_icon);
		}
	}
}
