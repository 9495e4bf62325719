/*
 * Checks that each screen, popup, dialog and list-item layout inflates under the app theme and
 * holds every view id its code looks up, each of the type it is cast to. `inflate` builds a layout
 * with no parent, and `check` asserts on each id in turn. The three tests group the layouts by
 * role: screens, popups and dialogs, and list rows. A failed assertion names the missing or
 * wrongly typed id by its resource entry name.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.module.videoplayer.view.SubtitleTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each layout inflates and holds the views that its code looks up, of the types the code casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Wraps the Robolectric application in R.style.AppTheme so that theme attributes used by
     * AppCompat and the custom widgets resolve during inflation. Inflating with a null parent
     * returns the layout's own root instead of attaching it anywhere.
     */
    private View inflate(int layout) {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        return LayoutInflater.from(context).inflate(layout, null);
    }

    /**
     * Asserts that every given id is found under root and is an instance of type. Passing
     * View.class only proves that the id is present, for views the code uses without a narrower
     * cast.
     */
    private void check(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            // The resource entry name is the assertion message, so a failure reads as the id's
            // name rather than a bare integer.
            assertNotNull(root.getResources().getResourceEntryName(id), view);
            // isInstance accepts subclasses, so for example an AppCompat widget passes a check
            // against its platform base class.
            assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(view));
        }
    }

    /**
     * Covers the media file list, the search result list, the settings screen, the player and the
     * subtitle file chooser popup.
     */
    @Test
    public void screensHoldTheirViews() {
        View media = inflate(R.layout.activity_mediafile);
        check(media, RecyclerView.class, R.id.mediafile_rv_contents);
        check(media, LinearLayout.class, R.id.mediafile_ll_buttons);
        check(media, View.class, R.id.mediafile_btn_option_delete, R.id.mediafile_btn_option_info);
        // The banner container id is checked in each screen that carries one, because the same
        // adview_rl_banner id is looked up in every one of them.
        check(media, RelativeLayout.class, R.id.adview_rl_banner);

        View search = inflate(R.layout.activity_searchresult);
        check(search, RecyclerView.class, R.id.searchresult_rv_contents);
        check(search, LinearLayout.class, R.id.searchresult_ll_buttons);
        check(search, TextView.class, R.id.searchresult_tv_novideo);
        check(search, View.class, R.id.searchresult_btn_option_delete, R.id.searchresult_btn_option_info);
        check(search, RelativeLayout.class, R.id.adview_rl_banner);

        View setting = inflate(R.layout.activity_setting);
        // Rows that are only clicked are checked as View; the switches and description texts are
        // checked below with their own casts.
        check(setting, View.class, R.id.setting_ll_after_playback, R.id.setting_ll_customcodec, R.id.setting_ll_opensource,
                R.id.setting_ll_privacy_policy, R.id.setting_ll_subtitle_encoding, R.id.setting_ll_theme, R.id.setting_ll_thumb);
        check(setting, SwitchCompat.class, R.id.setting_sc_brightness, R.id.setting_sc_enable_innersubtitle,
                R.id.setting_sc_enable_subtitle, R.id.setting_sc_hide_text, R.id.setting_sc_play_resume,
                R.id.setting_sc_seeking, R.id.setting_sc_show_hidden_files, R.id.setting_sc_volume);
        check(setting, TextView.class, R.id.setting_tv_buildversion, R.id.setting_tv_desc_after_playback,
                R.id.setting_tv_desc_custom_codec, R.id.settings_tv_theme);
        check(setting, RelativeLayout.class, R.id.adview_rl_banner);

        // The player layout is the largest one here; its ids are grouped by the type the player
        // casts them to, so a changed cast means moving an id between groups.
        View player = inflate(R.layout.activity_player);
        check(player, ImageView.class, R.id.player_iv_brightness, R.id.player_iv_button_audio_change,
                R.id.player_iv_button_backward, R.id.player_iv_button_decoder_change, R.id.player_iv_button_forward,
                R.id.player_iv_button_orientation, R.id.player_iv_button_play, R.id.player_iv_button_ratio,
                R.id.player_iv_button_sphere, R.id.player_iv_volume);
        check(player, View.class, R.id.player_iv_button_finish, R.id.player_iv_button_lock_screen_off,
                R.id.player_iv_button_lock_screen_on, R.id.player_iv_button_option,
                R.id.player_iv_button_speed_down, R.id.player_iv_button_speed_up);
        check(player, LinearLayout.class, R.id.player_ll_playback_speed, R.id.player_ll_subtitle);
        check(player, RelativeLayout.class, R.id.player_rl_bottom_buttons, R.id.player_rl_controls,
                R.id.player_rl_duration, R.id.player_rl_info_brightness, R.id.player_rl_info_seek,
                R.id.player_rl_info_volume, R.id.player_rl_middle_buttons, R.id.player_rl_screen_lock,
                R.id.player_rl_surface, R.id.player_rl_top_buttons, R.id.player_rl_topbelow_buttons, R.id.adview_rl_banner);
        check(player, SeekBar.class, R.id.player_sb_position);
        check(player, TextView.class, R.id.player_tv_brightness, R.id.player_tv_current, R.id.player_tv_playback_speed,
                R.id.player_tv_seek_position, R.id.player_tv_seek_range, R.id.player_tv_title, R.id.player_tv_total,
                R.id.player_tv_volume);

        View chooser = inflate(R.layout.popup_option_menu_subtitle_open);
        check(chooser, View.class, R.id.popupsubtitleopen_iv_up, R.id.popupsubtitleopen_tv_ok);
        check(chooser, ListView.class, R.id.popupsubtitleopen_lv_folder);
        check(chooser, RelativeLayout.class, R.id.popupsubtitleopen_rl_buttons, R.id.popupsubtitleopen_rl_content);
        check(chooser, TextView.class, R.id.popupsubtitleopen_tv_dir, R.id.popupsubtitleopen_tv_reset,
                R.id.popupsubtitleopen_tv_title);
    }

    /**
     * Covers the option menu popups, the file information views, the sync wheel, the subtitle
     * view, the floating player and the selection action bar.
     */
    @Test
    public void popupsAndDialogsHoldTheirViews() {
        check(inflate(R.layout.popup_option_menu), ListView.class, R.id.popup_lv_menu);
        View select = inflate(R.layout.popup_option_menu_subtitle_select);
        check(select, ListView.class, R.id.popupsubtitleselect_lv_language);
        check(select, TextView.class, R.id.popupsubtitleselect_tv_name);
        View text = inflate(R.layout.popup_option_menu_subtitle_text);
        check(text, ImageView.class, R.id.popupsubtitletext_iv_bordercolor, R.id.popupsubtitletext_iv_fontcolor);
        check(text, SeekBar.class, R.id.popupsubtitletext_sb_border, R.id.popupsubtitletext_sb_size);
        check(text, TextView.class, R.id.popupsubtitletext_tv_border, R.id.popupsubtitletext_tv_size);
        check(inflate(R.layout.popup_option_menu_subtitle_encoding), ListView.class, R.id.popupsubtitleencoding_lv_character);

        View one = inflate(R.layout.view_choose_1_file_infomation);
        // The four numbered tables and the four numbered description texts in each group below let
        // one information view show up to four audio tracks.
        check(one, TableLayout.class, R.id.infofile_tl_audio_1, R.id.infofile_tl_audio_2, R.id.infofile_tl_audio_3,
                R.id.infofile_tl_audio_4);
        check(one, TextView.class, R.id.infofile_tv_audio, R.id.infofile_tv_audiocodec_desc_1,
                R.id.infofile_tv_audiocodec_desc_2, R.id.infofile_tv_audiocodec_desc_3, R.id.infofile_tv_audiocodec_desc_4,
                R.id.infofile_tv_bitrate_desc_1, R.id.infofile_tv_bitrate_desc_2, R.id.infofile_tv_bitrate_desc_3,
                R.id.infofile_tv_bitrate_desc_4, R.id.infofile_tv_samplerate_desc_1, R.id.infofile_tv_samplerate_desc_2,
                R.id.infofile_tv_samplerate_desc_3, R.id.infofile_tv_samplerate_desc_4, R.id.infofile_tv_framerate_desc,
                R.id.infofile_tv_length_desc, R.id.infofile_tv_location_desc, R.id.infofile_tv_modifieddate_desc,
                R.id.infofile_tv_name_desc, R.id.infofile_tv_resolution_desc, R.id.infofile_tv_size_desc,
                R.id.infofile_tv_title, R.id.infofile_tv_videocodec_desc);
        check(inflate(R.layout.view_choose_several_infomation), TextView.class, R.id.infoseveral_tv_contains_desc,
                R.id.infoseveral_tv_title, R.id.infoseveral_tv_totalsize_desc);
        View sync = inflate(R.layout.popup_option_menu_subtitle_sync);
        check(sync, HorizontalWheelView.class, R.id.popupsubtitlesync_hwv);
        check(sync, TextView.class, R.id.popupsubtitlesync_tv_sec);
        // view_subtitle has no id to look up: its root element itself must be a SubtitleTextView.
        assertTrue(inflate(R.layout.view_subtitle) instanceof SubtitleTextView);
        View floating = inflate(R.layout.view_floating);
        check(floating, ImageView.class, R.id.floating_iv_playback);
        check(floating, LinearLayout.class, R.id.floating_ll_subtitle);
        check(floating, RelativeLayout.class, R.id.floating_rl_duration, R.id.floating_rl_middle_buttons,
                R.id.floating_rl_surface, R.id.floating_rl_top_buttons);
        check(floating, SeekBar.class, R.id.floating_sb_position);
        check(floating, View.class, R.id.floating_iv_exit, R.id.floating_iv_expand);
        View bar = inflate(R.layout.view_actionbar_choose);
        check(bar, AppCompatCheckBox.class, R.id.actionbar_cb_choose);
        check(bar, View.class, R.id.actionbar_iv_close);
    }

    /**
     * Covers rows of the popup lists, the dialog items and the folder and media file RecyclerView
     * rows.
     */
    @Test
    public void listItemsHoldTheirViews() {
        View menu = inflate(R.layout.listview_popupitem_menu);
        check(menu, AppCompatCheckedTextView.class, R.id.popupmenu_ctv_text);
        check(menu, TextView.class, R.id.popupmenu_tv_text);
        check(inflate(R.layout.listview_popupitem_subtitle_select), AppCompatRadioButton.class, R.id.popupitem_rb_text);
        View file = inflate(R.layout.listview_popupitem_filechooser);
        check(file, ImageView.class, R.id.popupsubtitleopen_iv_type);
        check(file, TextView.class, R.id.popupsubtitleopen_tv_file);
        check(inflate(R.layout.listview_popupitem_search), TextView.class, R.id.popupsearch_tv_text);
        check(inflate(R.layout.items_mdlg_menu), AppCompatRadioButton.class, R.id.mdialog_rb_text);
        // The dialog item layouts reuse the platform id android.R.id.text1, which list adapters
        // look up in their row layout.
        check(inflate(R.layout.dlg_item), TextView.class, android.R.id.text1);
        check(inflate(R.layout.dlg_item_single_choice), RadioButton.class, android.R.id.text1);

        View folder = inflate(R.layout.recyclerview_item_folder);
        check(folder, AppCompatCheckBox.class, R.id.folder_cb_choose);
        check(folder, ImageView.class, R.id.folder_iv_icon);
        check(folder, RelativeLayout.class, R.id.folder_rl_new);
        check(folder, TextView.class, R.id.folder_tv_items, R.id.folder_tv_name);
        View file2 = inflate(R.layout.recyclerview_item_mediafile);
        check(file2, AppCompatCheckBox.class, R.id.mediafile_cb_choose);
        check(file2, ImageView.class, R.id.mediafile_iv_icon);
        check(file2, RelativeLayout.class, R.id.mediafile_rl_new);
        // Each subtitle format found next to a media file gets its own label, so all six format
        // labels must exist in the row.
        check(file2, TextView.class, R.id.mediafile_tv_ass, R.id.mediafile_tv_duration, R.id.mediafile_tv_name,
                R.id.mediafile_tv_rt, R.id.mediafile_tv_smi, R.id.mediafile_tv_srt, R.id.mediafile_tv_ssa, R.id.mediafile_tv_txt);
    }
}
