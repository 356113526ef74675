/*
 * Drives the storage and configuration activities under Robolectric, with rows inserted straight
 * into the content provider or made by the shared downloaded helper. storageScreen builds a screen
 * and waits for it to load. titles lays the list out and reads its rows' titles, and sortBy opens
 * the sort popup and waits for the order to change. The storage tests see order and selection only
 * through titles, so each check after a click lays the list out again. The config test commits
 * settings, then presses the sync, cleanup and server buttons, and after each waits for the
 * results or for the state machine to return to its waiting state.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynowcore.activities.ReadyNowStorageActivity;
import com.amazon.readynowcore.activities.RnConfigActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** The storage screen and the configuration screen. */
public class ScreensTest extends ReadyNowTestCase {

    /**
     * Runs the activity through its full setup for one storage root, then waits until loading ends
     * either way: an adapter set on the list, or the empty view shown. This lets a root with no
     * rows return too.
     */
    private ActivityController<ReadyNowStorageActivity> storageScreen(int root) throws Exception {
        ActivityController<ReadyNowStorageActivity> screen = Robolectric.buildActivity(ReadyNowStorageActivity.class,
                new Intent().putExtra("storage_root", root)).setup();
        Device.waitUntil("the list is loaded", () -> list(screen).getAdapter() != null
                || screen.get().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return screen;
    }

    private ListView list(ActivityController<ReadyNowStorageActivity> screen) {
        return (ListView) screen.get().findViewById(R.id.cache_contents_list);
    }

    private String titles(ActivityController<ReadyNowStorageActivity> screen) {
        ListView list = list(screen);
        // Measuring and laying the list out at 480 by 2000 makes the ListView create the child
        // views that getChildCount counts; without children the result is an empty string. Each
        // title is followed by a comma, so three rows give "Alpha,Beta,Gamma,".
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.content_title)).getText()).append(',');
        }
        return titles.toString();
    }

    private void sortBy(ActivityController<ReadyNowStorageActivity> screen, String choice) throws Exception {
        // The wait below ends only when the titles differ from this snapshot, so choosing the
        // order already shown would leave it unmet.
        String before = titles(screen);
        screen.get().findViewById(R.id.sort_button).performClick();
        // The sort button opens a PopupWindow whose content view is the list of choices. That list
        // is laid out too, so getChildAt returns a row to click.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView choices = (ListView) popup.getContentView();
        choices.measure(0, 0);
        choices.layout(0, 0, 200, 400);
        for (int i = 0; i < choices.getCount(); i++) {
            // Choices are matched by their string form, such as "Size"; every row that matches is
            // clicked.
            if (choice.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        Device.waitUntil("the list is sorted", () -> !titles(screen).equals(before));
    }

    private void insertOnRoot(String asin, String title, int root, long size) {
        ContentValues row = new ContentValues();
        row.put("asin", asin);
        row.put("title", title);
        // Every row goes in at state 9 with its size in downloaded_size. The size sort orders by
        // that size: 1000, 3000 and 5000 give Gamma, Beta, Alpha.
        row.put("state", 9);
        row.put("storage_root", root);
        row.put("downloaded_size", size);
        app.getContentResolver().insert(ReadyNowContract.ALL_CONTENT_URI, row);
    }

    @Test
    public void storageScreenListsOneRootsDownloadsSortedByNameOrSize() throws Exception {
        insertOnRoot("A1", "Beta", 1, 3000);
        insertOnRoot("A2", "Alpha", 1, 5000);
        insertOnRoot("A3", "Gamma", 1, 1000);
        // Root 3 holds one row, so the root-1 screen must leave it out and the later switch to
        // root 3 must show only it.
        insertOnRoot("A4", "On the card", 3, 1000);
        ActivityController<ReadyNowStorageActivity> screen = storageScreen(1);
        assertEquals("Alpha,Beta,Gamma,", titles(screen));

        sortBy(screen, "Size");
        assertEquals("Gamma,Beta,Alpha,", titles(screen));
        sortBy(screen, "Name");
        assertEquals("Alpha,Beta,Gamma,", titles(screen));

        // The new storage_root arrives through newIntent, and the screen is paused and resumed so
        // it loads root 3; the wait then covers that load.
        screen.newIntent(new Intent().putExtra("storage_root", 3)).pause().resume();
        Device.waitUntil("the card's items show", () -> titles(screen).equals("On the card,"));
    }

    @Test
    public void selectedItemIsRemovedOnlyOnceTheUserConfirms() throws Exception {
        // Waits for the waiting state, then makes items A1 and A2, whose rows carry the titles "A1
        // title" and "A2 title".
        settle(WaitingScheduleState.class);
        File kept = downloaded("A1", 5);
        File removed = downloaded("A2", 5);
        ActivityController<ReadyNowStorageActivity> screen = storageScreen(1);

        // Bulk edit shows the delete button and a checkbox on each row; titles is called so that
        // getChildAt(0) exists.
        screen.get().findViewById(R.id.bulk_edit_button).performClick();
        titles(screen);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.delete_button).getVisibility());
        CheckBox first = (CheckBox) list(screen).getChildAt(0).findViewById(R.id.select_content);
        first.performClick();
        // Rebuilding the rows from the adapter makes the next assertion check the selection the
        // screen kept, not only the checkbox that was clicked.
        list(screen).invalidateViews();
        titles(screen);
        assertTrue(((CheckBox) list(screen).getChildAt(0).findViewById(R.id.select_content)).isChecked());
        screen.get().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancels the delete. Idling the main looper runs whatever the click
        // posted before A1's file is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(kept.exists());

        // Bulk edit is entered again; this time the second row, A2, is selected and the positive
        // button confirms.
        screen.get().findViewById(R.id.bulk_edit_button).performClick();
        titles(screen);
        CheckBox second = (CheckBox) list(screen).getChildAt(1).findViewById(R.id.select_content);
        second.performClick();
        screen.get().findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The delete finishes later, so the test waits until only A1's row is listed before it
        // checks the files.
        Device.waitUntil("the item leaves the list", () -> titles(screen).equals("A1 title,"));
        assertTrue(kept.exists());
        assertFalse(removed.exists());
    }

    @Test
    public void storageScreenWithoutItemsShowsEmpty() throws Exception {
        // Root 3 has no rows here, so loading ends on the empty view and the list is GONE.
        ActivityController<ReadyNowStorageActivity> screen = storageScreen(3);

        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, list(screen).getVisibility());
    }

    @Test
    public void configScreenShowsAndCommitsThePolicyAndPrefsAndDrivesTheStateMachine() throws Exception {
        // The video app, a one-title catalogue and a settled machine give the screen its defaults:
        // charging on, a 14-hour interval, service "prod" and the SDK switch on.
        Device.installVideoApp(app);
        server = Device.startServer(catalogue("A1", "First", 900, 90));
        settle(WaitingScheduleState.class);
        RnConfigActivity screen = Robolectric.setupActivity(RnConfigActivity.class);
        assertTrue(((CompoundButton) screen.findViewById(R.id.toggleCharge)).isChecked());
        assertEquals("Sync Interval : 14 hrs", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
        assertEquals("prod", ((EditText) screen.findViewById(R.id.service)).getText().toString());
        assertTrue(((CompoundButton) screen.findViewById(R.id.aivSdk)).isChecked());

        // The first commit has a blank storage interval, and the charging policy still reads true
        // afterwards. The second commit restores the minutes, and the changed policy then shows in
        // memory and in schedule_policy.json.
        screen.findViewById(R.id.toggleCharge).performClick();
        ((EditText) screen.findViewById(R.id.marketplace)).setText("us");
        EditText storageInterval = (EditText) screen.findViewById(R.id.storage_interval);
        String minutes = storageInterval.getText().toString();
        storageInterval.setText("");
        screen.findViewById(R.id.commit).performClick();
        assertTrue(app.getPolicyManager().getChargingPolicy());
        storageInterval.setText(minutes);
        screen.findViewById(R.id.commit).performClick();
        assertFalse(app.getPolicyManager().getChargingPolicy());
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "schedule_policy.json").toPath()))
                .contains("\"charging\": false"));
        assertEquals("us", app.getMarketplacePreference());

        // Sync now runs a full refresh. The state label then shows the previous and current state
        // names on two lines.
        screen.findViewById(R.id.sync_now).performClick();
        Device.waitUntil("a full refresh", () -> rows().contains("A1 \"First\" state=9"));
        Device.waitForState(app, WaitingScheduleState.class);
        assertEquals("prev : SyncCompleteState\ncurr : WaitingScheduleState",
                ((TextView) screen.findViewById(R.id.state)).getText().toString());
        // Cleanup now sends a request whose refreshType is CLEANUP, read back from the server's
        // last request.
        screen.findViewById(R.id.cleanup_now).performClick();
        Device.waitUntil("a cleanup", () -> "CLEANUP".equals(server.getLastRequest().path("refreshType").asText()));
        Device.waitForState(app, WaitingScheduleState.class);

        // The status label fills in later; any text ends the wait, and then the whole text is
        // compared.
        screen.findViewById(R.id.server_connect).performClick();
        TextView status = (TextView) screen.findViewById(R.id.connection_status);
        Device.waitUntil("the server answers", () -> status.getText().length() > 0);
        assertEquals("Response Code : 200   Error Msg : -", status.getText().toString());
    }
}
