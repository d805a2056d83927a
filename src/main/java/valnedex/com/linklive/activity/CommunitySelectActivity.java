/*
 * Lets the user pick a community from one page of up to 100 fetched from the server in the
 * background. Each name gets an uppercase pinyin initial that feeds the sidebar index and the
 * sort, and the search box re-filters the full list by name or pinyin on every keystroke. Tapping
 * an entry stores its id and name in preferences and returns the name with RESULT_OK. The hardware
 * back key does nothing; the toolbar back appears only when the "canBack" extra is true (the
 * default) or after a network failure.
 */
package valnedex.com.linklive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.Community;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.view.selector.CitySortModel;
import valnedex.com.linklive.view.selector.PinyinComparator;
import valnedex.com.linklive.view.selector.PinyinUtils;
import valnedex.com.linklive.view.selector.SideBar;
import valnedex.com.linklive.view.selector.SortAdapter;

public class CommunitySelectActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTitleTV, mDialogTV;
    private ImageView mBackIV;
    private EditText mSearchET;
    private ListView mListView;
    private SideBar mSidebar;
    /**
     * Only page 1 is ever requested; nothing here increments it.
     */
    private int mCurrentPage = 1;
    private boolean mCanBack;

    // 小区列表
    private List<CitySortModel> mFilterCityModelList, mAllCityModelList;
    // 根据拼音来排列CityListView里面的数据类
    private SortAdapter mSortAdapter;
    // 分页大小
    private static final int PAGE_SIZE = 100;

    @Override
    protected void initDataIgnoreUi() {
        mFilterCityModelList = new ArrayList<>();
        mAllCityModelList = new ArrayList<>();
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {
        mCanBack = bundle.getBoolean("canBack", true);
    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mSearchET = fvb(R.id.edit_text_search);
        mSidebar = fvb(R.id.side_bar);
        mListView = fvb(R.id.list_view);
        mDialogTV = fvb(R.id.dialog);
    }

    @Override
    protected void assembleViewClickAffairs() {
        if(mCanBack) {
            mBackIV.setVisibility(View.VISIBLE);
            mBackIV.setOnClickListener(this);
        } else {
            mBackIV.setVisibility(View.INVISIBLE);
        }
        mSidebar.setOnTouchingLetterChangedListener(s -> {
            // 该字母首次出现的位置
            int position = mSortAdapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                mListView.setSelection(position + 1);
            }
        });
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The positions check guards against a tap that no longer matches the filtered list;
            // the preference keys are used as spelled.
            if(position >= 0 && position < mFilterCityModelList.size()) {
                mPreferencesManager.put("commnunity_id", mFilterCityModelList.get(position).getId());
                mPreferencesManager.put("commnunity_name", mFilterCityModelList.get(position).getName());
                Intent intent = new Intent();
                intent.putExtra("data", mFilterCityModelList.get(position).getName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        mSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke re-filters from the full list, so deleting characters widens the
                // results again.
                filterData(mSearchET.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.community_select_title);
        mSidebar.setTextView(mDialogTV);
        // The adapter starts over the still-empty full list; filledData later replaces its
        // contents through updateListView.
        mListView.setAdapter(mSortAdapter = new SortAdapter(this, mAllCityModelList));
        requestCommunityList();
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_community_select;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    // 返回键在此页面不起作用
    @Override
    public void onBackPressed() {
    }

    /**
     * 为ListView填充数据
     */
    private void filledData(ArrayList<Community> data) {
        mFilterCityModelList.clear();
        ArrayList<String> indexList = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            CitySortModel sortModel = new CitySortModel();
            sortModel.setId(data.get(i).getId());
            sortModel.setName(data.get(i).getName());
            // 汉字转换成拼音
            String pinyin = PinyinUtils.getPingYin(data.get(i).getName());
            // The first pinyin character, uppercased, becomes the sort letter; pinyin "beiyuan"
            // gives "B". A name whose pinyin starts with a digit or symbol gets no sort letter and
            // adds nothing to the sidebar index.
            String sortString = pinyin.substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
                // Each letter is added to the index only once; the index is then sorted A to Z for
                // the sidebar.
                if (!indexList.contains(sortString)) {
                    indexList.add(sortString);
                }
            }
            mAllCityModelList.add(sortModel);
        }
        // Before any search, the shown list is the whole loaded list.
        mFilterCityModelList.addAll(mAllCityModelList);
        // 排序
        Collections.sort(indexList);
        // 给sidebar字母索引赋值
        mSidebar.setIndexText(indexList);
        // 根据a-z进行排序
        Collections.sort(mFilterCityModelList, new PinyinComparator());
        mSortAdapter.updateListView(mFilterCityModelList);
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterData(String filterStr) {
        mFilterCityModelList.clear();
        // Empty input restores everything. Otherwise the match is a case-insensitive substring of
        // the name or of its pinyin, so typing "bei" keeps a name whose pinyin is "beiyuan".
        if (TextUtils.isEmpty(filterStr)) {
            mFilterCityModelList.addAll(mAllCityModelList);
        } else {
            for (CitySortModel sortModel : mAllCityModelList) {
                String name = sortModel.getName();
                if (name.toUpperCase().indexOf(filterStr.toString().toUpperCase()) != -1
                        || PinyinUtils.getPingYin(name).toUpperCase().contains(filterStr.toString().toUpperCase())) {
                    mFilterCityModelList.add(sortModel);
                }
            }
        }
        // 根据a-z进行排序
        Collections.sort(mFilterCityModelList, new PinyinComparator());
        mSortAdapter.updateListView(mFilterCityModelList);
    }

    private void requestCommunityList() {
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder builder = ParamBuilder.newInstance(mPreferencesManager);
                builder.addAttribute("page", mCurrentPage);
                builder.addAttribute("pageSize", PAGE_SIZE);
                String httpResult = mHttpService.post("https://api.shop-portal.example/property/community/queryList.do",
                        builder.toString());
                HttpResponse response = JacksonUtil.readValue(httpResult, HttpResponse.class);
                if(response.isSuccess()) {
                    //noinspection unchecked
                    List<Object> data = (List<Object>) response.getData();
                    ArrayList<Community> communities = new ArrayList<>();
                    for (int i = 0; i < data.size(); i++) {
                        Community community = JacksonUtil.convertValue(data.get(i), Community.class);
                        communities.add(community);
                    }
                    if (!communities.isEmpty()) {
                        runOnUiThread(() -> filledData(communities));
                    }
                } else {
                    // A response without success shows the timeout message, and the back button
                    // stays as set up.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                            R.string.app_request_timeout, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), R.string.app_server_offline, Toast.LENGTH_SHORT).show();
                    // With no list to choose from, the back button lets the user leave.
                    mBackIV.setVisibility(View.VISIBLE);
                    mBackIV.setOnClickListener(this);
                });
            }
        });
    }
}
