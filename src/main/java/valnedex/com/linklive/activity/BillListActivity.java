/*
 * Lists a user's unpaid bills, lets them tick bills and pays the ticked ones through Alipay or
 * WeChat Pay. Each resume clears the selection and reloads the list on a background task, then
 * swaps it into mBillList on the UI thread. Selection lives in mCheckArray, indexed by list
 * position, and is shared by the row clicks, the select-all row and both payment tasks.
 * updateViewAndData recomputes the total, count and button state from it after each change. The
 * pay button opens PaySelectDialog, whose callback starts the chosen payment request, and Alipay's
 * result returns through AlipayHandler.
 */
package valnedex.com.linklive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valnedex.com.linklive.R;
import valnedex.com.linklive.alipay.AlipayApi;
import valnedex.com.linklive.alipay.PayResult;
import valnedex.com.linklive.bean.BillCollection;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.dialog.PaySelectDialog;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.utils.WeChatUtil;

/**
 * Serves as the click listener for the toolbar and bottom bar, and as the callback PaySelectDialog
 * calls once a payment method is picked.
 */
public class BillListActivity extends BaseActivity implements
        View.OnClickListener, PaySelectDialog.ChoosePayCallback {

    private TextView mTitleTV;
    private TextView mMenuTV;
    private ImageView mBackIV;
    private RecyclerView mRecyclerView;
    private LinearLayout mSelectAllLL;
    private TextView mTotalFeeTV;
    private TextView mPayTV;
    private ImageView mCheckAllIV;
    private RelativeLayout mPayRL;

    private LinearLayout mEmptyRecordLL;
    private FrameLayout mPayBgFL;

    /**
     * The bills on screen; they are replaced only on the UI thread but read by the payment tasks
     * in the background.
     */
    private List<BillCollection> mBillList;
    /**
     * Tracks whether every bill is ticked; updateViewAndData rewrites it after each change, so
     * toggling it on with an empty list falls back to false.
     */
    private boolean mCheckAll;
    /**
     * One selection flag per list position, for up to 512 positions, kept apart from the bill
     * objects and cleared on each resume.
     */
    private boolean[] mCheckArray;
    private BillAdapter mAdapter;
    /**
     * Shows amounts with exactly two decimals, e.g. 12.5 becomes 12.50.
     */
    private DecimalFormat mDecimalFormat;

    /**
     * Built on the first pay tap and reused after that.
     */
    private PaySelectDialog mChooseDialog;

    private AlipayHandler mPayHandler;

    @Override
    protected void initDataIgnoreUi() {
        mCheckAll = false;
        mDecimalFormat = new DecimalFormat("0.00");
        mBillList = new ArrayList<>();
        mCheckArray = new boolean[512];
        mPayHandler = new AlipayHandler(this);
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_bill_list;
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuTV = fvb(R.id.toolbar_menu);
        mBackIV = fvb(R.id.toolbar_back);
        mRecyclerView = fvb(R.id.recycler_view);
        mSelectAllLL = fvb(R.id.ll_select_all);
        mTotalFeeTV = fvb(R.id.tv_total_fee);
        mPayTV = fvb(R.id.tv_pay);
        mCheckAllIV = fvb(R.id.iv_check_all);
        mPayRL = fvb(R.id.rl_pay);
        mEmptyRecordLL = fvb(R.id.ll_empty_record);
        mPayBgFL = fvb(R.id.fl_pay_bg);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mSelectAllLL.setOnClickListener(this);
        mPayTV.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.bill_list_title);
        mMenuTV.setText(R.string.online_charge_menu);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new BillAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume clears the selection, so flags from the previous list never carry over to
        // the reloaded one.
        for (int i = 0; i < mCheckArray.length; i++) {
            mCheckArray[i] = false;
        }
        // Without a connection no request is made and only a toast is shown.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
            requestBillCollectionList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.ll_select_all:
                // The toggle is based on mCheckAll, which updateViewAndData keeps in step with row
                // clicks, so this row flips between all ticked and none. All 512 flags are set,
                // not just the listed ones.
                mCheckAll = !mCheckAll;
                for (int i = 0; i < mCheckArray.length; i++) {
                    mCheckArray[i] = mCheckAll;
                }
                // Redraws every row so each check icon matches its new flag.
                mAdapter.notifyDataSetChanged();
                updateViewAndData();
                break;
            case R.id.toolbar_menu:
                Intent intent = new Intent(BillListActivity.this, BillOrderRecordActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_pay:
                showChooseDialogWindow();
                break;
            default:
                break;
        }
    }

    private void requestBillCollectionList() {
        // The outer task only submits the inner one; the request and parsing run in the inner
        // task, off the UI thread.
        mCoreContext.executeAsyncTask(() -> mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                paramBuilder.addAttribute("state", "0");
                String body = mHttpService.post("https://api.property.example/property/billCollection/queryList.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                if (response.isSuccess()) {
                    List<BillCollection> billList = new ArrayList<>();
                    // The data is parsed generically, so each element is converted to
                    // BillCollection one at a time.
                    List list = (List) response.getData();
                    for (int i = 0; i < list.size(); i++) {
                        billList.add(JacksonUtil.convertValue(list.get(i), BillCollection.class));
                    }
                    // The finished list is built off the UI thread and swapped into mBillList only
                    // here, so the adapter never sees a half-filled list.
                    runOnUiThread(() -> {
                        // A successful but empty result empties the list, shows the empty-record
                        // view and hides the pay bar.
                        mBillList.clear();
                        mBillList.addAll(billList);
                        mAdapter.notifyDataSetChanged();
                        if (!billList.isEmpty()) {
                            mEmptyRecordLL.setVisibility(View.GONE);
                            mPayRL.setVisibility(View.VISIBLE);
                            // Since resume cleared the selection, this shows a zero total, a zero
                            // count and a disabled grey pay button.
                            updateViewAndData();
                        } else {
                            mEmptyRecordLL.setVisibility(View.VISIBLE);
                            mPayRL.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // A failed response is treated like an empty list, and the server's message is
                    // shown.
                    runOnUiThread(() -> {
                        mEmptyRecordLL.setVisibility(View.VISIBLE);
                        mPayRL.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                // A network failure is only logged; the current list and footer stay as they were.
                e.printStackTrace();
            }
        }));
    }

    @SuppressLint("SetTextI18n")
    private void updateViewAndData() {
        int totalFee = 0, count = 0;
        for (int i = 0; i < mBillList.size(); i++) {
            if (mCheckArray[i]) {
                // Amounts are summed in whole cents. With ticked bills of 12.50 and 3.25 the loop
                // adds 1250 and 325, giving 1575, shown as 15.75. The cast drops any fraction of a
                // cent.
                totalFee += (int) (Float.valueOf(mBillList.get(i).getTotalFee()) * 100);
                count++;
            }
        }
        // The header shows as ticked only when every listed bill is ticked. The isEmpty check
        // stops an empty list, where a count of 0 equals a size of 0, from counting as all ticked.
        if (count == mBillList.size() && !mBillList.isEmpty()) {
            mCheckAll = true;
            mCheckAllIV.setImageResource(R.mipmap.bill_select);
        } else {
            mCheckAll = false;
            mCheckAllIV.setImageResource(R.mipmap.bill_not_select);
        }
        // With nothing ticked the pay button is disabled on a grey background; any tick enables it
        // on the orange one.
        if (count == 0) {
            mPayTV.setEnabled(false);
            mPayBgFL.setBackgroundColor(Color.parseColor("#cccccc"));
        } else {
            mPayTV.setEnabled(true);
            mPayBgFL.setBackgroundColor(Color.parseColor("#fda414"));
        }
        mTotalFeeTV.setText("合计：¥" + mDecimalFormat.format((float) totalFee / 100));
        mPayTV.setText("去缴费" + "(" + count + ")");
    }

    private void showChooseDialogWindow() {
        // The callback is registered only at creation because the same instance is shown again on
        // later taps.
        if (mChooseDialog == null) {
            mChooseDialog = new PaySelectDialog(BillListActivity.this, R.style.TransparentDialog);
            mChooseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mChooseDialog.setPayCallback(this);
        }
        Window window = mChooseDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.CustomPopupWindowStyle);
        mChooseDialog.show();
    }

    @Override
    public void onAlipay() {
        payBillByAlipay();
    }

    @Override
    public void onWeChatPay() {
        payBillByWeChat();
    }

    private void payBillByAlipay() {
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                JSONArray jsonArray = new JSONArray();
                // Reads the list and flags from the background thread; only ticked positions add
                // their bill id to idList.
                for (int i = 0; i < mBillList.size(); i++) {
                    if (mCheckArray[i]) {
                        jsonArray.put(mBillList.get(i).getId());
                    }
                }
                paramBuilder.addAttribute("idList", jsonArray);
                paramBuilder.addAttribute("payPlatform", "APP");
                String body = mHttpService.post("https://api.property.example/pay/alipay/payBillOrder.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                if (response.isSuccess()) {
                    // On success the data is the order string for the Alipay SDK. payV2 gets
                    // mPayHandler, whose handleMessage reads the SDK_PAY_FLAG result.
                    String order = (String) response.getData();
                    AlipayApi.payV2(BillListActivity.this, mPayHandler, order);
                } else {
                    // Toasts are posted to the UI thread because this code runs inside the
                    // background task.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private void payBillByWeChat() {
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < mBillList.size(); i++) {
                    if (mCheckArray[i]) {
                        jsonArray.put(mBillList.get(i).getId());
                    }
                }
                paramBuilder.addAttribute("idList", jsonArray);
                paramBuilder.addAttribute("payPlatform", "APP");
                String body = mHttpService.post("https://api.property.example/pay/wxpay/payBillOrder.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(body, HttpResponse.class);
                if (response.isSuccess()) {
                    // The data arrives as a generic object and is turned into a JSONObject so each
                    // field can be read with getString. getString throws JSONException when a key
                    // is missing; that is caught below and only logged.
                    Map orderData = JacksonUtil.convertValue(response.getData(), Map.class);
                    JSONObject json = new JSONObject(orderData);
                    // Copies the seven signed order fields from the server into the request that
                    // WeChatUtil sends; extData is fixed text.
                    PayReq req = new PayReq();
                    req.appId = json.getString("appid");
                    req.partnerId = json.getString("partnerid");
                    req.prepayId = json.getString("prepayid");
                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    req.packageValue = json.getString("package");
                    req.sign = json.getString("sign");
                    req.extData = "app data";
                    WeChatUtil.wxPayReq(getApplicationContext(), req);
                } else {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * It is static and holds only a weak reference, so queued payment results do not keep a
     * finished activity alive.
     */
    private static class AlipayHandler extends Handler {
        private WeakReference<Activity> mActivity;

        public AlipayHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AlipayApi.SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // "9000" means the payment succeeded
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(mActivity.get(), "充值成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // Any status other than 9000 shows the failure toast.
                        Toast.makeText(mActivity.get(), "充值失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Holds the views of one bill row, looked up once when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView communityName;
        public TextView scheduleName;
        public TextView roomAddress;
        public TextView fee;
        public ImageView checked;

        public ViewHolder(View view) {
            super(view);
            communityName = view.findViewById(R.id.tv_community_name);
            scheduleName = view.findViewById(R.id.tv_bill_title);
            roomAddress = view.findViewById(R.id.tv_bill_address);
            fee = view.findViewById(R.id.tv_bill_value);
            checked = view.findViewById(R.id.iv_check);
        }
    }

    /**
     * Each row's data comes from mBillList, and its check icon from mCheckArray at the same
     * position.
     */
    public class BillAdapter extends RecyclerView.Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.recycler_view_card_bill, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
            final BillCollection billCollection = mBillList.get(i);
            // Only the first row shows a community name, taken from the first bill, as a header
            // for the whole list.
            if (i == 0) {
                viewHolder.communityName.setText(billCollection.getCommunityName());
                viewHolder.communityName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.communityName.setVisibility(View.GONE);
            }
            String title;
            // The title is the schedule name, else the remark, else the fee name, taking the first
            // that is neither null nor empty.
            if (!TextUtils.isEmpty(billCollection.getScheduleName())) {
                title = billCollection.getScheduleName();
            } else if (!TextUtils.isEmpty(billCollection.getRemark())) {
                title = billCollection.getRemark();
            } else {
                title = billCollection.getFeeName();
            }
            if (!mCheckArray[i]) {
                viewHolder.checked.setImageResource(R.mipmap.bill_not_select);
            } else {
                viewHolder.checked.setImageResource(R.mipmap.bill_select);
            }
            viewHolder.scheduleName.setText(title);
            viewHolder.roomAddress.setText(billCollection.getAddress());
            // The fee text is parsed as a float and reformatted, e.g. "8.5" is shown as 8.50.
            viewHolder.fee.setText(mDecimalFormat.format(Float.valueOf(billCollection.getTotalFee())));
            viewHolder.itemView.setTag(i);
            // A click sets the icon directly instead of rebinding the row, then flips the flag for
            // the captured position i and recomputes the footer from all flags.
            viewHolder.itemView.setOnClickListener(v -> {
                if (mCheckArray[i]) {
                    viewHolder.checked.setImageResource(R.mipmap.bill_not_select);
                } else {
                    viewHolder.checked.setImageResource(R.mipmap.bill_select);
                }
                mCheckArray[i] = !mCheckArray[i];
                updateViewAndData();
            });
        }

        @Override
        public int getItemCount() {
            return mBillList.size();
        }
    }

}
