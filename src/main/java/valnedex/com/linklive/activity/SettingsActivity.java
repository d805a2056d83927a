/*
 * A settings screen that shows the cache size, a masked telephone number and a nickname from
 * stored preferences, and offers two switches whose states are saved straight back to preferences.
 * Clicks are routed through one onClick switch keyed by view id: back closes the screen, logout
 * blanks the stored account entries, and the clear-cache row empties the cache once per screen
 * instance. Views are looked up in viewAffairs, and the listener and data methods use those
 * fields, so viewAffairs must run before both of them.
 */
package valnedex.com.linklive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.loopeer.shadow.ShadowView;

import valnedex.com.linklive.R;
import valnedex.com.linklive.utils.CacheCleanUtil;
import valnedex.com.linklive.utils.MobileUtil;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Becomes true after the first clear, so repeated taps on the clear-cache row skip
     * CacheCleanUtil and only show the toast.
     */
    private boolean isCleaned;
    private ImageView mBackIV;
    private TextView mLogoutTV;
    private TextView mTitleTV;
    private ShadowView mLogoutCV;
    private TextView mCacheSizeTV;
    private TextView mNickNameTV;
    private TextView mTelephoneTV;
    private RelativeLayout mClearCacheRL;
    private RelativeLayout mBindWechatRL;
    private RelativeLayout mChangeTelephoneRL;
    private Switch mMessageOnSW;
    private Switch mNearOpenSW;

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    protected void initDataIgnoreUi() {
        // Starts false, so the first tap on the clear-cache row really clears the cache.
        isCleaned = false;
    }

    @Override
    protected void viewAffairs() {
        mBackIV = fvb(R.id.toolbar_back);
        mTitleTV = fvb(R.id.toolbar_title);
        mLogoutTV = fvb(R.id.text_view);
        mLogoutCV = fvb(R.id.card_view);
        mClearCacheRL = fvb(R.id.rl_clear_cache);
        mChangeTelephoneRL = fvb(R.id.rl_change_telephone);
        mBindWechatRL = fvb(R.id.rl_bind_wechat);
        mCacheSizeTV = fvb(R.id.tv_cache_size);
        mTelephoneTV = fvb(R.id.tv_telephone);
        mNickNameTV = fvb(R.id.tv_wechat_nick_name);
        mMessageOnSW = fvb(R.id.switch_message_on);
        mNearOpenSW = fvb(R.id.switch_near_open);
    }

    @Override
    protected void assembleViewClickAffairs() {
        // All five views share this activity as listener; onClick tells them apart by view id.
        mBackIV.setOnClickListener(this);
        mLogoutCV.setOnClickListener(this);
        mClearCacheRL.setOnClickListener(this);
        mChangeTelephoneRL.setOnClickListener(this);
        mBindWechatRL.setOnClickListener(this);
        // Each switch writes its state under the same key that initDataAfterUiAffairs reads, so
        // the stored value is what the switch shows next time.
        mMessageOnSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mPreferencesManager.put("message_notice", isChecked);
            }
        });
        mNearOpenSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mPreferencesManager.put("near_open", isChecked);
            }
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.settings_title);
        mLogoutTV.setText(R.string.settings_logout);
        try {
            // getTotalCacheSize can throw; the failure is only logged and the label keeps its
            // layout text. On success the size is wrapped in parentheses.
            mCacheSizeTV.setText("(" + CacheCleanUtil.getTotalCacheSize(getApplicationContext()) + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing entries fall back to an empty string, which is also what logout writes.
        final String telephone = mPreferencesManager.get("telephone", "");
        final String nickName = mPreferencesManager.get("nick_name", "");
        mTelephoneTV.setText(MobileUtil.getMaskedTelephone(telephone));
        mNickNameTV.setText(nickName);
        // If the listeners are already attached, setChecked fires them only when the state
        // changes, and they write back the value just read.
        mMessageOnSW.setChecked(mPreferencesManager.get("message_notice", false));
        mNearOpenSW.setChecked(mPreferencesManager.get("near_open", false));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.card_view:
                // Logout overwrites each account entry with an empty string instead of removing
                // it, so later reads with a "" default see the same value either way.
                mPreferencesManager.put("access_token", "");
                mPreferencesManager.put("account_data", "");
                mPreferencesManager.put("account_id", "");
                mPreferencesManager.put("telephone", "");
                mPreferencesManager.put("nick_name", "");
                mPreferencesManager.put("icon", "");
                mPreferencesManager.put("gender", "");
                mPreferencesManager.put("address", "");
                mPreferencesManager.put("ximo_voip_token", "");
                finish();
                break;
            case R.id.rl_clear_cache:
                // Only the first tap clears. The label is set to a fixed "0.00MB" rather than
                // being measured again.
                if (!isCleaned) {
                    isCleaned = true;
                    CacheCleanUtil.clearAllCache(getApplicationContext());
                    mCacheSizeTV.setText("0.00MB");
                }
                Toast.makeText(getApplicationContext(), R.string.settings_clear_complete, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_settings;
    }
}
