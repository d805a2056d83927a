/*
 * Shows the shared-key records as a paged list that fills through pull-to-refresh and by scrolling
 * to the end, and lets each record be withdrawn by a server request. onRefresh sets the page to 1,
 * and scrolling to the last row raises it by one; both then call requestKeyList. That method posts
 * on a background task, converts the reply into Key objects and updates mKeyList on the UI thread:
 * page 1 replaces the list and later pages append. mIsLoading stops overlapping page requests, and
 * the adapter's canLoadMore flag, set from the server's current and total page, controls both
 * further paging and the footer text.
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

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.view.AvatarCircleView;
import valnedex.com.linklive.view.SwipeItemLayout;
import valnedex.com.linklive.view.swipe.OnRefreshListener;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;
import valnedex.com.linklive.view.swipe.SwipeToLoadLayout;

/**
 * @description 分享钥匙记录
 */

public class ShareKeyListActivity extends BaseActivity
		implements View.OnClickListener, OnRefreshListener {

	/**
	 * Besides the request size, this is the footer threshold: getItemCount adds a footer row only
	 * once the list holds at least this many keys.
	 */
	private final static int PAGE_SIZE = 5;             // 每页数据条数

	private TextView mTitleTV;                          // 标题
	private ImageView mBackIV;                          // 返回

	private LinearLayout mEmptyRecordLL;                // 空记录显示页面

	private SwipeToLoadLayout mSwipeLayout;             // RecyclerView 父容器
	private RecyclerView mRecyclerView;                 // RecyclerView视图列表
	private LinearLayoutManager mLinearLayoutManager;
	/**
	 * Written in onScrolled and compared with the item count when scrolling stops, to tell whether
	 * the final row is on screen.
	 */
	private volatile int mLastVisibleItem;
	private KeyCardAdapter mAdapter;

	private AVLoadingIndicatorView mLoadingAvi;         // 加载动画控件

	private ArrayList<Key> mKeyList;
	/**
	 * One-based page number sent as "page". A failed request steps it back so the same page is
	 * asked for again.
	 */
	private int mCurrentPage;
	/**
	 * Set before each list request and cleared on the UI thread after it ends, so scrolling cannot
	 * start a second page request meanwhile.
	 */
	private boolean mIsLoading;                         // 请求进行中，不再加载下一页

	@Override
	@LayoutRes
	protected int getLayoutResourceId() {
		return R.layout.activity_share_key_list;
	}

	@Override
	protected void parseNonNullBundle(Bundle extras) {

	}

	@Override
	protected void initDataIgnoreUi() {
		mKeyList = new ArrayList<>();
	}

	@Override
	protected void viewAffairs() {
		mTitleTV = fvb(R.id.toolbar_title);
		mBackIV = fvb(R.id.toolbar_back);

		mEmptyRecordLL = fvb(R.id.ll_empty_record);

		mRecyclerView = fvb(R.id.swipe_target);
		mSwipeLayout = fvb(R.id.swipe_layout);
		mLoadingAvi = fvb(R.id.avi);
	}

	@Override
	protected void assembleViewClickAffairs() {
		mBackIV.setOnClickListener(this);
	}

	@Override
	protected void initDataAfterUiAffairs() {
		mTitleTV.setText(R.string.share_key_list_title);

		// The layout manager is kept in a field because onScrolled reads the last visible position
		// from it.
		mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getApplicationContext()));
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(getApplicationContext()));
		mRecyclerView.setAdapter(mAdapter = new KeyCardAdapter(getApplicationContext()));
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Example: 5 keys plus the footer give a count of 6; when the last visible
				// position is 5 the footer is on screen, so the next page is requested.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && mAdapter.getItemCount() == mLastVisibleItem + 1) {
					if (mAdapter.canLoadMore() && !mIsLoading) {
						mCurrentPage++;
						requestKeyList();
					}

				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
			}
		});
		mSwipeLayout.setOnRefreshListener(this);


		mSwipeLayout.setRefreshing(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toolbar_back:
				finish();
				break;
		}
	}

	/**
	 * 当下拉刷新请求数据时调用
	 */
	@Override
	public void onRefresh() {
		// When offline no request runs, so the refresh indicator is switched off here instead of
		// by requestKeyList.
		if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
			mCurrentPage = 1;
			requestKeyList();
		} else {
			Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
			mSwipeLayout.setRefreshing(false);
		}
	}

	/**
	 * 获取分享钥匙列表请求
	 */
	private void requestKeyList() {
		mIsLoading = true;
		mCoreContext.executeAsyncTask(() -> {
			try {
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				paramBuilder.addAttribute("page", mCurrentPage);
				paramBuilder.addAttribute("pageSize", PAGE_SIZE);

				String response = mHttpService.post("https://api.linklive.example/property/key/shareKeyList.do",
						paramBuilder.toString());
				// The reply's data is a generic list, and each element is converted into a Key
				// separately.
				HttpResponse responseObj = JacksonUtil.readValue(response, HttpResponse.class);
				if (responseObj.isSuccess()) {
					List<Key> pageList = new ArrayList<>();
					List<Object> list = (List) responseObj.getData();
					for (int i = 0; i < list.size(); i++) {
						Key key = JacksonUtil.convertValue(list.get(i), Key.class);
						pageList.add(key);
					}

					// The list is changed only on the UI thread because the adapter reads mKeyList
					// while binding; page 1 clears it first so a refresh does not duplicate rows.
					runOnUiThread(() -> {
						if (mCurrentPage == 1) {
							mKeyList.clear();
						}
						mKeyList.addAll(pageList);
						mAdapter.notifyDataSetChanged();
						if (!mKeyList.isEmpty()) {
							mEmptyRecordLL.setVisibility(View.GONE);
						} else {
							mEmptyRecordLL.setVisibility(View.VISIBLE);
						}
					});

					// Example: current page 3 with total page 3 stops paging, and the footer then
					// shows the no-more text.
					if (responseObj.getCurrentPage() >= responseObj.getTotalPage()) {
						mAdapter.setCanLoadMore(false);
					} else {
						mAdapter.setCanLoadMore(true);
					}
				} else {
					// Steps back so the next scroll retries the same page; Math.max keeps page 1
					// at 1.
					mCurrentPage = Math.max(1, mCurrentPage - 1);
					runOnUiThread(() -> {
						mEmptyRecordLL.setVisibility(View.VISIBLE);

						Toast.makeText(getApplicationContext(), R.string.app_request_timeout,
								Toast.LENGTH_SHORT).show();
					});
				}
			} catch (IOException e) {
				// Same step back after a network error, but without a toast or empty-view change.
				mCurrentPage = Math.max(1, mCurrentPage - 1);
				e.printStackTrace();
			}
			// Reached after success, server failure or IOException, so the indicator and
			// mIsLoading are reset in each of those cases.
			runOnUiThread(() -> {
				mSwipeLayout.setRefreshing(false);
				mIsLoading = false;
			});
		});
	}

	/**
	 * 申请作废钥匙请求
	 * @param position  钥匙序列
	 */
	private void requestRetrieveKey(int position) {
		// The visible loading indicator also acts as a guard: while one withdraw request is
		// running, further taps are ignored.
		if (mLoadingAvi.isShown()) {
			return;
		} else {
			mLoadingAvi.smoothToShow();
		}

		mCoreContext.executeAsyncTask(() -> {
			try {
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				// position indexes mKeyList directly, since key rows come before the footer.
				paramBuilder.addAttribute("id", mKeyList.get(position).getId());

				String response = mHttpService.post("https://api.linklive.example/property/key/retrieveKey.do",
						paramBuilder.toString());
				HttpResponse responseObj = JacksonUtil.readValue(response, HttpResponse.class);
				runOnUiThread(() -> {
					if (responseObj.isSuccess()) {
						// Removes the element at that position; when the list becomes empty only
						// the empty-record view is shown.
						mKeyList.remove(mKeyList.get(position));
						if (!mKeyList.isEmpty()) {
							mAdapter.notifyDataSetChanged();
							mEmptyRecordLL.setVisibility(View.GONE);
						} else {
							mEmptyRecordLL.setVisibility(View.VISIBLE);
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.share_key_retrieve_fail,
								Toast.LENGTH_SHORT).show();
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Hides the indicator whatever the reply was, including after an IOException.
			runOnUiThread(() -> mLoadingAvi.smoothToHide());
		});
	}

	/**
	 * RecyclerView 适配器
	 */
	private class KeyCardAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {
		/**
		 * Starts true, so the footer shows the load-more text until a reply reports the last page.
		 */
		private boolean canLoadMore = true;
		private Context context;

		public KeyCardAdapter(Context context) {
			this.context = context;
		}

		public void setCanLoadMore(boolean canLoadMore) {
			this.canLoadMore = canLoadMore;
		}

		public boolean canLoadMore() {
			return canLoadMore;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// 视图类型 1 为 Footer
			if (viewType == 1) {
				// 使用RecyclerViewFooterAdapter的getFooterView获取Footer item的布局
				View footerView = getFooterView(context, parent);
				// The footer layout comes from the base adapter; all other view types inflate a
				// key card.
				return new FooterViewHolder(footerView);
			}

			View v = LayoutInflater.from(ShareKeyListActivity.this)
					.inflate(R.layout.recycler_view_card_share_key_record_item, parent, false);

			return new ItemViewHolder(v);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, final int position) {
			if (holder instanceof ItemViewHolder) {
				ItemViewHolder viewHolder = (ItemViewHolder) holder;
				Key entity = mKeyList.get(position);

				// A missing image path or the literal text "null" leaves the avatar unset;
				// otherwise the relative path is appended to the server host.
				if (!TextUtils.isEmpty(entity.getHeadImageUrl()) && !entity.getHeadImageUrl().equals("null")) {
					viewHolder.headImage.setImageUrl("https://api.linklive.example/" + entity.getHeadImageUrl());
				}

				viewHolder.roomAddress.setText("钥匙：" + entity.getCommunityName() + entity.getRoomAddress());
				viewHolder.shareName.setText("姓名：" + entity.getAccountName());
				viewHolder.shareTelephone.setText("手机号码：" + entity.getAccountTelephone());

				// No end time means a permanent key; otherwise only the part before the first
				// space of each time is shown.
				if (entity.getValidEndTime() != null) {
					String startTime = entity.getValidStartTime().split(" ")[0];
					String endTime = entity.getValidEndTime().split(" ")[0];
					viewHolder.validDate.setText("有效期：" + startTime + "至" + endTime);
				} else {
					viewHolder.validDate.setText("有效期：永久");
				}

				// The row position captured at bind time is what the withdraw request uses.
				viewHolder.delete.setOnClickListener((view) -> requestRetrieveKey(position));
			} else if (holder instanceof FooterViewHolder) {
				FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
				// While more pages exist the footer shows progress and the load-more text,
				// otherwise it shows the no-more text.
				if (canLoadMore) {
					footerViewHolder.getProgressBar().setVisibility(View.VISIBLE);
					footerViewHolder.getLoadMoreTextView().setText(R.string.app_load_more);
				} else {
					footerViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
					footerViewHolder.getLoadMoreTextView().setText(R.string.app_load_no_more);
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			// 列表末尾为 Footer（1），其余为普通条目（0）
			if (position == mKeyList.size()) {
				return 1;
			}
			return 0;
		}

		@Override
		public int getItemCount() {
			// Example: 7 keys give 8 rows with the footer at position 7; 3 keys give 3 rows and no
			// footer.
			return mKeyList.size() >= PAGE_SIZE ? mKeyList.size() + 1 : mKeyList.size();
		}
	}

	/**
	 * RecyclerView ViewHolder
	 */
	private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {

		public AvatarCircleView headImage; // 头像
		public TextView roomAddress;
		public TextView shareName;
		public TextView shareTelephone;
		public TextView validDate;
		public TextView delete;

		/**
		 * Looks up each row's views once per inflated card, so binding only sets text, the avatar
		 * and the click listener.
		 */
		public ItemViewHolder(View view) {
			super(view);
			headImage = view.findViewById(R.id.avatar_head_image);
			roomAddress = view.findViewById(R.id.tv_address);
			shareName = view.findViewById(R.id.tv_share_name);
			shareTelephone = view.findViewById(R.id.tv_share_telephone);
			validDate = view.findViewById(R.id.tv_time_span);
			delete = view.findViewById(R.id.tv_delete);
		}
	}
}
