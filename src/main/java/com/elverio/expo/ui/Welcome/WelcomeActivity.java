/*
 * Shows the welcome layout, sets up the crash handler, then opens the main page after five seconds
 * or as soon as startClick runs. One runnable is kept so that both a click and onDestroy can
 * cancel the pending timed jump.
 */
package com.elverio.expo.ui.Welcome;

import android.os.Handler;
import android.view.View;

import com.elverio.expo.R;
import com.elverio.expo.base.BaseActivity;
import com.elverio.expo.ui.Main.MainActivity;
import com.elverio.expo.util.CrashHandler;
import com.elverio.expo.util.PageUtils;

public class WelcomeActivity extends BaseActivity<WelcomePresenter> implements WelcomeContact.View {

    private Handler handler = new Handler();
    private Runnable runnable;

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected WelcomePresenter createPresenter() {
        return null;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        //初始化CrashHandler
        CrashHandler.getInstance().init(getApplicationContext());
        // Kept in a field because removeCallbacks only cancels the exact instance that was posted.
        runnable = () -> gotoMain();
        handler.postDelayed(runnable, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash early must not open the main page afterwards.
        handler.removeCallbacks(runnable);
    }

    public void startClick(View view) {
        handler.removeCallbacks(runnable);
        // The timer is removed first so the main page is not opened a second time when the delay
        // runs out.
        gotoMain();
    }

    private void gotoMain() {
        PageUtils.goToPage(this, MainActivity.class, true);
    }
}
