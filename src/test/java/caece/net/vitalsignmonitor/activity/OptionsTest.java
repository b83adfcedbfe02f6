/*
 * Exercises the option screens under Robolectric: AlertActivity's eight limit fields against the
 * Config preferences, LogActivity's filter spinner, list and delete dialog, and OptionActivity's
 * two rows that open those screens. FIELDS, KEYS and DEFAULTS are parallel arrays: index i gives
 * one limit's input field, its preference key and its default, and fill and shows walk them in
 * that order. The alert test first checks that invalid input leaves the preferences and broadcasts
 * untouched, then checks a valid save and a revert.
 */
package caece.net.vitalsignmonitor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import caece.net.vitalsignmonitor.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * Order matters: each field lines up with the key and default at the same index, maximum
     * before minimum for each of the four limits.
     */
    private static final int[] FIELDS = {R.id.alert_editText_sys_maximum, R.id.alert_editText_sys_minimum,
            R.id.alert_editText_dia_maximum, R.id.alert_editText_dia_minimum, R.id.alert_editText_spo2_maximum,
            R.id.alert_editText_spo2_minimum, R.id.alert_editText_pr_maximum, R.id.alert_editText_pr_minimum};
    private static final String[] KEYS = {"SYS_MAXIMUM", "SYS_MINIMUM", "DIA_MAXIMUM", "DIA_MINIMUM",
            "SPO2_MAXIMUM", "SPO2_MINIMUM", "PR_MAXIMUM", "PR_MINIMUM"};
    private static final String[] DEFAULTS = {"180", "60", "120", "50", "100", "90", "180", "40"};

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences config = app.getSharedPreferences("Config", Context.MODE_PRIVATE);

    /**
     * values must have at least as many entries as FIELDS; any extra ones are ignored.
     */
    private static void fill(AlertActivity a, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) a.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    private static void shows(AlertActivity a, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(KEYS[i], values[i], ((EditText) a.findViewById(FIELDS[i])).getText().toString());
        }
    }

    @Test
    public void alertLimitsLoadCheckStoreAndRevert() {
        // Only two limits and the switch are preset; the other six fields must show their
        // defaults.
        config.edit().putString("SYS_MAXIMUM", "150").putString("PR_MINIMUM", "45").putString("SWITCH_STATUS", "ON").commit();
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        shows(a, "150", "60", "120", "50", "100", "90", "180", "45");
        Switch sw = a.findViewById(R.id.alert_switch);
        assertTrue(sw.isChecked());

        // A copy taken so that later comparisons see the preferences as they were before any save
        // attempt.
        Map<String, ?> before = new HashMap<>(config.getAll());
        // DIA max 70 below min 80 and PR max 60 below min 70 fail while SYS and SPO2 pass; the
        // toast lists both failures on separate lines in field order.
        fill(a, "130", "90", "70", "80", "99", "95", "60", "70");
        a.findViewById(R.id.alert_button_finish).performClick();
        assertEquals("DIA max is below min.\nPR max is below min.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, config.getAll());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // An empty DIA maximum now fails the save outright, even though PR max 160 is above its
        // minimum.
        fill(a, "130", "90", "", "80", "99", "95", "160", "70");
        a.findViewById(R.id.alert_button_finish).performClick();
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        assertEquals(before, config.getAll());

        // A SYS maximum equal to its minimum, 120 and 120, is accepted.
        fill(a, "120", "120", "90", "60", "100", "92", "150", "50");
        sw.setChecked(false);
        a.findViewById(R.id.alert_button_finish).performClick();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        String[] stored = {"120", "120", "90", "60", "100", "92", "150", "50"};
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i], stored[i], config.getString(KEYS[i], null));
        }
        assertEquals("OFF", config.getString("SWITCH_STATUS", null));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.north_vision.patientmonitorpanel", sent.get(0).getAction());
        // Exactly one broadcast goes out, only for the successful save, carrying the action and
        // sender_data extra checked here.
        assertEquals(7, sent.get(0).getIntExtra("sender_data", -1));

        // Revert writes and shows the defaults but leaves SWITCH_STATUS as the last save set it.
        a.findViewById(R.id.alert_button_revert).performClick();
        assertEquals("Defaults restored", ShadowToast.getTextOfLatestToast());
        shows(a, DEFAULTS);
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i], DEFAULTS[i], config.getString(KEYS[i], null));
        }
        assertEquals("OFF", config.getString("SWITCH_STATUS", null));
    }

    @Test
    public void logShowsItsItemsAnEmptyListAndTheDeleteDialog() {
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        Spinner spinner = a.findViewById(R.id.log_spinner);
        String[] items = app.getResources().getStringArray(R.array.log_item);
        assertEquals(items.length, spinner.getAdapter().getCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], spinner.getAdapter().getItem(i));
        }
        ListView list = a.findViewById(R.id.log_listView);
        // A fresh database holds no log entries, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());

        // Kept to prove that confirming delete installs a new adapter rather than refreshing this
        // one.
        ListAdapter shown = list.getAdapter();
        a.findViewById(R.id.log_button_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete log?", shadowOf(dialog).getTitle().toString());
        // The confirming Yes sits on the negative button and No on the positive one; both close
        // the dialog.
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the tasks the button click posted before the dialog and list are checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNotSame(shown, list.getAdapter());
        assertEquals(0, list.getAdapter().getCount());

        a.findViewById(R.id.log_button_delete).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionRowsOpenLogAndAlertLimits() {
        OptionActivity a = Robolectric.buildActivity(OptionActivity.class).setup().get();
        // Idling lets the list lay out its rows before its children are counted.
        shadowOf(getMainLooper()).idle();
        ListView list = a.findViewById(R.id.opstion_listView);
        assertEquals(2, list.getChildCount());
        Class<?>[] opens = {LogActivity.class, AlertActivity.class};
        for (int i = 0; i < opens.length; i++) {
            // performItemClick returns true only when an item click listener handled the row.
            assertTrue(list.performItemClick(list.getChildAt(i), i, 0));
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            // Setting up each opened screen from its intent checks that it can start.
            Robolectric.buildActivity(opens[i].asSubclass(android.app.Activity.class), next).setup();
        }
    }
}
