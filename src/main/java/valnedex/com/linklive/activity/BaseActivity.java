/*
 * Base activity for the app's screens. onCreate fetches the shared singletons, inflates the
 * subclass layout, attaches swipe-back, sets up an optional toolbar and then runs the subclass
 * hooks in a fixed order. Every hook runs after setContentView, so all of them can look up views
 * with fvb. Intent extras always arrive as a non-null Bundle.
 */
package valnedex.com.linklive.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import valnedex.com.linklive.R;
import valnedex.com.linklive.core.context.CoreContext;
import valnedex.com.linklive.core.http.HttpService;
import valnedex.com.linklive.core.preference.PreferencesManager;
import valnedex.com.linklive.view.SwipeBackLayout;

/**
 * 所有界面的基类，onCreate中依次调用：
 * getLayoutResourceId -> parseNonNullBundle -> initDataIgnoreUi -> viewAffairs
 * -> assembleViewClickAffairs -> initDataAfterUiAffairs
 **/
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Simple name of the concrete subclass, for log tags.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected PreferencesManager mPreferencesManager;
    protected CoreContext mCoreContext;
    protected HttpService mHttpService;
    protected Toolbar mToolBar;

    /**
     * Set in onCreate, so setSwipeBackEnable called before onCreate would hit null.
     */
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mCoreContext = CoreContext.getInstance();
        mHttpService = HttpService.getInstance();
        mPreferencesManager = PreferencesManager.getInstance(getApplicationContext());

        setContentView(getLayoutResourceId());
        // Runs after setContentView, so the layout is already in place when swipe-back is
        // attached.
        mSwipeBackLayout = SwipeBackLayout.attach(this);
        // Layouts without a view whose id is toolbar leave mToolBar null, and the action bar setup
        // is skipped.
        mToolBar = findViewById(R.id.toolbar);
        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
            // The action bar shows no title; screens set their own title view, as CaptureActivity
            // does with toolbar_title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Bundle extras = getIntent().getExtras();
        // Missing extras become an empty Bundle, which keeps the @NonNull contract of
        // parseNonNullBundle.
        parseNonNullBundle(extras == null ? new Bundle() : extras);
        initDataIgnoreUi();
        viewAffairs();
        assembleViewClickAffairs();
        initDataAfterUiAffairs();
    }

    /**
     * Generic lookup, so the caller's view type is inferred without a cast; it returns null when
     * the id is not in the layout.
     */
    protected <T extends View> T fvb(@IdRes int id) {
        return findViewById(id);
    }

    /**
     * 开启或关闭右滑返回
     */
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnableGesture(enable);
    }

    @LayoutRes
    protected abstract int getLayoutResourceId();

    /**
     * 解析Intent中的参数，没有参数时传入空的Bundle
     */
    protected void parseNonNullBundle(@NonNull Bundle bundle) {
    }

    /**
     * 初始化不与界面相关的数据
     */
    protected abstract void initDataIgnoreUi();

    /**
     * Runs after initDataIgnoreUi, to look up and set up views.
     */
    protected abstract void viewAffairs();

    /**
     * Runs after viewAffairs, so the views found there exist when listeners are attached.
     */
    protected abstract void assembleViewClickAffairs();

    /**
     * Last step, for work that needs both the data and the wired views.
     */
    protected abstract void initDataAfterUiAffairs();
}
