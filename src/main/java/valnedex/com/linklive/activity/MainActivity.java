/*
 * Hosts the main screen: four tab fragments are created once, added hidden to one container, and
 * switched by show/hide in toggleFragment, while this activity answers every click and data
 * request they forward. Network work runs through mCoreContext.executeAsyncTask, parses
 * HttpResponse data lists with JacksonUtil, and hands results back to the fragments through
 * runOnUiThread. requestAccountEKeys fills the shared mEKeyList, which oneStepOpen and
 * mScanCallBack then use to pick and open the strongest matching door device. A broadcast receiver
 * uploads push cids or turns pushed messages into notifications. checkAppUpdate, startDownloadApk,
 * isSignedAsThisApp and installApk chain into the update path, and toggleFragment needs
 * mFragmentList and the tab buttons filled before it runs.
 */
package valnedex.com.linklive.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.doormaster.vphone.exception.DMException;
import com.doormaster.vphone.inter.DMModelCallBack;
import com.doormaster.vphone.inter.DMVPhoneModel;
import com.intelligoo.sdk.LibDevModel;
import com.intelligoo.sdk.LibInterface;
import com.intelligoo.sdk.ScanCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.bean.ActivityData;
import valnedex.com.linklive.bean.Announcement;
import valnedex.com.linklive.bean.AppFunctionData;
import valnedex.com.linklive.bean.Banner;
import valnedex.com.linklive.bean.CommodityData;
import valnedex.com.linklive.bean.Community;
import valnedex.com.linklive.bean.EKey;
import valnedex.com.linklive.bean.FriendMomentData;
import valnedex.com.linklive.bean.GroupBuyData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.MessageData;
import valnedex.com.linklive.bean.MomentInteraction;
import valnedex.com.linklive.bean.UpdateVersion;
import valnedex.com.linklive.constant.CodeConst;
import valnedex.com.linklive.constant.FunctionConst;
import valnedex.com.linklive.constant.PermissionConst;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.fragment.FragmentOnClickListener;
import valnedex.com.linklive.fragment.HomeFragment;
import valnedex.com.linklive.fragment.HomeFragmentCallback;
import valnedex.com.linklive.fragment.MomentFragment;
import valnedex.com.linklive.fragment.PersonalFragment;
import valnedex.com.linklive.fragment.ServiceFragment;
import valnedex.com.linklive.fragment.ServiceFragmentCallback;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.service.BasePushService;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.NetworkUtil;
import valnedex.com.linklive.utils.NotificationUtil;
import valnedex.com.linklive.view.swipe.OnRefreshListener;

