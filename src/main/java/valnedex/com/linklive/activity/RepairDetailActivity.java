/*
 * Shows the details of one repair report whose id comes in through the launch bundle. Once the
 * views are set up, a background request loads the report and stores it in mRepairReport, then
 * refreshUI runs on the UI thread and fills in the state, type, description, address, up to three
 * photo thumbnails and a progress timeline. The timeline rows come from mEventList, which
 * refreshUI fills and EventAdapter reads. The toolbar menu cancels the report; the comment card
 * hands the report to RepairCommentActivity and closes this screen.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.RepairReport;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.QiniuImageUtil;
import valnedex.com.linklive.view.RoundImageView;
import valnedex.com.linklive.view.bigimageview.ImageViewer;

public class RepairDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key under which callers pass the report id; the comment screen is launched with
     * the same literal key "data" but carrying the whole report.
     */
    public static final String BUNDLE_DATA = "data";
    
    private ImageView mBackIV;
    private TextView mTitleTV;
    private TextView mMenuTV;

    private ImageView mIconIV;
    private TextView mTypeTV;
    private TextView mStateTV;
    private TextView mDescriptionTV;
    private LinearLayout mImageListLL;
    private RoundImageView mImage0;
    private RoundImageView mImage1;
    private RoundImageView mImage2;
    private TextView mAddressTV;
    private RecyclerView mRecyclerView;
    private ShadowView mCommentSV;
    private TextView mCommentTV;
    private ShadowView mCommentDetailSV;
    private Button mScoreButton;
    private TextView mCommentContentTV;
    private AVLoadingIndicatorView mLoadingAvi;

    /**
     * Id read from the bundle; everything else is loaded from the server using it.
     */
    private String mDataId;
    /**
     * Null until the query succeeds; refreshUI and requestCancelRepair read it, and both only run
     * once it has been set.
     */
    private RepairReport mRepairReport;
    /**
     * Progress entries in the order they appear in the report's progress JSON; the adapter shows
     * them reversed.
     */
    private List<RepairEvent> mEventList;
    private EventAdapter mEventAdapter;
    /**
     * Full-size photo URLs without the thumbnail size suffix, added in the order the images are
     * present; the image viewer opens on this list.
     */
    private List<String> mImagesUrlList;

    /**
     * One timeline entry; time holds epoch milliseconds as a string, which onBindViewHolder parses
     * with Long.valueOf.
     */
    private static class RepairEvent {
        public String event = "";
        public String time = "";
    }


    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mDataId = bundle.getString(BUNDLE_DATA);
        // finish() does not stop the rest of the setup hooks from running, which is why
        // initDataAfterUiAffairs checks the id again before requesting.
        if (TextUtils.isEmpty(mDataId)) finish();
    }

    @Override
    protected void initDataIgnoreUi() {
        // Created here so the adapter and refreshUI always have lists to work on, even before any
        // data arrives.
        mEventList = new ArrayList<>();
        mImagesUrlList = new ArrayList<>();
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_repair_detail;
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuTV = fvb(R.id.toolbar_menu);

        mIconIV = fvb(R.id.iv_icon);
        mTypeTV = fvb(R.id.tv_type);
        mStateTV = fvb(R.id.tv_state);
        mDescriptionTV = fvb(R.id.tv_description);
        mImageListLL = fvb(R.id.ll_image);
        mImage0 = fvb(R.id.iv_image_0);
        mImage1 = fvb(R.id.iv_image_1);
        mImage2 = fvb(R.id.iv_image_2);
        mAddressTV = fvb(R.id.tv_address);

        mRecyclerView = fvb(R.id.recycler_view);
        mCommentSV = fvb(R.id.card_view);
        mCommentTV = fvb(R.id.text_view);

        mCommentDetailSV = fvb(R.id.shadow_view_comment);
        mScoreButton = fvb(R.id.button_comment);
        mCommentContentTV = fvb(R.id.tv_comment_content);

        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mCommentSV.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        // Guard against the empty-id case, where finish() has already been requested.
        if (!TextUtils.isEmpty(mDataId)) {
            requestRepairReportById(mDataId);
        }

        mMenuTV.setText(R.string.repair_cancel_apply);
        // The cancel menu starts hidden and the comment card starts hidden; refreshUI reveals
        // whichever fits the loaded state.
        mMenuTV.setVisibility(View.GONE);
        mCommentTV.setText(R.string.repair_detail_comment); // for comment text view
        mCommentSV.setVisibility(View.GONE); // hide for comment card view

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        // The adapter is kept in a field so refreshUI can call notifyDataSetChanged after parsing
        // the progress events.
        mRecyclerView.setAdapter(mEventAdapter = new EventAdapter());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;

            case R.id.toolbar_menu:
                requestCancelRepair();
                break;

            case R.id.card_view:
                // RepairReport goes through putExtra, so it has to be Serializable or Parcelable;
                // this screen finishes so the comment screen replaces it.
                startActivity(new Intent(this, RepairCommentActivity.class).putExtra("data", mRepairReport));
                finish();
                break;
        }
    }

    // refresh all components
    private void refreshUI() {
        // The state arrives as a numeric string; Integer.valueOf throws NumberFormatException if
        // it is not a number, and a value matching no case leaves the title and state text unset.
        switch (Integer.valueOf(mRepairReport.getReportState())) {
            case RepairListActivity.RepairState.APPLYING:
                mTitleTV.setText(R.string.repair_applying);
                mStateTV.setText(R.string.repair_applying);
                // Only applying and accepted reports reveal the cancel menu.
                mMenuTV.setVisibility(View.VISIBLE); // visible for cancel apply button
                break;

            case RepairListActivity.RepairState.ACCEPTED:
                mTitleTV.setText(R.string.repair_accepted);
                mStateTV.setText(R.string.repair_accepted);
                mMenuTV.setVisibility(View.VISIBLE); // visible for cancel apply button
                break;

            case RepairListActivity.RepairState.COMPLETE:
                mTitleTV.setText(R.string.repair_complete);
                mStateTV.setText(R.string.repair_complete);
                // Only completed reports can be commented on, so only this state shows the comment
                // entry card.
                mCommentSV.setVisibility(View.VISIBLE); // visible for comment card view
                break;

            case RepairListActivity.RepairState.COMMENT:
                mTitleTV.setText(R.string.repair_comment);
                mStateTV.setText(R.string.repair_comment);
                mCommentDetailSV.setVisibility(View.VISIBLE); // visible for comment detail card view
                mCommentContentTV.setText(mRepairReport.getRemark()); // set content of comment

                // Scores "0", "1" and "2" map to bad, good and great; any other string leaves the
                // button with its layout defaults.
                switch (mRepairReport.getScore()) {
                    case "0":
                        mScoreButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_bad_pressed), null, null);
                        mScoreButton.setText(getResources().getString(R.string.repair_comment_bad));
                        break;

                    case "1":
                        mScoreButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_good_pressed), null, null);
                        mScoreButton.setText(getResources().getString(R.string.repair_comment_good));
                        break;

                    case "2":
                        mScoreButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.repair_comment_great_pressed), null, null);
                        mScoreButton.setText(getResources().getString(R.string.repair_comment_great));
                        break;
                }
                break;

            case RepairListActivity.RepairState.CANCEL:
                mTitleTV.setText(R.string.repair_cancel);
                mStateTV.setText(R.string.repair_cancel);
                // INVISIBLE rather than GONE keeps the toolbar layout stable while hiding the
                // menu.
                mMenuTV.setVisibility(View.INVISIBLE);
                break;
        }
        
        // The type goes through the same numeric parse as the state, but its constants come from
        // RepairReportActivity.RepairType.
        switch (Integer.valueOf(mRepairReport.getReportType())) {
            case RepairReportActivity.RepairType.WATER:
                mIconIV.setImageResource(R.mipmap.repair_water_icon_pressed);
                mTypeTV.setText(R.string.repair_water);
                break;

            case RepairReportActivity.RepairType.ELECTRIC:
                mIconIV.setImageResource(R.mipmap.repair_electric_icon_pressed);
                mTypeTV.setText(R.string.repair_electric);
                break;

            case RepairReportActivity.RepairType.GAS:
                mIconIV.setImageResource(R.mipmap.repair_gas_icon_pressed);
                mTypeTV.setText(R.string.repair_gas);
                break;

            case RepairReportActivity.RepairType.LOCK:
                mIconIV.setImageResource(R.mipmap.repair_lock_icon_pressed);
                mTypeTV.setText(R.string.repair_lock);
                break;

            case RepairReportActivity.RepairType.OTHER:
                mIconIV.setImageResource(R.mipmap.repair_other_icon_pressed);
                mTypeTV.setText(R.string.repair_other);
                break;
        }
        // Suffix requesting a fixed-size square version; it is added only to thumbnail URLs, while
        // mImagesUrlList keeps the bare URLs for the full-screen viewer.
        String sizeAppender = QiniuImageUtil.getFixSizeSquareImageAppender(getApplicationContext(), 100);
        String image0Url, image1Url, image2Url;
        // Each image slot is filled only when its file name is non-empty. The view tag set here
        // becomes the viewer's start position when the thumbnail is tapped.
        if (!TextUtils.isEmpty(mRepairReport.getImage0())) {
            image0Url = "https://img.repairapp.example/" + mRepairReport.getImage0();
            // The image row container is made visible only in this first-image branch.
            mImageListLL.setVisibility(View.VISIBLE);
            mImage0.setVisibility(View.VISIBLE);
            mImage0.setImageUrl(image0Url + sizeAppender);
            mImagesUrlList.add(image0Url);
            mImage0.setOnClickListener(mOnThumbImageClickedListener);
            mImage0.setTag(0);
        }
        if (!TextUtils.isEmpty(mRepairReport.getImage1())) {
            image1Url = "https://img.repairapp.example/" + mRepairReport.getImage1();
            mImage1.setVisibility(View.VISIBLE);
            mImage1.setImageUrl(image1Url + sizeAppender);
            mImagesUrlList.add(image1Url);
            mImage1.setOnClickListener(mOnThumbImageClickedListener);
            mImage1.setTag(1);
        }
        if (!TextUtils.isEmpty(mRepairReport.getImage2())) {
            image2Url = "https://img.repairapp.example/" + mRepairReport.getImage2();
            mImage2.setVisibility(View.VISIBLE);
            mImage2.setImageUrl(image2Url + sizeAppender);
            mImagesUrlList.add(image2Url);
            mImage2.setOnClickListener(mOnThumbImageClickedListener);
            mImage2.setTag(2);
        }
        mDescriptionTV.setText(mRepairReport.getDescription());
        mAddressTV.setText(mRepairReport.getReportAddress());

        try {
            // The progress field is a JSON array of objects, each holding "event" and "time";
            // parsing stops at the first malformed entry and the exception is only printed.
            JSONArray progressArray = new JSONArray(mRepairReport.getProgress());
            for (int i = 0; i < progressArray.length(); i++) {
                JSONObject object = progressArray.getJSONObject(i);
                RepairEvent repairEvent = new RepairEvent();
                repairEvent.event = object.getString("event");
                repairEvent.time = object.getString("time");
                mEventList.add(repairEvent);
            }
            // Called once after the loop so the timeline redraws with all parsed entries at the
            // same time.
            mEventAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the report list endpoint with this id and uses only the first element; an empty list,
     * a failed response or an unreachable server shows a toast and closes the screen.
     */
    private void requestRepairReportById(String id) {
        // The task body runs off the UI thread, so every view change and finish() is posted
        // through runOnUiThread.
        mCoreContext.executeAsyncTask(() -> {
            try {
                // The request body carries the id as the only extra attribute beyond whatever
                // ParamBuilder adds from the preferences.
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("id", id);
                String response = mHttpService.post("https://api.repairapp.example/property/maintenance/queryList.do", builder.toString());
                HttpResponse r = JacksonUtil.readValue(response, HttpResponse.class);
                if (r.isSuccess()) {
                    // The data is read as a raw List, so the first element is converted into a
                    // RepairReport instead of being cast.
                    List dataList = (List) r.getData();
                    if (!dataList.isEmpty()) {
                        // Assigned before refreshUI is posted, so the UI thread sees the report
                        // when the runnable runs.
                        mRepairReport = JacksonUtil.convertValue(dataList.get(0), RepairReport.class); // update data for report
                        runOnUiThread(this::refreshUI); // refresh ui
                    } else {
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), R.string.repair_data_empty, Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        // The server's own message is shown before closing.
                        Toast.makeText(getApplicationContext(), r.getMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }

    private void requestCancelRepair() {
        // While the loading indicator is visible a cancel request is already in flight, so
        // repeated taps are ignored until it hides.
        if (mLoadingAvi.isShown()) return;
        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                // Cancels by the loaded report's id rather than the bundle id; the menu is only
                // visible after the report has loaded.
                builder.addAttribute("id", mRepairReport.getId());
                String response = mHttpService.post("https://api.repairapp.example/property/maintenance/cancelOrder.do", builder.toString());
                HttpResponse r = JacksonUtil.readValue(response, HttpResponse.class);
                runOnUiThread(() -> {
                    if (r.isSuccess()) {
                        Toast.makeText(getApplicationContext(), R.string.repair_cancel_success, Toast.LENGTH_SHORT).show();
                        // On success the screen closes; on failure it stays open so the user can
                        // retry.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.repair_cancel_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after both the success path and the IOException path, so the indicator always
            // hides and the guard above lets the next tap through.
            runOnUiThread(() -> mLoadingAvi.smoothToHide());
        });
    }


    /**
     * Binds the timeline in reverse order of mEventList, so the last parsed event appears at the
     * top.
     */
    private class EventAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recycler_view_repair_event, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The last row hides the line below its dot so the timeline ends there; with a single
            // event both lines end up hidden.
            if (position + 1 == getItemCount()) holder.downLine.setVisibility(View.INVISIBLE); // invisible for down line
            // The top row is styled as the current state with a highlight color and a distinct
            // dot, and it hides the line above it.
            if (position == 0) { // head for current state
                holder.event.setTextColor(Color.parseColor("#fda414"));
                holder.dot.setImageResource(R.mipmap.repair_detail_current);
                holder.upLine.setVisibility(View.INVISIBLE); // invisible for up line
            }
            // Reverses the index: with 3 events, position 0 shows mEventList[2] and position 2
            // shows mEventList[0].
            RepairEvent repairEvent = mEventList.get(getItemCount() - position - 1);
            holder.event.setText(repairEvent.event); // event
            // The time string is parsed as epoch milliseconds, and a non-numeric value throws
            // NumberFormatException.
            holder.time.setText(DateTimeUtil.YYYY_MM_DD_HH_MM.format(new Date(Long.valueOf(repairEvent.time))));
        }

        @Override
        public int getItemCount() {
            return mEventList.size();
        }
    }

    /**
     * Holds the parts of one timeline row: the lines above and below the dot, the dot, and the
     * event text and time.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout upLine, downLine;
        public ImageView dot;
        public TextView event, time;

        public ViewHolder(View itemView) {
            super(itemView);
            event = itemView.findViewById(R.id.tv_event);
            time = itemView.findViewById(R.id.tv_event_time);
            upLine = itemView.findViewById(R.id.fl_up);
            downLine = itemView.findViewById(R.id.fl_down);
            dot = itemView.findViewById(R.id.iv_dot);
        }
    }

    /**
     * Shared by the three thumbnails; each one tells the viewer where to start through its Integer
     * tag.
     */
    private View.OnClickListener mOnThumbImageClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The formatter returns each URL as it is, because mImagesUrlList already holds the
            // full URLs as strings.
            new ImageViewer.Builder<>(RepairDetailActivity.this, mImagesUrlList)
                    .setFormatter(uri -> uri)
                    .allowSwipeToDismiss(true)
                    .setStartPosition((Integer) v.getTag())
                    .hideStatusBar(false)
                    .show();
        }
    };
}
