/*
 * Lets a user write a short post of up to 120 characters, attach up to 9 gallery images and
 * publish it, then opens MomentResultActivity with the outcome. Picked images live in
 * mSelectedImageList, which the grid adapter, the delete and preview handlers and the upload loop
 * all read and change. On publish, text-only posts go straight to requestPublish. With images,
 * each image first gets its own upload token and is uploaded to Qiniu, and the post is sent once
 * every upload callback has reported success. mLoadingAvi doubles as the in-flight flag, and
 * toastUploadFailMessage is the one place that hides it again.
 */
package valnedex.com.linklive.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.core.logger.Logger;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.BitmapUtil;
import valnedex.com.linklive.utils.DensityUtil;
import valnedex.com.linklive.utils.JacksonUtil;
import valnedex.com.linklive.utils.UUIDUtil;
import valnedex.com.linklive.view.bigimageview.ImageViewer;

/**
 * 业主圈动态发布页面
 *
 */
public class MomentPublishActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTitleTV;
    private TextView mMenuTV;
    private ImageView mBackIV;
    private TextView mCountTV;
    private RecyclerView mRecyclerView;
    private Switch mSwitch;
    private AVLoadingIndicatorView mLoadingAvi;
    private ImageRecyclerViewAdapter mRecyclerAdapter;

    private EditText mContentET;

    /**
     * Single source of truth for the chosen images; the adapter's display list and the upload loop
     * are both derived from it by index.
     */
    private List<LocalMedia> mSelectedImageList;
    /**
     * Mirrors the switch; read only when the request is built, so it adds onlyIn=true to the
     * published post.
     */
    private boolean isOnlyCurrent;


    private static final int MAX_INPUT_CHARACTOR = 120; // 最大输入文字字数
    private static final int MAX_IMAGE_SELECT = 9; // 最大选择图片张数

    private UploadManager mUploadManager;
    /**
     * Files above the 1 MB put threshold are sent in 512 KB chunks, e.g. a 3 MB image goes up as 6
     * chunks; smaller files go in one request.
     */
    private Configuration config = new Configuration.Builder()
            .chunkSize(512 * 1024)  //分片上传时，每片的大小
            .putThreshhold(1024 * 1024)  // 启用分片上传阀值
            .connectTimeout(10) // 链接超时
            .useHttps(true)  // 是否使用https上传域名
            .responseTimeout(60) // 服务器响应超时
            .zone(FixedZone.zone1) // 设置区域
            .build();

    @Override
    protected @LayoutRes
    int getLayoutResourceId() {
        return R.layout.activity_moment_publish;
    }

    @Override
    protected void initDataIgnoreUi() {
        // Built once per activity from the shared config; one manager serves every image upload of
        // a publish.
        mUploadManager = new UploadManager(config);
        mSelectedImageList = new ArrayList<>();
        isOnlyCurrent = false;
    }

    @Override
    protected void parseNonNullBundle(Bundle args) {

    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mMenuTV = fvb(R.id.toolbar_menu);
        mBackIV = fvb(R.id.toolbar_back);
        mCountTV = fvb(R.id.tv_count);
        mRecyclerView = fvb(R.id.recycler_view);
        mSwitch = fvb(R.id.switch_only_in);

        mContentET = fvb(R.id.edit_text_content);
        mLoadingAvi = fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);
        // Only stores the flag; nothing is sent until publish.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isOnlyCurrent = isChecked;
                Logger.i(TAG, isChecked ? "Checked" : "NotChecked");
            }
        });
        mContentET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is only refreshed while the text fits, so past 120 characters it
                // keeps showing its last value, e.g. 120/120.
                if (s.length() <= MAX_INPUT_CHARACTOR) {
                    mCountTV.setText(s.length() + "/" + MAX_INPUT_CHARACTOR);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.moment_publish_activity_title);
        mMenuTV.setText(R.string.moment_publish_activity_menu);

        // Cells are sized from the screen width so three fit per row; e.g. a 1080 px screen with
        // 45 px spacing gives (1080-180)/3 = 300 px wide and (1080-270)/3 = 270 px high.
        int screenWidth = DensityUtil.deviceDisplayWidth(getApplicationContext());
        int separateSpace = DensityUtil.dip2px(getApplicationContext(), 15);
        int imageWidth = (screenWidth - separateSpace * 4) / 3;
        int imageHeight = (screenWidth - separateSpace * 6) / 3;
        mRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        mRecyclerAdapter = new ImageRecyclerViewAdapter(imageWidth, imageHeight);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        // The grid's own size doesn't depend on its content, so changes don't force a layout of
        // the whole RecyclerView.
        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                // 关闭输入法
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before finishing so it doesn't stay open over the
                // previous screen.
                if (inputMethodManager.isActive())
                    inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                finish();
                break;
            case R.id.toolbar_menu:
                // 发布至服务接口
                requestPublishMoment();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    List<LocalMedia> selectedList = PictureSelector.obtainMultipleResult(data);
                    // New picks are appended to the existing selection, not replacing it; the
                    // gallery was opened with at most 9 minus the current count, which keeps the
                    // total within the limit.
                    mSelectedImageList.addAll(selectedList);
                    // Must follow every change to mSelectedImageList so the preview URL list and
                    // the grid match it again.
                    mRecyclerAdapter.refreshData();
                    break;
            }

        }
    }


    /**
     * Grid adapter over mSelectedImageList plus one trailing add tile while fewer than 9 images
     * are chosen; tapping a picture opens a full-screen viewer, tapping the add tile opens the
     * picker.
     */
    public class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageHolder> {

        /**
         * Fixed cell size in pixels, applied to every bound cell's frame.
         */
        private int itemWidth;
        private int itemHeight;
        /**
         * File URLs for the viewer, kept index-aligned with mSelectedImageList by refreshData.
         */
        private List<String> imageList;

        public ImageRecyclerViewAdapter(int width, int height) {
            super();
            itemWidth = width;
            itemHeight = height;
            imageList = new ArrayList<>();
        }

        public void refreshData() {
            imageList.clear();
            for (LocalMedia localMedia : mSelectedImageList) {
                String urlString = "file://" + localMedia.getCompressPath();
                imageList.add(urlString);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_image_selector, parent, false);
            return new ImageHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, final int position) {
            // Positions below the selection size show that image; the remaining position is the
            // add tile.
            if (position < mSelectedImageList.size() || (position == mSelectedImageList.size() && mSelectedImageList.size() == MAX_IMAGE_SELECT)) {
                String imagePath = mSelectedImageList.get(position).getCompressPath();
                // Decodes the compressed file and rounds its corners with radius 5 for the
                // thumbnail.
                Bitmap picturePreview = BitmapUtil.getRoundRectBitmap(BitmapFactory.decodeFile(imagePath), 5);
                holder.imageViewSelect.setImageBitmap(picturePreview);
                holder.imageViewDelete.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewSelect.setImageResource(R.mipmap.repair_image_more);
                holder.imageViewDelete.setVisibility(View.INVISIBLE);
            }
            // Every cell is forced to the computed width and height, whatever the item layout
            // declares.
            holder.holderFL.getLayoutParams().width = itemWidth;
            holder.holderFL.getLayoutParams().height = itemHeight;
            holder.itemView.setOnClickListener(v -> {
                // Only the add tile opens the picker; e.g. with 4 chosen it allows up to 5 more,
                // compressed, and the result returns through onActivityResult with CHOOSE_REQUEST.
                if (position == mSelectedImageList.size() && mSelectedImageList.size() < MAX_IMAGE_SELECT) {
                    int shouldChoose = MAX_IMAGE_SELECT - mSelectedImageList.size();
                    PictureSelector.create(MomentPublishActivity.this).openGallery(PictureMimeType.ofImage())
                            .compress(true)
                            .maxSelectNum(shouldChoose)
                            .forResult(PictureConfig.CHOOSE_REQUEST);
                } else {
                    // Any other cell opens the viewer on the file URL list at the tapped position;
                    // the formatter passes each URL through unchanged.
                    new ImageViewer.Builder<>(MomentPublishActivity.this, imageList)
                            .setFormatter(customUrl -> customUrl)
                            .allowSwipeToDismiss(true)
                            .setStartPosition(position)
                            .hideStatusBar(false)
                            .show();
                }
            });
            // Deletion asks for confirmation first; on confirm it removes the item at this bound
            // position and rebuilds the grid.
            holder.imageViewDelete.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(MomentPublishActivity.this);
                builder.setMessage(R.string.moment_publish_activity_alert_title);
                builder.setTitle(R.string.moment_publish_activity_alert_message);
                builder.setPositiveButton(R.string.app_confirm, (dialog, which) -> {
                    mSelectedImageList.remove(mSelectedImageList.get(position));
                    refreshData();
                });
                builder.setNegativeButton(R.string.app_update_cancel, (dialog, i) -> dialog.dismiss());
                builder.create().show();
            });
        }

        @Override
        public int getItemCount() {
            // With fewer than 9 images one extra cell is added for the add tile, e.g. 4 chosen
            // gives 5 cells; at 9 the add tile disappears.
            if (mSelectedImageList.size() < MAX_IMAGE_SELECT) {
                return mSelectedImageList.size() + 1;
            } else {
                return mSelectedImageList.size();
            }
        }
    }

    /**
     * Spaces cells of a 3-column grid by column so each cell gets a total side offset of 2 ×
     * horizonSpace: with 10 px, column 0 gets 0/20, column 1 gets 10/10, column 2 gets 20/0, and
     * every cell gets verticalSpace below.
     */
    public class ImageItemDecoration extends RecyclerView.ItemDecoration {
        int horizonSpace;
        int verticalSpace;

        public ImageItemDecoration(int horizonSpace, int verticalSpace) {
            super();
            this.horizonSpace = horizonSpace;
            this.verticalSpace = verticalSpace;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.bottom = verticalSpace;
            switch (parent.getChildLayoutPosition(view) % 3) {
                case 0:
                    outRect.left = 0;
                    outRect.right = horizonSpace * 2;
                    break;
                case 1:
                    outRect.left = horizonSpace;
                    outRect.right = horizonSpace;
                    break;
                case 2:
                    outRect.left = horizonSpace * 2;
                    outRect.right = 0;
                    break;
            }
        }
    }

    /**
     * Looks up the views of one grid cell once so binding can reuse them.
     */
    public class ImageHolder extends RecyclerView.ViewHolder {

        FrameLayout holderFL;
        ImageView imageViewSelect;
        ImageView imageViewDelete;
        ImageView imageViewCover;

        public ImageHolder(@NonNull View itemView) {
            super(itemView);
            holderFL = itemView.findViewById(R.id.fl_holder);
            imageViewSelect = itemView.findViewById(R.id.iv_select);
            imageViewDelete = itemView.findViewById(R.id.iv_delete);
            imageViewCover = itemView.findViewById(R.id.iv_cover);
        }
    }

    /**
     * 发布动态至服务接口
     */
    private void requestPublishMoment() {
        String momentContent = mContentET.getText().toString();
        // Publishing needs text or at least one image; with neither, only a toast is shown.
        if (TextUtils.isEmpty(momentContent) && mSelectedImageList.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.moment_publish_activity_alert_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // A visible spinner means a publish is already running, so repeated taps are ignored until
        // toastUploadFailMessage hides it.
        if (mLoadingAvi.isShown()) {
            return;
        }
        mLoadingAvi.smoothToShow();
        // Network work runs off the UI thread; the content is read beforehand so the task uses the
        // text as it was at tap time.
        mCoreContext.executeAsyncTask(() -> {
            try {
                ParamBuilder paramBuilder = ParamBuilder.newInstance(mPreferencesManager);
                // 如果图片为空执行
                if (mSelectedImageList.isEmpty()) {
                    paramBuilder.addAttribute("content", momentContent);
                    requestPublish(paramBuilder);
                    return;
                }
                // 如果有图片，全部上传完成后再发布
                List<String> imageUrlList = new ArrayList<>();
                // Each image fetches a fresh token before its upload, so n images mean n token
                // requests followed by n uploads.
                for (LocalMedia localMedia : mSelectedImageList) {
                    final String tokenUrl = "https://api.app.example/property/qiniu/getToken.do?type=" + 0;
                    String responseStr = mHttpService.get(tokenUrl);
                    HttpResponse tokenResponse = JacksonUtil.readValue(responseStr, HttpResponse.class);
                    if (tokenResponse.isSuccess()) {
                        String uuid = UUIDUtil.createRandomUUID();
                        // A random UUID with a .jpg suffix is the storage key, so uploads don't
                        // collide on names.
                        String fileKey = uuid + ".jpg";
                        String token = (String) tokenResponse.getData();
                        String imagePath = localMedia.getCompressPath();
                        //七牛图片上传
                        mUploadManager.put(imagePath, fileKey, token, (key, info, res) -> {
                            if (info.isOK()) {
                                // Keys are appended in the order upload callbacks arrive, and that
                                // order becomes the order of imageList.
                                imageUrlList.add(key);
                                // Publishing waits until there is one key per selected image; e.g.
                                // with 3 images only the third successful callback sends the post,
                                // and if any upload or token request fails that count is never
                                // reached.
                                if (mSelectedImageList.size() == imageUrlList.size()) {
                                    JSONArray jsonArray = new JSONArray();
                                    for (String url : imageUrlList) {
                                        jsonArray.put(url);
                                    }
                                    paramBuilder.addAttribute("content", momentContent);
                                    paramBuilder.addAttribute("imageList", jsonArray);
                                    requestPublish(paramBuilder);
                                }
                            } else {
                                toastUploadFailMessage(true, R.string.app_upload_failed);
                            }
                        }, null);
                    } else {
                        // A token failure toasts and hides the spinner but the loop goes on with
                        // the remaining images.
                        toastUploadFailMessage(true, R.string.app_upload_failed);
                    }
                }
            } catch (IOException e) {
                toastUploadFailMessage(true, R.string.app_upload_failed);
                e.printStackTrace();
            }
        });

    }

    /**
     * Sends the post built by requestPublishMoment in its own background task, then hands the
     * server's success flag to the result screen.
     */
    private void requestPublish(ParamBuilder paramBuilder) {
        mCoreContext.executeAsyncTask(() -> {
            try {
                // The onlyIn flag is sent only when the switch is on; otherwise it is left out.
                if (isOnlyCurrent) {
                    paramBuilder.addAttribute("onlyIn", "true");
                }
                String responseMessage = mHttpService.post("https://api.app.example/shop/moment/saveOrUpdate.do", paramBuilder.toString());
                HttpResponse response = JacksonUtil.readValue(responseMessage, HttpResponse.class);
                // With isShow false this only hides the spinner and shows no toast.
                toastUploadFailMessage(false, R.string.app_upload_failed);
                Intent intent = new Intent(this, MomentResultActivity.class);
                intent.putExtra(MomentResultActivity.BUNDLE_TYPE, MomentResultActivity.ResultType.PUBLISH);
                // The result screen only gets a boolean; what went wrong on the server is not
                // passed on.
                intent.putExtra(MomentResultActivity.BUNDLE_DATA, response.isSuccess());
                startActivity(intent);
                // Finishing removes this screen so returning from the result screen doesn't show
                // the old draft.
                finish();
            } catch (IOException e) {
                toastUploadFailMessage(true, R.string.app_upload_failed);
                e.printStackTrace();
            }
        });
    }

    /**
     * Hides the loading indicator on the UI thread in every case, and shows the given message as a
     * toast only when isShow is true; callers use it both for failure and for plain spinner
     * hiding.
     */
    private void toastUploadFailMessage(boolean isShow, @StringRes int message) {
        runOnUiThread(() -> {
            if (isShow) {
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                });
            }
            mLoadingAvi.smoothToHide();
        });
    }

    /**
     * BaseAdapter version of the same grid: the same count rule and add tile, but with unrounded
     * previews, no delete handling and no viewer, so tapping only opens the picker.
     */
    private class GridViewAdapter extends BaseAdapter {

        public GridViewAdapter() {
        }

        @Override
        public int getCount() {
            if (mSelectedImageList.size() < MAX_IMAGE_SELECT) {
                return mSelectedImageList.size() + 1;
            } else {
                return mSelectedImageList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return mSelectedImageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_image_selector, null);
            }
            ImageView imageSelect = convertView.findViewById(R.id.iv_select);
            ImageView imageDelete = convertView.findViewById(R.id.iv_delete);
            // The add tile is the position equal to the selection size, and exists only while
            // fewer than 9 are chosen.
            if (mSelectedImageList.size() < MAX_IMAGE_SELECT && position == mSelectedImageList.size()) {
                imageSelect.setImageResource(R.mipmap.moment_add_picture);
                imageDelete.setVisibility(View.INVISIBLE);
            } else {
                String imagePath = mSelectedImageList.get(position).getCompressPath();
                Bitmap picturePreview = BitmapFactory.decodeFile(imagePath);
                imageSelect.setImageBitmap(picturePreview);
                imageDelete.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(v -> {
                if (position == mSelectedImageList.size() && mSelectedImageList.size() < MAX_IMAGE_SELECT) {
                    int shouldChoose = MAX_IMAGE_SELECT - mSelectedImageList.size();
                    PictureSelector.create(MomentPublishActivity.this).openGallery(PictureMimeType.ofImage())
                            .compress(true)
                            .maxSelectNum(shouldChoose)
                            .forResult(PictureConfig.CHOOSE_REQUEST);
                }
            });
            return convertView;
        }
    }


    /**
     * Int constants for the two kinds of grid cell, a picture or the add tile.
     */
    @IntDef({ViewType.PICTURE, ViewType.ADD})
    public @interface ViewType {
        int PICTURE = 0;
        int ADD = 1;
    }

}