public class MainActivity extends BaseActivity implements View.OnClickListener,
FragmentOnClickListener, OnRefreshListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks
{
	/**
	 * Time in milliseconds of the previous back press; it starts at 0, so the first press always
	 * sees a huge gap and only shows the toast.
	 */
	private long mBackPressed;
	private Button mHomeButton;
	private Button mServiceButton;
	private Button mShoppingButton;
	private Button mMineButton;
	private Button mOneStepButton;

	/**
	 * Filled on a worker thread by requestAccountEKeys and read by oneStepOpen and mScanCallBack,
	 * where a position in this list is the index the scan picks.
	 */
	private ArrayList<EKey> mEKeyList;

	private Fragment mHomeFragment;
	private Fragment mServiceFragment;
	private Fragment mShoppingFragment;
	private Fragment mPersonalFragment;
	/**
	 * The order here must match TabBarIndex, because toggleFragment uses the tab value directly as
	 * a list position.
	 */
	private List<Fragment> mFragmentList;

	/**
	 * Request code shared by the community name click and the forced selection in
	 * syncDataFromServer; onActivityResult reacts only to this code.
	 */
	public static final int COMMUNITY_SELECT_CODE = 99;
	/**
	 * Number of recent_use preference slots that getFunctionList reads; onGridItemClicked keeps a
	 * new list at the clicked item plus at most 3 old ones, so it never writes past this count.
	 */
	public static final int MAX_RECENT_USE_SIZE = 4;
	/**
	 * Checked and requested as one group by askPermissions; the storage entries cover the update
	 * package that startDownloadApk writes to external storage.
	 */
	private static final String[] REQUIRED_PERMISSIONS = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
	};

	/**
	 * Source-only int constants whose values double as positions in mFragmentList and as the
	 * argument passed to the fragment factories.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({TabBarIndex.HOME, TabBarIndex.SERVICE, TabBarIndex.SHOPPING, TabBarIndex.MINE})
	public @interface TabBarIndex
	{
		int HOME = 0;
		int SERVICE = 1;
		int SHOPPING = 2;
		int MINE = 3;
	}

	// 缺少权限时发起申请，授权后由EasyPermissions通过@AfterPermissionGranted再次调用
	@AfterPermissionGranted(PermissionConst.MAIN_ACTIVITY)
	private void askPermissions()
	{
		// Nothing is asked when every entry of REQUIRED_PERMISSIONS is already held; otherwise all
		// of them go out under one request code.
		if (!hasRequiredPermissions())
		{
			EasyPermissions.requestPermissions(this,
					getString(R.string.app_rational_message),
					PermissionConst.MAIN_ACTIVITY, REQUIRED_PERMISSIONS);
		}
	}

	private boolean hasRequiredPermissions()
	{
		return EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result lets EasyPermissions call onPermissionsGranted or
		// onPermissionsDenied and re-run askPermissions through its annotation.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> list)
	{
		// Grant and denial results are only logged; no feature in this class waits on them.
		Logger.d(TAG, "onPermissionsGranted:" + requestCode + ":" + list.size());
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> list)
	{
		Logger.d(TAG, "onPermissionsDenied:" + requestCode + ":" + list.size());
	}

	@Override
	public void onRationaleAccepted(int requestCode)
	{
		Logger.d(TAG, "onRationaleAccepted:" + requestCode);
	}

	@Override
	public void onRationaleDenied(int requestCode)
	{
		Logger.d(TAG, "onRationaleDenied:" + requestCode);
	}

	@Override
	@LayoutRes
	protected int getLayoutResourceId()
	{
		return R.layout.activity_main;
	}

    @Override
    protected void parseNonNullBundle(Bundle bundle){}

	/**
	 * 初始化不与界面相关的数据（例如Fragment的创建）
	 */
	@Override
	protected void initDataIgnoreUi()
	{
		// The permission prompt is started without waiting for the answer, so fragment setup
		// continues at once.
		askPermissions();
		mFragmentList = new ArrayList<>();
		mEKeyList = new ArrayList<>();
		mHomeFragment = HomeFragment.newInstance(TabBarIndex.HOME);
		mServiceFragment = ServiceFragment.newInstance(TabBarIndex.SERVICE);
		mShoppingFragment = MomentFragment.newInstance(TabBarIndex.SHOPPING);
		// Unlike the other tabs, the personal fragment receives the login state at creation
		// instead of its tab index.
		mPersonalFragment = PersonalFragment.newInstance(isLogin());

		mFragmentList.add(mHomeFragment);
		mFragmentList.add(mServiceFragment);
		mFragmentList.add(mShoppingFragment);
		mFragmentList.add(mPersonalFragment);
		// Each fragment gets its own add-and-hide transaction, so all four stay attached and keep
		// their state while toggleFragment only shows and hides them.
		for (Fragment fragment : mFragmentList)
		{
			getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).hide(fragment).commit();
		}
	}

	@Override
	protected void viewAffairs()
	{
		mHomeButton = fvb(R.id.button_home);
		mServiceButton = fvb(R.id.button_service);
		mShoppingButton = fvb(R.id.button_shopping);
		mMineButton = fvb(R.id.button_mine);
		mOneStepButton = fvb(R.id.button_center_open);
	}

	@Override
	protected void assembleViewClickAffairs()
	{
		mHomeButton.setOnClickListener(this);
		mServiceButton.setOnClickListener(this);
		mShoppingButton.setOnClickListener(this);
		mMineButton.setOnClickListener(this);
		mOneStepButton.setOnClickListener(this);
	}

	@Override
	protected void initDataAfterUiAffairs()
	{
		// Shows the home tab and highlights its button, which needs the buttons found in
		// viewAffairs; swipe-back is then turned off and the service tab gets the recent functions
		// stored by getFunctionList.
		toggleFragment(TabBarIndex.HOME);
		setSwipeBackEnable(false);
		((ServiceFragmentCallback) mServiceFragment).onRecentDataChanged(getFunctionList());
	}

	@Override
	public void onClick(View v)
	{
		// Only the moment tab button is gated by login; the center button starts the one-step door
		// opening.
		switch (v.getId())
		{
			case R.id.button_home:
				toggleFragment(TabBarIndex.HOME);
				break;

			case R.id.button_service:
				toggleFragment(TabBarIndex.SERVICE);
				break;

			case R.id.button_shopping:
				if (isLogin())
				{
					toggleFragment(TabBarIndex.SHOPPING);
				}
				else
				{
					startLoginActivity();
				}
				break;

			case R.id.button_mine:
				toggleFragment(TabBarIndex.MINE);
				break;

			case R.id.button_center_open:
				oneStepOpen();
				break;

			default:
				break;
		}
	}

	@Override
	public void onRefresh()
	{
		// A pull-to-refresh reruns the whole server sync, including the community check and update
		// check.
		syncDataFromServer();
	}

	@Override
	public void onItemClicked(View clickedView)
	{
		// Every item needs a logged-in account except the community name, which can be chosen
		// before signing in.
		if (!isLogin() && clickedView.getId() != R.id.tv_community_name)
		{
			startLoginActivity();
			return;
		}
		switch (clickedView.getId())
		{
			case R.id.iv_message:
				startActivity(new Intent(this, MessageActivity.class));
				break;

			case R.id.tv_community_name:
				// The chosen community comes back through onActivityResult under
				// COMMUNITY_SELECT_CODE.
				startActivityForResult(new Intent(this, CommunitySelectActivity.class), COMMUNITY_SELECT_CODE);
				break;

			case R.id.ll_announcement:
				startActivity(new Intent(this, AnnouncementActivity.class));
				break;

			case R.id.tv_more:
				startActivity(new Intent(this, ActivityListActivity.class));
				break;

			case R.id.circle_view_head_image:
			case R.id.text_view_nick_name:
				startActivity(new Intent(this, PersonalActivity.class));
				break;

			case R.id.rl_mine_moment :
				startActivity(new Intent(this, MineMomentActivity.class));
				break;

			case R.id.rl_mine_keys:
				startActivity(new Intent(this, KeyListActivity.class));
				break;

			case R.id.rl_mine_activity :
				startActivity(new Intent(this, MineActivityListActivity.class));
				break;

			case R.id.rl_mine_order:
				startActivity(new Intent(this, OrderWebActivity.class));
				break;

			case R.id.rl_mine_repair:
				startActivity(new Intent(this, RepairListActivity.class));
				break;

			case R.id.rl_mine_coupon:
				startActivity(new Intent(this, CouponActivity.class));
				break;

			case R.id.rl_mine_vehicle:
				startActivity(new Intent(this, VehicleActivity.class));
				break;

			case R.id.rl_mine_line:
				// Confirming the dialog calls callPhone, which dials directly only when the call
				// permission is already granted.
				final String phone = getString(R.string.hot_line_number);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage("呼叫：" + phone);
				dialog.setPositiveButton(R.string.app_confirm, (dialogInterface, i) ->
					callPhone(phone));
				dialog.setNegativeButton(R.string.app_update_cancel, (dialogInterface, i) ->
					dialogInterface.dismiss());
				dialog.create().show();
				break;

			case R.id.rl_mine_cooperation:
				startActivity(new Intent(this, CooperationActivity.class));
				break;

			case  R.id.rl_mine_feedback:
				startActivity(new Intent(this, FeedbackActivity.class));
				break;

			case R.id.rl_mine_about:
				startActivity(new Intent(this, AboutActivity.class));
				break;

			case R.id.rl_mine_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;

			default:
				break;
		}
	}

	@Override
	public void onGridItemClicked(View clickedView, AppFunctionData data)
	{
		// All grid functions need login; when logged in, the clicked item is also moved to the
		// front of the recent list below.
		if (!isLogin())
		{
			startLoginActivity();
			return;
		}
		// An id that matches no case opens nothing but is still recorded as recently used.
		switch (data.getId())
		{
			case FunctionConst.ServiceItem.DOOR_SERVICE:
				startActivity(new Intent(this, EKeyListActivity.class));
				break;

			case FunctionConst.ServiceItem.REPAIR_SERVICE:
				startActivity(new Intent(this, RepairReportActivity.class));
				break;

			case FunctionConst.ServiceItem.ONLINE_CHARGE:
				startActivity(new Intent(this, OnlineChargeActivity.class));
				break;

			case FunctionConst.ServiceItem.VISITOR_SERVICE:
				startActivity(new Intent(this, VisitorActivity.class));
				break;

			case FunctionConst.ServiceItem.EXPRESS_SERVICE:
				startActivity(new Intent(this, ExpressActivity.class));
				break;

			case FunctionConst.ServiceItem.VEHICLE_SERVICE:
				startActivity(new Intent(this, VehicleActivity.class));
				break;

			case FunctionConst.ServiceItem.FACE_REGISTER_SERVICE:
				startActivity(new Intent(this, Face2Activity.class));
				break;

			case FunctionConst.ServiceItem.WU_YE_MANAGER:
				startActivity(new Intent(this, ManagerListActivity.class));
				break;

			case FunctionConst.ServiceItem.MY_KEYS_SERVICE:
				startActivity(new Intent(this, KeyListActivity.class));
				break;

			default:
				break;
		}

		// Rebuilds the recent list: old [A,B,C,D] plus a new E gives [E,A,B,C], while clicking the
		// existing C gives [C,A,B,D], keeping the others in their old order.
		List<AppFunctionData> oldList = getFunctionList();
		List<AppFunctionData> newList = new ArrayList<>();
		for (AppFunctionData item : oldList)
		{
			if (item.getId() == data.getId())
			{
				newList.add(item);
			}
		}
		if (newList.isEmpty())
		{
			newList.add(data);
			for (int i = 0; i < oldList.size() && i < 3; i++)
			{
				newList.add(oldList.get(i));
			}
		}
		else
		{
			for (AppFunctionData item : oldList)
			{
				if (item.getId() != data.getId())
				{
					newList.add(item);
				}
			}
		}
		// newList is never shorter than oldList (a new item gives min(n+1,4), an existing one
		// keeps n), so every previously filled slot gets overwritten.
		for (int i = 0; i < newList.size(); i++)
		{
			mPreferencesManager.writeObject("recent_use" + i, newList.get(i));
		}
		((ServiceFragmentCallback) mServiceFragment).onRecentDataChanged(newList);
	}

	@Override
	public void onPagerItemClicked(View clickedView)
	{
		if (isLogin())
		{
			// Pager views whose tag is missing or is not an ActivityData are ignored.
			if (clickedView.getTag() == null || !(clickedView.getTag() instanceof ActivityData))
			{
				return;
			}
			ActivityData tagObject = (ActivityData) clickedView.getTag();
			Intent intent = new Intent(this, ActivityDetailActivity.class);
			// The detail screen receives only the activity id, under the "DATA_ID" key.
			intent.putExtra("DATA_ID", tagObject.getId());
			startActivity(intent);
		}
		else
		{
			startLoginActivity();
		}
	}

	@Override
	public void onGroupItemClicked(View clickedView)
	{
		// Group-buy items need no login; views without a CommodityData tag are ignored.
		if (clickedView.getTag() == null || !(clickedView.getTag() instanceof CommodityData))
		{
			return;
		}
		CommodityData tagObject = (CommodityData) clickedView.getTag();
		Intent intent = new Intent(this, CommodityWebActivity.class);
		intent.putExtra("data", tagObject);
		startActivity(intent);
	}

	@Override
	public void onMomentDataRequest(MomentFragment.MomentDataCallback callback, MomentInteraction momentInteraction)
	{
		// Runs on a worker thread and branches on the interaction's action type; every callback
		// call is posted to the UI thread, and a null callback simply gets nothing.
		mCoreContext.executeAsyncTask(() -> {
			try
			{
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				switch (momentInteraction.getActionType())
				{
					// query moment list
					case MomentInteraction.ActionType.MOMENT_DATA_LIST:
					{
						// Paging comes from the interaction, and onlyCurrent is sent only when
						// field0 holds text.
						paramBuilder.addAttribute("page", momentInteraction.getCurrentPage());
						paramBuilder.addAttribute("pageSize", momentInteraction.getPageSize());
						if (!TextUtils.isEmpty(momentInteraction.getField0()))
						{
							paramBuilder.addAttribute("onlyCurrent", momentInteraction.getField0());
						}
						String res = mHttpService.post("https://api.community-app.example/shop/moment/queryList.do", paramBuilder.toString());
						HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
						// When the server reports failure for the list query, the callback
						// receives nothing at all.
						if (httpResponse.isSuccess())
						{
							List<FriendMomentData> dataList = new ArrayList<>();
							List<LinkedHashMap> dataMapList = ((List<LinkedHashMap>) httpResponse.getData());
							for (int i = 0; i < dataMapList.size(); i++)
							{
								FriendMomentData data = JacksonUtil.convertValue(dataMapList.get(i), FriendMomentData.class);
								dataList.add(data);
							}
							if (callback != null)
							{
								// With currentPage 2 and totalPage 3 another page exists; with 3
								// and 3, or a current page past the total, hasNextPage is false.
								boolean hasNextPage = !(httpResponse.getCurrentPage() >= httpResponse.getTotalPage());
								runOnUiThread(() -> callback.onDataPrepared(dataList, hasNextPage));
							}
						}
						break;
					}

					// like the specified moment id when data is true, otherwise cancel the like
					case MomentInteraction.ActionType.MOMENT_LIKE:
					{
						// The interaction data is unboxed as a boolean: true posts a like, false
						// removes it, and field0 carries the content id in both cases.
						boolean like = (boolean) momentInteraction.getData();
						String url;
						if (!like)
						{
							url = "https://api.community-app.example/shop/moment/unLike.do";
						}
						else
						{
							url = "https://api.community-app.example/shop/moment/like.do";
						}
						paramBuilder.addAttribute("contentId", momentInteraction.getField0());
						String res = mHttpService.post(url, paramBuilder.toString());
						HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
						// Like and unlike report only success or failure, decided by
						// HttpResponse.isSuccess, on the UI thread.
						if (callback != null)
						{
							runOnUiThread(() -> {
								if (httpResponse.isSuccess())
								{
									callback.onSuccess();
								}
								else
								{
									callback.onFailed();
								}
							});
						}
						break;
					}

					// add comment to specified moment id
					case MomentInteraction.ActionType.MOMENT_COMMENT:
					{
						// field0 is the moment's content id and field1 the comment text.
						paramBuilder.addAttribute("contentId", momentInteraction.getField0());
						paramBuilder.addAttribute("content", momentInteraction.getField1());
						String res = mHttpService.post("https://api.community-app.example/shop/moment/addComment.do", paramBuilder.toString());
						HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
						if (callback != null)
						{
							runOnUiThread(() -> {
								if (httpResponse.isSuccess())
								{
									callback.onSuccess();
								}
								else
								{
									callback.onFailed();
								}
							});
						}
						break;
					}
				}
			}
			catch (IOException e)
			{
				// Any IOException from the request or parsing is reported to the callback as a
				// network error on the UI thread.
				e.printStackTrace();
				if (callback != null)
				{
					runOnUiThread(() -> callback.onNetworkError());
				}
			}
		});
	}

	/**
	 * 监听用户回退操作，如果两次回退时间间隔超过2s时，则显示toast
	 */
	@Override
	public void onBackPressed()
	{
		// With a previous press at 10000 ms and this one at 11500 ms, the gap of 1500 is under
		// 2000 and the activity finishes; otherwise this press becomes the new reference.
		long currentBackPressed = mBackPressed;
		mBackPressed = System.currentTimeMillis();
		if ((mBackPressed - currentBackPressed) < 2000)
		{
			finish();
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.home_press_more_exit, Toast.LENGTH_SHORT).show();
		}
	}

	public Object readGlobalSharedPrefObject(String key)
	{
		// Gives other classes read access to objects stored through mPreferencesManager under the
		// given key.
		return mPreferencesManager.readObject(key);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from community selection is handled; any other result or
		// request code changes nothing here.
		if (Activity.RESULT_OK == resultCode && COMMUNITY_SELECT_CODE == requestCode)
		{
			// The chosen community name arrives in the "data" extra; an empty name leaves the
			// header and data unchanged.
			String communityName = data.getStringExtra("data");
			if (!TextUtils.isEmpty(communityName))
			{
				// The home fragment sees the result first, then the community name view is updated
				// and all server data is loaded again for the new community.
				mHomeFragment.onActivityResult(requestCode, resultCode, data);
				TextView tvCommunityName = fvb(R.id.tv_community_name);
				tvCommunityName.setText(communityName);
				syncDataFromServer();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 登录VoIP服务器
		final String account = mPreferencesManager.get("account_id", "");
		final String token = mPreferencesManager.get("ximo_voip_token", "");
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token))
		{
			mCoreContext.executeAsyncTask(() -> {
				DMVPhoneModel.loginVPhoneServer(account, token, 1, getApplicationContext(), mLoginVoipCallback);
			});
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Back from another screen, such as signing in: the open button needs the account's doors.
		if (isLogin())
		{
			requestAccountEKeys((HomeFragmentCallback) mHomeFragment);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Listens for broadcasts with this action, which carry either a cid or a MessageData
		// payload handled by mPushMessageReceiver.
		IntentFilter filter = new IntentFilter("valnedex.com.linklive.pushmessage");
		registerReceiver(mPushMessageReceiver, filter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mPushMessageReceiver);
	}

	private void showMessageNotification(@NonNull String title, @NonNull String content, PendingIntent intent)
	{
		// Builds a notification from the message title and content whose tap opens the given
		// pending intent.
		NotificationUtil notificationUtil = NotificationUtil.newInstance(getApplicationContext());
		notificationUtil.initNotification("link_live_message", title, false);
		notificationUtil.setContentText(content);
		notificationUtil.setContentIntent(intent);
		notificationUtil.showNotify();
		Logger.d(TAG, "###############" + content + "$$$$$$$$$$$$" + title);
	}

	/**
	 * A non-empty cid extra is uploaded; otherwise a MessageData is shown only when its cid is
	 * empty, the literal "null", or equal to the stored community id (read under the key
	 * "commnunity_id").
	 */
	private BroadcastReceiver mPushMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String cid = intent.getStringExtra("cid");
			if (!TextUtils.isEmpty(cid))
			{
				uploadDeviceCID(cid);
			}
			else
			{
				MessageData msg = (MessageData) intent.getSerializableExtra("data");
				if (msg != null && (TextUtils.isEmpty(msg.getCid())
						|| msg.getCid().equals("null") || mPreferencesManager.get("commnunity_id", "").equals(msg.getCid())))
				{
					Intent messageIntent = null;
					// The notify value picks the screen the notification opens; a value matching
					// no case leaves messageIntent null and no notification is shown.
					switch (msg.getNotifyValue())
					{
						case BasePushService.PushValue.PUSH_VALUE_BILL:
							messageIntent = new Intent(getApplicationContext(), OnlineChargeActivity.class);
							break;

						case BasePushService.PushValue.PUSH_VALUE_KEY:
							messageIntent = new Intent(getApplicationContext(), AcceptKeyActivity.class);
							break;

						case BasePushService.PushValue.PUSH_VALUE_ANNOUNCEMENT:
							messageIntent = new Intent(getApplicationContext(), WebViewActivity.class);
							messageIntent.putExtra("url", "https://admin.community-app.example/linklive/mobile/gginfo.html");
							messageIntent.putExtra("data_id", msg.getNotifyData());
							break;

						case BasePushService.PushValue.PUSH_VALUE_REPAIR:
							messageIntent = new Intent(getApplicationContext(), RepairDetailActivity.class);
							messageIntent.putExtra("data", msg.getNotifyData());
							break;

						// MESSAGE LIST
						case 4:
							messageIntent = new Intent(getApplicationContext(), MessageActivity.class);
							break;
					}
					if (messageIntent != null)
					{
						// The request code is fixed and FLAG_UPDATE_CURRENT is set, so a later
						// message for the same target activity replaces the extras of an earlier
						// pending intent.
						PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 9999, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						showMessageNotification(msg.getTitle(), msg.getContent(), pendingIntent);
					}
				}
			}
		}
	};

	/**
	 * 登录VoIP服务器的结果回调
	 */
	private DMModelCallBack.DMCallback mLoginVoipCallback = new DMModelCallBack.DMCallback()
	{
		// The VoIP login result is only logged; no screen state depends on it.
		@Override
		public void setResult(int result, DMException e)
		{
			if (e == null)
			{
				Log.d(TAG, "Login voip server success!");
			}
			else
			{
				Log.d(TAG, "Login voip server failed!");
			}
		}
	};

	/**
	 * The login screen is opened on top of this one, which is why onRestart reloads keys after
	 * returning.
	 */
	private void startLoginActivity()
	{
		startActivity(new Intent(this, LoginActivity.class));
	}

	/**
	 * The home fragment hears about the tab change first, then all four buttons are reset to gray
	 * and unpressed icons before the chosen one is highlighted.
	 */
	private void toggleFragment(@TabBarIndex int index)
	{
		((HomeFragmentCallback) mHomeFragment).onTabChanged(index);

		int grayColor = Color.parseColor("#999999");
		int orangeColor = Color.parseColor("#fda414");
		mHomeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.toolbar_main), null, null);
		mHomeButton.setTextColor(grayColor);
		mServiceButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.toolbar_service), null, null);
		mServiceButton.setTextColor(grayColor);
		mShoppingButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.toolbar_moment), null, null);
		mShoppingButton.setTextColor(grayColor);
		mMineButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.toolbar_personal), null, null);
		mMineButton.setTextColor(grayColor);
		// The chosen fragment is shown and every other is hidden, each in its own transaction; an
		// index outside 0 to 3 hides every fragment and highlights no button.
		for (int i = 0; i < mFragmentList.size(); ++i)
		{
			if (i == index)
			{
				getSupportFragmentManager().beginTransaction().show(mFragmentList.get(index)).commit();
			}
			else
			{
				getSupportFragmentManager().beginTransaction().hide(mFragmentList.get(i)).commit();
			}
		}
		switch (index)
		{
			case TabBarIndex.HOME:
				mHomeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.toolbar_main_pressed), null, null);
				mHomeButton.setTextColor(orangeColor);
				break;

			case TabBarIndex.SERVICE:
				mServiceButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.toolbar_service_pressed), null, null);
				mServiceButton.setTextColor(orangeColor);
				break;

			case TabBarIndex.SHOPPING:
				mShoppingButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.toolbar_moment_pressed), null, null);
				mShoppingButton.setTextColor(orangeColor);
				break;

			case TabBarIndex.MINE:
				mMineButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.toolbar_personal_pressed), null, null);
				mMineButton.setTextColor(orangeColor);
				break;
		}
	}

	private void syncDataFromServer()
	{
		// Offline, only the home fragment's error state and a toast follow; online, the community
		// step depends on stored data, but the key, banner, announcement, activity, group-buy and
		// update requests always run.
		if (NetworkUtil.isNetworkConnected(getApplicationContext()))
		{
			final String communityId = mPreferencesManager.get("commnunity_id", "");
			final String communityName = mPreferencesManager.get("commnunity_name", "");
			// Without both a stored community id and name, selection is forced with canBack set to
			// false, and its result later triggers another sync.
			if (!TextUtils.isEmpty(communityId) && !TextUtils.isEmpty(communityName))
			{
				requestCommunityList((HomeFragmentCallback) mHomeFragment, (ServiceFragmentCallback) mServiceFragment);
			}
			else
			{
				Intent intent = new Intent(this, CommunitySelectActivity.class);
				intent.putExtra("canBack", false);
				startActivityForResult(intent, COMMUNITY_SELECT_CODE);
			}
			requestAccountEKeys((HomeFragmentCallback) mHomeFragment);
			requestBannerList((HomeFragmentCallback) mHomeFragment);
			requestAnnouncementList((HomeFragmentCallback) mHomeFragment);
			requestActivityList((HomeFragmentCallback) mHomeFragment);
			requestGroupBuyList((HomeFragmentCallback) mHomeFragment);
			checkAppUpdate();
		}
		else
		{
			((HomeFragmentCallback) mHomeFragment).onNetworkError();
			Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
		}
	}

	private void requestBannerList(HomeFragmentCallback homeFragmentCallback)
	{
		// Shared pattern for the request methods: parameters built from preferences, a POST, an
		// HttpResponse whose data list of maps is converted item by item, and a UI-thread hand-off
		// on success.
		mCoreContext.executeAsyncTask(() -> {
			try
			{
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				String res = mHttpService.post("https://api.community-app.example/property/banner/queryList.do", paramBuilder.toString());
				HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
				if (httpResponse.isSuccess())
				{
					List<LinkedHashMap> dataList = ((List<LinkedHashMap>) httpResponse.getData());
					final List<Banner> bannerList = new ArrayList<>();
					for (int i = 0; i < dataList.size(); i++)
					{
						Banner data = JacksonUtil.convertValue(dataList.get(i), Banner.class);
						bannerList.add(data);
					}
					if (homeFragmentCallback != null)
					{
						runOnUiThread(() -> homeFragmentCallback.onBannerDataPrepared(bannerList));
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (homeFragmentCallback != null)
				{
					homeFragmentCallback.onNetworkError();
				}
			}
		});
	}

	private void requestAnnouncementList(HomeFragmentCallback homeFragmentCallback)
	{
		mCoreContext.executeAsyncTask(() -> {
			try
			{
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				// Asks only for announcements flagged as published, value 1.
				paramBuilder.addAttribute("isPublish", 1);
				String res = mHttpService.post("https://api.community-app.example/property/announcement/queryList.do", paramBuilder.toString());
				HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
				if (httpResponse.isSuccess())
				{
					List<Announcement> dataList = new ArrayList<>();
					List<LinkedHashMap> dataMapList = ((List<LinkedHashMap>) httpResponse.getData());
					for (int i = 0; i < dataMapList.size(); i++)
					{
						Announcement data = JacksonUtil.convertValue(dataMapList.get(i), Announcement.class);
						dataList.add(data);
					}
					if (homeFragmentCallback != null)
					{
						runOnUiThread(() -> homeFragmentCallback.onNoticeDataPrepared(dataList));
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (homeFragmentCallback != null)
				{
					homeFragmentCallback.onNetworkError();
				}
			}
		});
	}

	private void requestActivityList(HomeFragmentCallback homeFragmentCallback)
	{
		mCoreContext.executeAsyncTask(() -> {
			try
			{
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				// Limits the home list to 3 activities.
				paramBuilder.addAttribute("pageSize", "3");
				String res = mHttpService.post("https://api.community-app.example/shop/activity/queryList.do", paramBuilder.toString());
				HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
				if (httpResponse.isSuccess())
				{
					List<ActivityData> dataList = new ArrayList<>();
					List<LinkedHashMap> dataMapList = ((List<LinkedHashMap>) httpResponse.getData());
					for (int i = 0; i < dataMapList.size(); i++)
					{
						ActivityData data = JacksonUtil.convertValue(dataMapList.get(i), ActivityData.class);
						dataList.add(data);
					}
					runOnUiThread(() -> homeFragmentCallback.onActivityDataPrepared(dataList));
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (homeFragmentCallback != null)
				{
					homeFragmentCallback.onNetworkError();
				}
			}
			((HomeFragmentCallback) mHomeFragment).onRequestComplete();
		});
	}

	/**
	 * 请求门禁卡列表
	 */
	private void requestAccountEKeys(HomeFragmentCallback homeFragmentCallback)
	{
		// On success the key list is cleared and refilled on the worker thread; on failure, a
		// login-expired code sends the user to login and a non-empty status other than "200" shows
		// the server-offline toast, and both can happen for one response.
		mCoreContext.executeAsyncTask(() -> {
			try
			{
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				String res = mHttpService.post("https://api.community-app.example/property/key/eKeyList.do", paramBuilder.toString());
				HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
				if (httpResponse.isSuccess())
				{
					List<LinkedHashMap> dataList = ((List<LinkedHashMap>) httpResponse.getData());
					mEKeyList.clear();
					for (int i = 0; i < dataList.size(); i++)
					{
						EKey data = JacksonUtil.convertValue(dataList.get(i), EKey.class);
						mEKeyList.add(data);
					}
				}
				else
				{
					runOnUiThread(() -> {
						if (CodeConst.CODE_LOGIN_EXPIRE.equals(httpResponse.getCode()))
						{
							Toast.makeText(getApplicationContext(), R.string.app_login_expire, Toast.LENGTH_SHORT).show();
							startLoginActivity();
						}
						if (!TextUtils.isEmpty(httpResponse.getStatus()) && !httpResponse.getStatus().equals("200"))
						{
							Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show();
							if (homeFragmentCallback != null)
							{
								homeFragmentCallback.onNetworkError();
							}
						}
					});
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (homeFragmentCallback != null)
				{
					homeFragmentCallback.onNetworkError();
				}
			}
		});
	}

	private void requestCommunityList(HomeFragmentCallback homeFragmentCallback, ServiceFragmentCallback serviceFragmentCallback)
	{
		mCoreContext.executeAsyncTask(() -> {
			try
			{
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				// The stored community id is sent as "id" only when it is non-empty.
				String communityId = mPreferencesManager.get("commnunity_id", "");
				if (!TextUtils.isEmpty(communityId))
				{
					paramBuilder.addAttribute("id", communityId);
				}
				String res = mHttpService.post("https://api.community-app.example/property/community/queryList.do", paramBuilder.toString());
				HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
				if (httpResponse.isSuccess())
				{
					List<LinkedHashMap> dataList = ((List<LinkedHashMap>) httpResponse.getData());
					List<Community> communityList = new ArrayList<>();
					for (int i = 0; i < dataList.size(); i++)
					{
						Community data = JacksonUtil.convertValue(dataList.get(i), Community.class);
						communityList.add(data);
					}
					// use the first community returned by the server
					if (!communityList.isEmpty())
					{
						// The first community's function ids go out as a JSON array under
						// "idList", and the function response replaces httpResponse, so the check
						// below sees whichever request ran last.
						Community firstCommunity = communityList.get(0);
						// request function list
						ParamBuilder functionParamBuilder = ParamBuilder.newInstance(mPreferencesManager);
						final JSONArray jsonArray = new JSONArray();
						Integer[] functionIds = firstCommunity.getFunctionConfig();
						for (Integer id : functionIds)
						{
							jsonArray.put(id);
						}
						functionParamBuilder.addAttribute("idList", jsonArray);
						String functionQueryRes = mHttpService.post("https://api.community-app.example/property/appFunction/queryList.do", functionParamBuilder.toString());
						httpResponse = JacksonUtil.readValue(functionQueryRes, HttpResponse.class);
						if (httpResponse.isSuccess())
						{
							List<LinkedHashMap> functionDataList = ((List<LinkedHashMap>) httpResponse.getData());
							List<AppFunctionData> functionList = new ArrayList<>();
							for (int j = 0; j < functionDataList.size(); j++)
							{
								AppFunctionData dataItem = JacksonUtil.convertValue(functionDataList.get(j), AppFunctionData.class);
								functionList.add(dataItem);
							}
							runOnUiThread(() -> {
								homeFragmentCallback.onCommunityDataPrepared(firstCommunity.getName(), functionList);
								serviceFragmentCallback.onFunctionDataPrepared(functionList);
							});
						}
					}
				}
				// The timeout toast appears when the community request failed or, if it ran, the
				// function request failed; an empty community list keeps the first success and
				// shows nothing.
				if (!httpResponse.isSuccess())
				{
					runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (homeFragmentCallback != null)
				{
					homeFragmentCallback.onNetworkError();
				}
			}
		});
	}

	private void requestGroupBuyList(HomeFragmentCallback homeFragmentCallback)
	{
		mCoreContext.executeAsyncTask(() -> {
			try
			{
				ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
				// Asks only for group buys whose deadline has not passed.
				paramBuilder.addAttribute("beforeDeadline", "true");
				String res = mHttpService.post("https://api.community-app.example/shop/group/queryList.do", paramBuilder.toString());
				HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
				if (httpResponse.isSuccess())
				{
					List<LinkedHashMap> dataList = ((List<LinkedHashMap>) httpResponse.getData());
					List<GroupBuyData> popularCommodity = new ArrayList<>();
					for (int i = 0; i < dataList.size(); i++)
					{
						GroupBuyData data = JacksonUtil.convertValue(dataList.get(i), GroupBuyData.class);
						popularCommodity.add(data);
					}
					runOnUiThread(() -> homeFragmentCallback.onGroupDataPrepared(popularCommodity));
				}
				else {
					runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.app_request_timeout, Toast.LENGTH_SHORT).show());
				}
			}
			catch (IOException e)
			{
				if (homeFragmentCallback != null)
				{
					homeFragmentCallback.onNetworkError();
				}
			}
		});
	}

	/**
	 * Reads the slots recent_use0 to recent_use3 in order and stops at the first null, so with
	 * slots 0 and 1 filled and 2 empty it returns two items even if slot 3 is set.
	 */
	private List<AppFunctionData> getFunctionList()
	{
		List<AppFunctionData> cacheList = new ArrayList<>();
		for (int i = 0; i < MAX_RECENT_USE_SIZE; i++)
		{
			AppFunctionData data = (AppFunctionData) mPreferencesManager.readObject("recent_use" + i);
			if (data == null)
			{
				break;
			}
			cacheList.add(data);
		}
		return cacheList;
	}

	/**
	 * The cid is sent only for a logged-in account; a rejected upload or an IOException is only
	 * logged.
	 */
	private void uploadDeviceCID(String cid)
	{
		if (isLogin())
		{
			mCoreContext.executeAsyncTask(() -> {
				try
				{
					ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
					paramBuilder.addAttribute("cid", cid);
					String res = mHttpService.post("https://api.community-app.example/account/mobile/updateInfo.do", paramBuilder.toString());
					HttpResponse httpResponse = JacksonUtil.readValue(res, HttpResponse.class);
					if (!httpResponse.isSuccess())
					{
						Logger.d(TAG, "CID服务器同步失败");
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			});
		}
	}

	private void oneStepOpen()
	{
		// Without keys from requestAccountEKeys there is nothing to match a scan against, so no
		// scan starts.
		if (mEKeyList.isEmpty())
		{
			Toast.makeText(getApplicationContext(), R.string.key_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(getApplicationContext(), R.string.door_opening, Toast.LENGTH_SHORT).show();
		mCoreContext.executeAsyncBackgroundTask(() -> {
			// The scan runs as a background task and reports devices to mScanCallBack; only a
			// non-zero return from scanDevice shows the failure toast.
			int ret = LibDevModel.scanDevice(getApplicationContext(), false, 1200, mScanCallBack);
			if (ret != 0)
			{
				runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.scan_failed, Toast.LENGTH_LONG).show());
			}
		});
	}

	private ScanCallback mScanCallBack = new ScanCallback()
	{
		@Override
		public void onScanResult(ArrayList<String> sns, ArrayList<Integer> rssis)
		{
			// Maps each key's position in mEKeyList to the signal strength of the scanned device
			// whose serial matches that key's device serial.
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			int index = 0;
			// Starts at -1000 so the first reading above it wins; with {0:-70, 2:-55} the loop
			// settles on index 2.
			int best_rssi = -1000;//rssi
			if (sns.size() > 0)
			{
				for (int i = 0; i < sns.size(); i++)
				{
					for (int j = 0; j < mEKeyList.size(); j++)
					{
						if (sns.get(i).equals(mEKeyList.get(j).getDevSn()))
						{
							map.put(j, rssis.get(i));
						}
					}
				}
			}
			if (map.size() > 0)
			{
				Iterator<Integer> it = map.keySet().iterator();
				while (it.hasNext())
				{
					Integer key = it.next();
					// Only a strictly stronger reading replaces the current pick, so on a tie the
					// key iterated first by the HashMap stays chosen.
					if (best_rssi < map.get(key))
					{
						best_rssi = map.get(key);
						index = key;
					}
				}
			}
			else
			{
				Log.d(TAG, "没有配备的设备"
						+ getResources().getString(R.string.open_fail));
				return;
			}
			// Guards the list access in case mEKeyList changed between the scan and this callback.
			if (index < 0 || index >= mEKeyList.size())
			{
				return;
			}
			// The chosen key builds its own LibDevModel for the open request, and the open result
			// is only logged.
			LibDevModel libDevModel = mEKeyList.get(index).newLibDevModelInstance();
			LibDevModel.openDoor(mContext, libDevModel, new LibInterface.ManagerCallback()
			{
				@Override
				public void setResult(int resultCode, Bundle bundle)
				{
					// 0: success, 48: time out
					switch (resultCode)
					{
						case 0:
							Log.d(TAG, getResources().getString(R.string.open_success));
							break;
						case 48:
							Log.d(TAG, getResources().getString(R.string.open_time_out));
							break;
						default:
							Log.d(TAG, getResources().getString(R.string.open_fail));
					}
				}
			});
		}

		// Per-device results delivered during the scan are ignored; only the full result list is
		// used.
		@Override
		public void onScanResultAtOnce(String sn, int rssi)
		{
		}
	};

	public boolean isLogin()
	{
		// Login state means only that an account_data object is stored; every login gate in this
		// class relies on it.
		AccountData accountData = (AccountData) mPreferencesManager.readObject("account_data");
		return accountData != null;
	}

	private void checkAppUpdate()
	{
		mCoreContext.executeAsyncTask(() -> {
			try
			{
				// Any difference between the installed and published version names triggers the
				// prompt, so "1.2.0" against "1.1.9" also asks to update.
				String currentVersionName = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0).versionName;
				String updateRes = mHttpService.post("https://admin.community-app.example/apk/update.json", "");
				UpdateVersion updateVersion = JacksonUtil.readValue(updateRes, UpdateVersion.class);
				if (!updateVersion.getVersion().equals(currentVersionName))
				{
					runOnUiThread(() -> {
						// The dialog is created on the UI thread; confirming starts the download
						// and then closes the dialog.
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setTitle(R.string.app_update_title);
						dialog.setMessage(R.string.app_update_message);
						dialog.setPositiveButton(R.string.app_update_confirm, (dialogInterface, which) -> {
							startDownloadApk(updateVersion.getFilePath(), updateVersion.getFileName());
							dialogInterface.dismiss();
							Toast.makeText(getApplicationContext(), "已经开始下载...", Toast.LENGTH_SHORT).show();
						});
						dialog.setNegativeButton(R.string.app_update_cancel, (dialogInterface, which) -> dialogInterface.dismiss());
						dialog.create().show();
					});
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		});
	}

	private void startDownloadApk(String url, String fileName)
	{
		// The progress notification is shown at 0% before the background download begins.
		NotificationUtil notificationUtil = NotificationUtil.newInstance(getApplicationContext());
		notificationUtil.initNotification("link_live_download", "正在下载更新包", true);
		notificationUtil.setContentText("下载进度:" + 0 + "%");
		notificationUtil.setProgress(0);
		notificationUtil.showNotify();

		mCoreContext.executeAsyncBackgroundTask(() -> {
			try
			{
				URL urlDownload = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) urlDownload.openConnection();
				urlConnection.setConnectTimeout(5000);
				int contentLength = urlConnection.getContentLength();
				// The package is saved in a linklive folder on external storage, created when it
				// is missing.
				String path = Environment.getExternalStorageDirectory() + "/linklive/";
				File file = new File(path);
				if (!file.exists())
				{
					file.mkdirs();
				}
				// Only the last path segment of fileName is kept, so "dir/app.apk" is saved as
				// "app.apk" inside that folder.
				File savedFile = new File(file, new File(fileName).getName());
				FileOutputStream outputStream = new FileOutputStream(savedFile);
				InputStream inputStream = urlConnection.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				byte[] buffer = new byte[1024];
				int count = 0;
				int length;
				while ((length = bis.read(buffer)) != -1)
				{
					count += length;
					outputStream.write(buffer, 0, length);
					// Progress is kept to one decimal: 1000 of 3000 bytes gives floor(333.3)/10 =
					// 33.3%, and the notification bar gets 33.
					double actualProgress = Math.floor((count * 1000D) / contentLength) / 10D;
					notificationUtil.setContentText("下载进度:" + actualProgress + "%");
					notificationUtil.setProgress((int) actualProgress);
					notificationUtil.showNotify();
				}
				notificationUtil.setContentTitle("下载完成");
				notificationUtil.showNotify();
				bis.close();
				outputStream.close();
				inputStream.close();
				// The package is offered for install only when isSignedAsThisApp accepts it;
				// otherwise the downloaded file is deleted.
				if (isSignedAsThisApp(savedFile))
				{
					runOnUiThread(() -> installApk(savedFile.getAbsolutePath()));
				}
				else
				{
					savedFile.delete();
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		});
	}

	private boolean isSignedAsThisApp(File apkFile)
	{
		PackageManager pm = getPackageManager();
		// Returns false when the archive cannot be read, carries no signatures, or names another
		// package; only then are the signature arrays compared.
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element and in order, so
			// a different count or order also fails.
			return ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * 安装APK文件
	 */
	private void installApk(String apkPath)
	{
		// Paths that are null or do not end in ".apk" are ignored.
		if (apkPath != null && apkPath.endsWith(".apk"))
		{
			// From Android N on the installer receives a FileProvider content Uri with read
			// permission granted; earlier versions receive a plain file Uri.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				File file = new File(apkPath);
				Uri apkUri = FileProvider.getUriForFile(getApplicationContext(),
						"valnedex.com.linklive.provider", file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	/**
	 * 拨打电话（直接拨打）
	 * @param phoneNum 电话号码
	 */
	private void callPhone(String phoneNum){
		// ACTION_CALL dials without showing the dialer, so it is started only when CALL_PHONE is
		// already granted; this method never requests the permission.
		Intent intent = new Intent(Intent.ACTION_CALL);
		Uri data = Uri.parse("tel:" + phoneNum);
		intent.setData(data);
		if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
			startActivity(intent);
		else
			Toast.makeText(getApplicationContext(),R.string.manager_list_require_call_permission, Toast.LENGTH_SHORT).show();
	}

}
