package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.module.videoplayer.activity.NoticeActivity;
import com.module.videoplayer.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, an AdBannerActivity, with its banner and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Before
    public void setUp() {
        Host.startProcess();
    }

    @Test
    public void bannerThatGetsNoAdStaysWrapContent() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup banner = activity.findViewById(R.id.adview_rl_banner);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner.getLayoutParams().height);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void openSourceItemOpensTheNotices() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.setting_ll_opensource).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), started.getComponent().getClassName());
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, started).setup().get();
        String text = ((TextView) notices.findViewById(R.id.notice_tv_text)).getText().toString();
        assertTrue(text, text.contains("juniversalchardet") && text.contains("Apache License 2.0"));
    }
}
