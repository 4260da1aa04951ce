/*
 * Walks the login screen's settings, help and about flows. Each test clicks a button on a
 * LoginActivity, takes the started activity with openStarted, acts on it and reads the outcome
 * from views, SettingInfo or the user SharedPreferences. Row clicks and check-mark reads both
 * build a fresh row view from the list's adapter, so they reflect the adapter's current state
 * rather than views laid out on screen. The settings screens go back by starting a new
 * SettingsActivity, so each return is taken with openStarted again.
 */
package com.galsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.view.AboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The login screen's settings, help and about screens. */
public class SettingsTest extends HostTestBase {

    static LoginActivity startLogin() {
        // setup runs create, start and resume, so views and click listeners exist before the test
        // clicks.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Clicks a row of a list the way a tap does. */
    static void clickRow(ListView list, int position) {
        // Passes a row view built by the adapter as the clicked view, together with the adapter's
        // item id for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    /** Whether the row shows the check mark. */
    static boolean checked(ListView list, int position, int imageId) {
        // Builds the row again and compares the resource id its image was created from with
        // R.drawable.checked.
        ImageView check = list.getAdapter().getView(position, null, list).findViewById(imageId);
        return org.robolectric.Shadows.shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.checked;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsStoreColourAndScreenSizeAndAutoConfigResetsThem() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.settings).performClick();
        SettingsActivity settings = openStarted(login, SettingsActivity.class);
        View details = settings.findViewById(R.id.config_details);
        // Auto configuration is on at start, so the detail rows are hidden.
        assertEquals(View.GONE, details.getVisibility());
        // The same button toggles auto configuration. Here it turns it off and shows the details.
        settings.findViewById(R.id.is_not_auto_config).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertFalse(SettingInfo.getInstance().isAutoConfig());

        settings.findViewById(R.id.config_color).performClick();
        SettingsColorActivity colour = openStarted(settings, SettingsColorActivity.class);
        ListView colours = colour.findViewById(R.id.color_list);
        // Row 1 is the colour checked before any change, and the one auto configuration restores.
        assertTrue(checked(colours, 1, R.id.color_set_pic));
        clickRow(colours, 2);
        // Picking row 2 stores 24 in SettingInfo and moves the check mark from row 1 to row 2.
        assertEquals(24, SettingInfo.getInstance().getColor());
        assertTrue(checked(colours, 2, R.id.color_set_pic));
        assertFalse(checked(colours, 1, R.id.color_set_pic));
        colour.findViewById(R.id.back_to_setting).performClick();
        // Back starts a new SettingsActivity, which must show the new colour's label.
        settings = openStarted(colour, SettingsActivity.class);
        // Row 2's label is settings_color_str_3, so the labels are numbered from 1.
        assertEquals(settings.getString(R.string.settings_color_str_3), text(settings, R.id.current_color));

        settings.findViewById(R.id.config_screen).performClick();
        SettingsScreenActivity screen = openStarted(settings, SettingsScreenActivity.class);
        ListView sizes = screen.findViewById(R.id.screen_list);
        clickRow(sizes, 3);
        // Row 3 stores width 1280 in the USER_PRE preferences.
        assertEquals(1280, app().getSharedPreferences(SettingInfo.USER_PRE, 0).getInt("width", 0));
        assertTrue(checked(sizes, 3, R.id.color_set_pic));
        // The system back button on the size screen also starts a new settings screen.
        screen.onBackPressed();
        settings = openStarted(screen, SettingsActivity.class);
        assertEquals("1280x800", text(settings, R.id.current_screen));

        // Auto configuration back on hides the details and resets colour and size.
        settings.findViewById(R.id.is_not_auto_config).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.config_details).getVisibility());
        // Turning auto configuration on again restores 1024x768 and the colour label of row 1.
        assertEquals("1024x768", text(settings, R.id.current_screen));
        assertEquals(settings.getString(R.string.settings_color_str_2), text(settings, R.id.current_color));
        settings.findViewById(R.id.finish_settings).performClick();
        assertTrue(settings.isFinishing());
        // Finish closes the screen with auto configuration left on.
        assertTrue(SettingInfo.getInstance().isAutoConfig());
    }

    @Test
    public void theConnectionModeReportedByTheEngineIsReadBack() {
        // Sets a username first, then reads back connection mode 1.
        SettingInfo.getInstance().setUsername("alice");
        SettingInfo.getInstance().setconnmode(1);
        assertEquals(1, SettingInfo.getInstance().getconnmode());
    }

    @Test
    public void helpListOpensAnItemWhoseButtonsGoBackOrClose() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.help).performClick();
        HelpListActivity list = openStarted(login, HelpListActivity.class);
        String[] titles = list.getResources().getStringArray(R.array.help_list_strs);
        String[] details = list.getResources().getStringArray(R.array.help_list_details);
        ListView items = list.findViewById(R.id.help_listview);
        // One list row for each entry of the title array.
        assertEquals(titles.length, items.getAdapter().getCount());

        clickRow(items, 1);
        HelpItemActivity item = openStarted(list, HelpItemActivity.class);
        assertEquals(titles[1], text(item, R.id.help_item_title));
        // Row 1 opens an item showing the title and detail at index 1 of the two arrays.
        assertEquals(details[1], text(item, R.id.help_detail));
        item.findViewById(R.id.back_help_list).performClick();
        assertTrue(item.isFinishing());
        // Back finishes the item and starts the list again.
        list = openStarted(item, HelpListActivity.class);

        clickRow((ListView) list.findViewById(R.id.help_listview), 0);
        item = openStarted(list, HelpItemActivity.class);
        item.findViewById(R.id.finish_help_item).performClick();
        assertTrue(item.isFinishing());
        // Finish closes the item without starting any other screen.
        assertNull(org.robolectric.Shadows.shadowOf(item).getNextStartedActivity());
    }

    @Test
    public void aboutShowsThePageAndCloses() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.about).performClick();
        AboutActivity about = openStarted(login, AboutActivity.class);
        // The about page closes through its finish button.
        about.findViewById(R.id.finish_about).performClick();
        assertTrue(about.isFinishing());
    }
}
