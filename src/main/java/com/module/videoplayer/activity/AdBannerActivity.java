/*
 * Base activity that shows an anchored adaptive banner sized to the current screen width, and
 * colors the status bar and menu icons. The banner is built in onPostCreate from the view with id
 * adview_rl_banner and rebuilt on configuration changes. It is then paused, resumed, hidden or
 * destroyed in step with the activity lifecycle. This class sets no layout itself, so the layout
 * that holds that view must be in place before onPostCreate runs. Every pause, resume, hide and
 * destroy call checks for a null manager first.
 */
package com.module.videoplayer.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;

import app.config.Preferences;
import app.media.AdBanner;
import app.media.MenuTinter;

import com.google.android.gms.ads.AdSize;

import kr.co.erin.videoplayer.R;

public class AdBannerActivity extends AppCompatActivity {

    /**
     * Current banner manager. It is null until onPostCreate and is replaced each time the
     * configuration changes.
     */
    private AdBanner bannerAdManager;

    private AdSize createAdSize()
    {
        // Converts the screen width from pixels to density-independent units, the width the
        // adaptive size expects. For example, 1080 px at density 2.625 gives 411 once the int cast
        // drops the fraction.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);

        float densityPixel = displayMetrics.density;
        float adWidthPixel = displayMetrics.widthPixels;
        int adWidth = (int)(adWidthPixel / densityPixel);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        //  화면 가로, 세로 모드 변경시 배너 사이즈를 재조절한다.
        if (bannerAdManager != null) {
            // The old banner is destroyed and dropped before the replacement is built, so only one
            // manager is held at a time.
            bannerAdManager.destroy();
            bannerAdManager = null;
        }
        // Rebuilt through createAdSize, which now reads the screen width for the new orientation.
        bannerAdManager = new AdBanner(this, findViewById(R.id.adview_rl_banner), createAdSize());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists from API 21, and the window must draw system bar backgrounds
        // for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases the banner before the superclass tears down the activity.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar home/up button closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Pauses the banner before the activity itself pauses.
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        // The banner is created here rather than in onCreate, so a subclass's onCreate has already
        // set the layout that findViewById searches.
        super.onPostCreate(savedInstanceState);

        //  배너 매니저 객체를 생성한다.
        bannerAdManager = new AdBanner(this, findViewById(R.id.adview_rl_banner), createAdSize());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is about to show, so the icons are tinted white on every
        // display.
        MenuTinter.tintMenu(menu, ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A millisecond timestamp stored in Preferences. When it falls on today the banner is
        // hidden; otherwise it is resumed.
        if (DateUtils.isToday(Preferences.getShowAdVideoTime(this))) {
            if (bannerAdManager != null) {
                bannerAdManager.hide();
            }
        } else {
            if (bannerAdManager != null) {
                bannerAdManager.resume();
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode)
    {
        super.onSupportActionModeStarted(mode);

        // Contextual action bars get the same white tint once their menu is non-null.
        if (mode.getMenu() != null) {
            MenuTinter.tintMenu(mode.getMenu(), ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        }
    }
}
