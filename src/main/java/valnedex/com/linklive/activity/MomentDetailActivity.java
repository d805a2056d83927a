/*
 * Shows one friend moment with its images, like state and a paged comment list, and lets the user
 * like or unlike it, post a comment, delete it when it is their own, or report it otherwise. The
 * moment comes in as a parcelable from the bundle, and the signed-in account is read from
 * preferences; if either is missing, the screen opens login and closes. Network calls run on
 * mCoreContext's async executor, then return through runOnUiThread to change views and the shared
 * mCommentDataList, which CommentListAdapter reads directly. On destroy, the moment and its
 * current comments are broadcast inside the app under a refresh or a delete action.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.bean.FriendMomentCommentData;
import valnedex.com.linklive.bean.FriendMomentData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.QiniuImageUtil;
import valnedex.com.linklive.view.AvatarCircleView;
import valnedex.com.linklive.view.swipe.RecyclerViewFooterAdapter;

public class MomentDetailActivity extends BaseActivity implements View.OnClickListener {

    TextView mLikeCountTV;
    NestedScrollView mScrollView;
    ImageView mLikeIV;
    /**
     * Comments shown under the moment, read by index from CommentListAdapter. It is changed only
     * on the UI thread, and each change is followed by notifyDataSetChanged, so the adapter's
     * count of size plus one footer stays in step.
     */
    LinkedList<FriendMomentCommentData> mCommentDataList;
    AccountData mAccountData;
    FriendMomentData mFriendMomentData;
    EditText mCommentET;
    CommentListAdapter mAdapter;
    private TextView mTitleTV;
    private TextView mMenuTV;
    private ImageView mBackIV;
    private RecyclerView mRecyclerView;
    private AvatarCircleView mHeadImageIV,mAccountHeadImageIV;
    private TextView mNameTV, mCommunityTV, mContentTV;
    private TextView mCommentCountTV;
    private RecyclerView mImageRecyclerView;
    private TextView mCreateTimeTV;
    private AVLoadingIndicatorView mLoadingAvi;
    /**
     * Image grid adapter reused from MineMomentActivity, built with the cell sizes worked out in
     * initDataAfterUiAffairs.
     */
    private MineMomentActivity.ImageRecyclerViewAdapter mImageAdapter;
    /**
     * One-based page of comments to fetch next; page 1 replaces the list instead of appending to
     * it.
     */
    private int mCurrentPage;
    /**
     * Set only after the server confirms a delete; onDestroy reads it to choose between the delete
     * action and the data refresh action.
     */
    private boolean mExitCauseDelete;
    /**
     * 数据的key
     */
    public static final String BUNDLE_DATA = "friend_moment";

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        // Stays null if the key is absent; initDataAfterUiAffairs checks for that and sends the
        // user to login.
        mFriendMomentData = bundle.getParcelable(BUNDLE_DATA);
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_moment_detail;
    }

    @Override
    protected void initDataIgnoreUi() {
        // Resets paging and the comment list so the first fetch starts from page 1 on an empty
        // list.
        mExitCauseDelete = false;
        mCommentDataList = new LinkedList<>();
        mCurrentPage = 1;
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuTV = fvb(R.id.toolbar_menu);
        mBackIV = fvb(R.id.toolbar_back);
        mRecyclerView = fvb(R.id.swipe_target);
        mHeadImageIV = fvb(R.id.iv_head_image);
        mAccountHeadImageIV = fvb(R.id.iv_account_image);
        mNameTV = fvb(R.id.tv_name);
        mCommunityTV = fvb(R.id.tv_community_name);
        mContentTV = fvb(R.id.tv_content);
        mLikeIV = fvb(R.id.iv_like);
        mLikeCountTV = fvb(R.id.tv_like);
        mCommentCountTV = fvb(R.id.tv_comment_count);
        mCommentET = fvb(R.id.edit_text_comment);
        mImageRecyclerView = fvb(R.id.recycler_view_image);
        mCreateTimeTV = fvb(R.id.tv_create_time);
        mScrollView = fvb(R.id.scroll_view);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);
        // requestLike picks the like or the unlike endpoint from the current isLike flag, so the
        // flag must still hold its old value when the request is built.
        mLikeIV.setOnClickListener(view -> requestLike(new RequestCallback() {
            @Override
            public void onSuccess() {
                // Adjusts the count from the old flag before flipping it: with likes "3" and
                // isLike true, the count becomes "2", the label shows 2, the flag turns false and
                // the unlike icon is set. getLikes must be a numeric string or Integer.valueOf
                // throws.
                if (mFriendMomentData.isLike()) {
                    mFriendMomentData.setLikes(String.valueOf(Integer.valueOf(mFriendMomentData.getLikes()) - 1));
                } else {
                    mFriendMomentData.setLikes(String.valueOf(Integer.valueOf(mFriendMomentData.getLikes()) + 1));
                }
                // A zero count shows the generic like label instead of the digit 0.
                if (Integer.valueOf(mFriendMomentData.getLikes()) == 0) {
                    mLikeCountTV.setText(R.string.moment_like);
                } else {
                    mLikeCountTV.setText(mFriendMomentData.getLikes());
                }
                // The flag is flipped only after the count step above, because that step reads the
                // old value to decide whether to add or subtract.
                mFriendMomentData.setIsLike(!mFriendMomentData.isLike());
                if (mFriendMomentData.isLike()) {
                    mLikeIV.setImageResource(R.mipmap.moment_like);
                } else {
                    mLikeIV.setImageResource(R.mipmap.moment_unlike);
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        }));
        mCommentET.setOnKeyListener((view, keyCode, keyEvent) -> {
            // Acts only on the release of Enter, so one key press sends one comment. Returning
            // true marks the event as handled; all other keys return false and reach the EditText
            // as usual.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                // Captured before the request so the local comment entry shows exactly the text
                // that was sent.
                String content = mCommentET.getText().toString();
                // requestComment returns without sending while the loading indicator is visible,
                // and in that case neither callback runs.
                requestComment(new RequestCallback() {
                    @Override
                    public void onSuccess() {
                        mCommentET.setText("");
                        mCommentET.clearFocus();
                        // Builds the new comment locally from the signed-in account instead of
                        // reloading from the server. addFirst puts it at the top of the list, and
                        // the commentNum on the moment is raised by one so the broadcast in
                        // onDestroy carries the new total.
                        FriendMomentCommentData data = new FriendMomentCommentData();
                        data.setAccountName(mAccountData.getAccount());
                        data.setHeadImage(mAccountData.getHeadImage());
                        data.setContent(content);
                        data.setCreateTime(new Date());
                        mCommentDataList.addFirst(data);
                        mFriendMomentData.setCommentNum(String.valueOf(Integer.valueOf(
                                mFriendMomentData.getCommentNum()) + 1));
                        mAdapter.notifyDataSetChanged();
                        // Posted to the view's queue so the scroll to the top runs after the
                        // current handling and the pending relayout from notifyDataSetChanged.
                        mScrollView.post(() -> {
                            mScrollView.fullScroll(View.FOCUS_UP);
                        });
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                }, content);
                return true;
            }
            return false;
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        // The account object is stored in preferences under the key account_data; a null result
        // counts as being signed out.
        mAccountData = (AccountData) mPreferencesManager.readObject("account_data");
        if (mFriendMomentData == null || mAccountData == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        mTitleTV.setText(R.string.moment_activity_title);
        // Same ownership test that onClick uses, so the menu label always matches the action the
        // menu performs.
        if (mFriendMomentData.getAccountId().equals(mAccountData.getId())) {
            mMenuTV.setText(R.string.moment_activity_menu_delete);
        } else {
            mMenuTV.setText(R.string.moment_activity_menu);
        }
        // The comment list does not scroll on its own and lays out inside the outer
        // NestedScrollView; paging is driven by that outer view's scroll listener.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter = new CommentListAdapter(getApplicationContext()));
        mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Detects the bottom of the scroll view: with a 2400 px child and a 1600 px view, the
            // last position is scrollY 800. Reaching it fetches the next page only while the
            // adapter still reports more pages.
            if (scrollY == (view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight())) {
//                滑到底部刷新数据
                if (mAdapter.canLoadMore()) {
                    mCurrentPage++;
                    requestCommentList();
                }
            }
        });
        // Three-column grid sizing: if the screen is 1080 px wide and the padding comes out as 45
        // px, then maxSize = 330, smallImageSize = 300 and space = 15, which is the gap passed to
        // the item decoration.
        if (mFriendMomentData.getImageList() != null && mFriendMomentData.getImageList().length > 0) {
            mImageRecyclerView.setVisibility(View.VISIBLE);
            int screenWidth = DensityUtil.deviceDisplayWidth(getApplicationContext());
            int padding = DensityUtil.dip2px(getApplicationContext(), 15);
            int maxSize = (screenWidth - padding * 2) / 3;
            int smallImageSize = (screenWidth - padding * 4) / 3;
            int space = (maxSize - smallImageSize) / 2;
            mImageRecyclerView.addItemDecoration(new MineMomentActivity.ImageItemDecoration(space,
                    DensityUtil.dip2px(getApplicationContext(), 10)));
            mImageRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
            mImageRecyclerView.setAdapter(mImageAdapter = new MineMomentActivity.ImageRecyclerViewAdapter(
                    this, maxSize, smallImageSize));
            List<String> list = new ArrayList<>();
            for (String s : mFriendMomentData.getImageList()) {
                // The server stores image names only, so each name is joined to the image host
                // base before it reaches the adapter.
                list.add("https://img.moment-app.example/" + s);
            }
            mImageAdapter.setData(list);
        } else {
            mImageRecyclerView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mAccountData.getHeadImage())) {
            // The appended suffix asks the image host for a fixed-size square thumbnail at size
            // 100.
            mAccountHeadImageIV.setImageUrl("https://img.moment-app.example/" + mAccountData.getHeadImage() +
                    QiniuImageUtil.getFixSizeSquareThumbnailAppender(getApplicationContext(), 100));
        }
        if (!TextUtils.isEmpty(mFriendMomentData.getHeadImage())) {
            mHeadImageIV.setImageUrl("https://img.moment-app.example/" + mFriendMomentData.getHeadImage() +
                    QiniuImageUtil.getFixSizeSquareThumbnailAppender(getApplicationContext(), 100));
        }
        // A moment created 2 minutes ago gives 120000 ms, which is not over 180000, so the
        // just-now text is shown.
        if (new Date().getTime() - mFriendMomentData.getCreateTime().getTime() > 180000) {
//        如果发布动态时间大于3分钟
            if (DateTimeUtil.isToday(mFriendMomentData.getCreateTime())) {
//            如果是今天的内容，显示时分
                mCreateTimeTV.setText(DateTimeUtil.ONLY_TIME.format(mFriendMomentData.getCreateTime()));
            } else if (DateTimeUtil.isCurrentYear(mFriendMomentData.getCreateTime())) {
//            如果是今年，显示月日时分
                mCreateTimeTV.setText(DateTimeUtil.ONLY_DATE_TIME.format(mFriendMomentData.getCreateTime()));
            } else {
//            如果不是今年，显示年月日时分
                mCreateTimeTV.setText(DateTimeUtil.SDF_CHARACTOR.format(mFriendMomentData.getCreateTime()));
            }
        } else {
//        显示刚刚
            mCreateTimeTV.setText(R.string.app_time_moment);
        }
        mNameTV.setText(mFriendMomentData.getAccountName());
        mCommunityTV.setText(mFriendMomentData.getCommunityName());
        if (!TextUtils.isEmpty(mFriendMomentData.getContent())) {
            mContentTV.setVisibility(View.VISIBLE);
            mContentTV.setText(mFriendMomentData.getContent());
        } else {
            mContentTV.setVisibility(View.GONE);
        }
        if (mFriendMomentData.isLike()) {
            mLikeIV.setImageResource(R.mipmap.moment_like);
        } else {
            mLikeIV.setImageResource(R.mipmap.moment_unlike);
        }
        // Both counts must be numeric strings, because Integer.valueOf throws on anything else; a
        // zero count shows a generic label instead of the digit 0.
        if (Integer.valueOf(mFriendMomentData.getLikes()) == 0) {
            mLikeCountTV.setText(R.string.moment_like);
        } else {
            mLikeCountTV.setText(mFriendMomentData.getLikes());
        }
        if (Integer.valueOf(mFriendMomentData.getCommentNum()) == 0) {
            mCommentCountTV.setText(R.string.moment_comment);
        } else {
            mCommentCountTV.setText(mFriendMomentData.getCommentNum());
        }
        // Loads page 1, which is still the value of mCurrentPage at this point.
        requestCommentList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.toolbar_menu:
                // Owners get a delete confirmation; anyone else is sent to the complaint screen.
                if (mFriendMomentData.getAccountId().equals(mAccountData.getId())) {
//                    删除
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.moment_activity_delete_message);
                    builder.setTitle(R.string.moment_activity_delete_tip);
                    builder.setPositiveButton(R.string.app_confirm, (dialog, which) -> {
                        requestDelete();
                    });
                    builder.setNegativeButton(R.string.app_update_cancel, (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builder.create().show();
                } else {
//                    举报
                    Intent intent = new Intent(this, ComplaintActivity.class);
                    // The moment is handed to the report screen under the key content. finish then
                    // triggers onDestroy, which broadcasts the data refresh action because
                    // mExitCauseDelete is still false.
                    intent.putExtra("content", mFriendMomentData);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Without moment data (redirected to login) there is nothing to broadcast
        if (mFriendMomentData != null) {
            String action;
            if (mExitCauseDelete) {
                // Chosen only when requestDelete succeeded and set the flag before calling finish.
                action = "com.linklive.refreshdata.moment.delete";
            } else {
                action = "com.linklive.refreshdata.moment.data";
            }
            Intent intent = new Intent(action);
            // setPackage limits delivery of the broadcast to receivers in this app's own package.
            intent.setPackage(getPackageName());
            // Attaches the comments loaded here, including ones posted locally, so receivers get
            // the up-to-date list with the moment.
            mFriendMomentData.setCommentDataList(mCommentDataList);
            intent.putExtra("data", mFriendMomentData);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    /**
     * Fetches one page of five comments for mCurrentPage in the background. It updates canLoadMore
     * from the server's page counts, then merges the page into mCommentDataList on the UI thread.
     */
    private void requestCommentList() {
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("contentId", mFriendMomentData.getId());
                builder.addAttribute("page", mCurrentPage);
                builder.addAttribute("pageSize", "5");
                String response = mHttpService.post("https://api.moment-app.example/shop/moment/commentList.do",
                        builder.toString());
                HttpResponse r = JacksonUtil.readValue(response, HttpResponse.class);
                if (r.isSuccess()) {
                    List<FriendMomentCommentData> pageList = new ArrayList<>();
                    // getData holds a generic list, so each element is converted to
                    // FriendMomentCommentData one at a time.
                    for (Object item : ((List) r.getData())) {
                        FriendMomentCommentData data = JacksonUtil.convertValue(item, FriendMomentCommentData.class);
                        pageList.add(data);
                    }
                    // With currentPage 3 and totalPage 3, paging stops and the footer switches to
                    // the no-more text on its next bind.
                    if (r.getCurrentPage() >= r.getTotalPage()) {
                        mAdapter.setCanLoadMore(false);
                    } else {
                        mAdapter.setCanLoadMore(true);
                    }
                    runOnUiThread(() -> {
                        // Page 1 replaces whatever is shown; later pages are appended to the end.
                        if (mCurrentPage == 1) {
                            mCommentDataList.clear();
                        }
                        mCommentDataList.addAll(pageList);
                        mAdapter.notifyDataSetChanged();
                    });
                } else {
//                    请求失败
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "拉取评论数据失败", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private void requestDelete() {
        // A visible loading indicator means a delete or a comment request is already running, so a
        // second tap does nothing.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                // The delete endpoint takes a list of ids, sent here with this moment's id as its
                // only element.
                JSONArray array = new JSONArray();
                array.put(mFriendMomentData.getId());
                builder.addAttribute("idList", array);
                String response = mHttpService.post("https://api.moment-app.example/shop/moment/delete.do",
                        builder.toString());
                HttpResponse r = JacksonUtil.readValue(response, HttpResponse.class);
                runOnUiThread(() -> {
                    if (r.isSuccess()) {
//                    删除成功
                        mExitCauseDelete = true;
                        finish();
                    } else {
//                    删除失败
                        Toast.makeText(getApplicationContext(), R.string.app_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Sits outside the try block, so the indicator is hidden after success, after a server
            // failure and after an IOException.
            runOnUiThread(() -> {
                mLoadingAvi.smoothToHide();
            });
        });
    }

    /**
     * Sends a like or an unlike depending on the current flag and reports the outcome through the
     * callback on the UI thread. On an IOException neither callback runs. This request is not
     * guarded by the loading indicator.
     */
    private void requestLike(@NonNull RequestCallback callback) {
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                String url;
                if (mFriendMomentData.isLike()) {
                    url = "https://api.moment-app.example/shop/moment/unLike.do";
                } else {
                    url = "https://api.moment-app.example/shop/moment/like.do";
                }
                builder.addAttribute("contentId", mFriendMomentData.getId());
                String response = mHttpService.post(url, builder.toString());
                HttpResponse r = JacksonUtil.readValue(response, HttpResponse.class);
                runOnUiThread(() -> {
                    if (r.isSuccess()) {
//                    点赞成功
                        callback.onSuccess();
                    } else {
//                    点赞失败
                        callback.onFail();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts content as a comment on this moment, guarded by the same loading indicator as
     * requestDelete, and calls back on the UI thread with the server's verdict.
     */
    private void requestComment(@NonNull RequestCallback callback, String content) {
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("contentId", mFriendMomentData.getId());
                builder.addAttribute("content", content);
                String response = mHttpService.post("https://api.moment-app.example/shop/moment/addComment.do",
                        builder.toString());
                HttpResponse r = JacksonUtil.readValue(response, HttpResponse.class);
                runOnUiThread(() -> {
                    if (r.isSuccess()) {
//                    评论成功
                        callback.onSuccess();
                    } else {
//                    评论失败
                        callback.onFail();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> {
                mLoadingAvi.smoothToHide();
            });
        });
    }

    /**
     * Shows one row per comment plus a trailing footer that tells the user whether more pages can
     * be loaded.
     */
    class CommentListAdapter extends RecyclerViewFooterAdapter<RecyclerViewFooterAdapter.MyViewHolder> {
        /**
         * Holds the context weakly; the adapter gets the application context from
         * initDataAfterUiAffairs.
         */
        private WeakReference<Context> contextRf;
        /**
         * Starts as true so the first bottom scroll can page; requestCommentList updates it after
         * each response, and both the scroll listener and the footer read it.
         */
        private boolean canLoadMore = true;

        public CommentListAdapter(Context context) {
            contextRf = new WeakReference<>(context);
        }

        public void setCanLoadMore(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        public boolean canLoadMore() {
            return canLoadMore;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // View type 1 comes from getItemViewType for the last position and gets the shared
            // footer view; every other position gets a comment row.
            if (viewType == 1) {
                view = getFooterView(contextRf.get(), parent);
                return new FooterViewHolder(view);
            }
            view = LayoutInflater.from(contextRf.get()).inflate(R.layout.recycler_view_comment_item,
                    parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // Positions below the list size map directly to comments; the footer position
                // never reaches this branch.
                FriendMomentCommentData data = mCommentDataList.get(position);
                if (!TextUtils.isEmpty(data.getHeadImage())) {
                    itemHolder.headImageIV.setImageUrl("https://img.moment-app.example/" + data.getHeadImage() +
                            QiniuImageUtil.getFixSizeSquareThumbnailAppender(contextRf.get(), 100));
                }
                itemHolder.nameTV.setText(data.getAccountName());
                itemHolder.contentTV.setText(data.getContent());
                itemHolder.timeTV.setText(DateTimeUtil.SDF_CHARACTOR.format(data.getCreateTime()));
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
                // The footer shows a spinner and the load-more text while more pages exist, and
                // the no-more text with the spinner made invisible once paging has stopped.
                if (canLoadMore) {
                    footerHolder.getProgressBar().setVisibility(View.VISIBLE);
                    footerHolder.getLoadMoreTextView().setText(R.string.app_load_more);
                } else {
                    footerHolder.getProgressBar().setVisibility(View.INVISIBLE);
                    footerHolder.getLoadMoreTextView().setText(R.string.app_load_no_more);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 5 comments, positions 0 to 4 are comments and position 5 is the footer.
            if (position == mCommentDataList.size()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer, so an empty comment list still shows it.
            return mCommentDataList.size() + 1;
        }
    }

    /**
     * Holds the views of one comment row, looked up once when the row is inflated.
     */
    private class ItemViewHolder extends RecyclerViewFooterAdapter.MyViewHolder {
        AvatarCircleView headImageIV;
        TextView nameTV, contentTV, timeTV;

        public ItemViewHolder(View itemView) {
            super(itemView);
            headImageIV = itemView.findViewById(R.id.iv_head_image);
            nameTV = itemView.findViewById(R.id.tv_name);
            contentTV = itemView.findViewById(R.id.tv_content);
            timeTV = itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Result hook for requestLike and requestComment; both methods are called on the UI thread
     * after the server replies.
     */
    public interface RequestCallback {
        void onSuccess();

        void onFail();
    }
}
