/*
 * Profile tab that shows the signed-in account's name and avatar and forwards taps on its entries
 * to the hosting activity. onAttach requires the host to implement FragmentOnClickListener and
 * keeps it weakly. onCreateView binds one shared click handler to every id in CLICKABLE_IDS.
 * Whenever the page becomes visible, through onResume or by being unhidden, refreshAccount reads
 * the stored account object through MainActivity and updates both views.
 */
package valnedex.com.linklive.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import valnedex.com.linklive.R;
import valnedex.com.linklive.activity.MainActivity;
import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.constant.DomainConst;
import valnedex.com.linklive.view.AvatarCircleView;

/**
 * "我的"页：头像、昵称和各功能入口，点击交给FragmentOnClickListener.onItemClicked
 */
public class PersonalFragment extends Fragment {

    private static final String IS_LOGIN = "is_login";
    /**
     * Every id here must exist in fragment_personal, because onCreateView calls setOnClickListener
     * on each lookup without a null check.
     */
    private static final int[] CLICKABLE_IDS = {R.id.circle_view_head_image, R.id.text_view_nick_name,
            R.id.rl_mine_moment, R.id.rl_mine_keys, R.id.rl_mine_activity, R.id.rl_mine_order,
            R.id.rl_mine_repair, R.id.rl_mine_coupon, R.id.rl_mine_vehicle, R.id.rl_mine_line,
            R.id.rl_mine_cooperation, R.id.rl_mine_feedback, R.id.rl_mine_about, R.id.rl_mine_settings};

    /**
     * Held weakly so the fragment does not keep the activity alive. It is cleared in onDetach,
     * which is why the click handler checks for null before calling get.
     */
    private WeakReference<FragmentOnClickListener> mListenerRF;
    private AvatarCircleView mHeadImageView;
    private TextView mNickNameTV;

    public static PersonalFragment newInstance(boolean isLogin) {
        PersonalFragment instance = new PersonalFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_LOGIN, isLogin);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails at attach time instead of silently ignoring taps
        // later.
        if (context instanceof FragmentOnClickListener) {
            mListenerRF = new WeakReference<>((FragmentOnClickListener) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentOnClickListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_personal, container, false);
        mHeadImageView = root.findViewById(R.id.circle_view_head_image);
        mNickNameTV = root.findViewById(R.id.text_view_nick_name);
        for (int id : CLICKABLE_IDS) {
            // The listener receives the clicked view, so it tells the entries apart by v.getId().
            root.findViewById(id).setOnClickListener(v -> {
                FragmentOnClickListener listener = mListenerRF == null ? null : mListenerRF.get();
                if (listener != null) {
                    listener.onItemClicked(v);
                }
            });
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAccount();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onResume does not run again when a fragment is merely shown after being hidden, so the
        // refresh also runs here.
        if (!hidden) {
            refreshAccount();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListenerRF = null;
    }

    /**
     * 登录状态可能在其他界面改变（登录、修改资料、退出），每次显示时重新读取
     */
    private void refreshAccount() {
        // The cast requires the host to be MainActivity, which supplies
        // readGlobalSharedPrefObject.
        MainActivity activity = (MainActivity) getActivity();
        // Skips the refresh once the fragment is detached or before onCreateView has found the
        // views.
        if (activity == null || mNickNameTV == null) {
            return;
        }
        AccountData accountData = (AccountData) activity.readGlobalSharedPrefObject("account_data");
        if (accountData == null) {
            mNickNameTV.setText(R.string.mine_login_hint);
            mHeadImageView.setImageResource(R.mipmap.ic_launcher_round);
        } else {
            mNickNameTV.setText(accountData.getAccount());
            // A null or empty avatar path falls back to the launcher icon. Otherwise the stored
            // path is appended to DomainConst.PICTURE_DOMAIN to form the image URL.
            if (accountData.getHeadImage() != null && !accountData.getHeadImage().isEmpty()) {
                mHeadImageView.setImageUrl(DomainConst.PICTURE_DOMAIN + accountData.getHeadImage());
            } else {
                mHeadImageView.setImageResource(R.mipmap.ic_launcher_round);
            }
        }
    }
}
