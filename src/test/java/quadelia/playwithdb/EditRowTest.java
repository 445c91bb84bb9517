package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadelia.playwithdb.AppStartTest.idle;
import static quadelia.playwithdb.AppStartTest.column;
import static quadelia.playwithdb.AppStartTest.read;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quadelia.playwithdb.reminder.ReminderDatePicker;
import quadelia.playwithdb.screens.DrawActivity;
import quadelia.playwithdb.screens.EditRowActivity;
import quadelia.playwithdb.screens.LinkPickerActivity;
import quadelia.playwithdb.screens.PremiumActivity;
import quadelia.playwithdb.screens.TableLinkSelectorActivity;
import quadelia.playwithdb.service.MyUploadService;

/** Adding a row through EditRowActivity and EditRowFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EditRowTest {
    private ActivityController<EditRowActivity> controller;
    private EditRowActivity activity;

    @After
    public void resetDatabase() {
        FirebaseDatabase.resetForTesting();
    }

    /** Table t1 with the given columns, in that order (keys c1, c2, ...). */
    private static void table(Map<String, Object>... columns) {
        AppStartTest.addTable("t1", "Groceries");
        List<String> order = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            App.tablesRef.child("t1/columns/c" + (i + 1)).setValue(columns[i]);
            order.add("c" + (i + 1));
        }
        App.tablesRef.child("t1/columnorder").setValue(order);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(EditRowActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void open() {
        open(new Intent().putExtra("tableKey", "t1"));
    }

    /** The form line of the column at position i (on screen). */
    private View line(int i) {
        // Idling first lets pending binds and layouts finish before the holder is looked up.
        idle();
        RecyclerView form = activity.findViewById(R.id.recyclerview_edit_id);
        // The holder is null for a line that is not laid out. The class's tall-screen qualifier
        // keeps every line of a short form on screen.
        return form.findViewHolderForLayoutPosition(i).itemView;
    }

    private void type(int line, String text) {
        ((TextView) line(line).findViewById(R.id.edit_text_id)).setText(text);
    }

    private void save() {
        activity.findViewById(R.id.save_editor_btn_id).performClick();
        idle();
    }

    /** The user leaves for another app's screen (the form keeps its state) and comes back. */
    private void leaveAndReturn(Runnable whileAway) {
        // The same steps the system takes when another activity covers the form: pause, save
        // state, stop. Results arrive while the form is stopped, then it comes back through
        // restart, start and resume.
        controller.pause().saveInstanceState(new Bundle()).stop();
        whileAway.run();
        controller.restart().start().resume();
        idle();
    }

    /** Sets a reminder for tomorrow in the form's reminder dialog; returns its time. */
    private long setReminder() {
        activity.findViewById(R.id.ll_reminder_edit_fragment_id).performClick();
        idle();
        // Tomorrow at the current time of day keeps the reminder in the future, so an alarm is
        // scheduled for it.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Dialog reminderDialog = dialog("date_time_dialog").getDialog();
        ((ReminderDatePicker) reminderDialog.findViewById(R.id.date_time_picker)).setSelectedDate(tomorrow);
        reminderDialog.findViewById(R.id.save_reminder_date_time_picker).performClick();
        idle();
        return tomorrow.getTimeInMillis();
    }

    private void click(int line, int viewId) {
        line(line).findViewById(viewId).performClick();
        idle();
    }

    /** The one row of table t1. */
    private static Map<String, Object> savedRow() {
        // Fails unless table t1 holds exactly one row.
        Map rows = (Map) read("rows/t1");
        assertEquals(1, rows.size());
        return (Map<String, Object>) rows.values().iterator().next();
    }

    private static String cell(Map<String, Object> row, String key) {
        return AppUtils.getColumnValue((Map<String, Object>) row.get("values"), key);
    }

    /** The line of a list that shows the text. */
    private static View itemWith(RecyclerView list, String text) {
        // A RecyclerView has no children until measured and laid out. Only lines within the 480 ×
        // 800 box are searched.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    private static void clickItem(RecyclerView list, String text) {
        itemWith(list, text).performClick();
        idle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void rowOfEveryTextTypeAddedFromTheTableMenuShowsInTheGrid() {
        Map<String, Object> select = column("Kind", "SELECT");
        // A SELECT column keeps its choices under select/values, keyed by value id.
        select.put("select", Map.of("values", Map.of("v1", "Dairy", "v2", "Fruit")));
        table(column("Item", "STRING"), column("Price", "INTEGER"), column("Bought", "DATEONLY"), column("At", "TIME"),
                column("Done", "CHECKBOX"), column("Phone", "PHONE"), select);
        TableActivity table = Robolectric.buildActivity(TableActivity.class, new Intent().putExtra("tableKey", "t1")).setup().get();
        idle();
        shadowOf(table).clickMenuItem(R.id.menu_add_row_id);
        open(shadowOf(table).getNextStartedActivity());

        type(0, "Milk");
        type(1, "3.5");
        // On a DATEONLY line the toggle opens the date picker, tagged "dialog_date_only".
        click(2, R.id.edit_speech_toggle_id);
        DatePickerDialog date = (DatePickerDialog) dialog("dialog_date_only");
        // Months are zero-based, so 0 is January.
        date.getOnDateSetListener().onDateSet(date, 2024, 0, 15);
        click(3, R.id.edit_speech_toggle_id);
        TimePickerDialog time = (TimePickerDialog) dialog("dialog_time");
        time.getOnTimeSetListener().onTimeSet(time, 14, 30, 0);
        // Tapping a CHECKBOX line's text checks it, which is saved as "true".
        click(4, R.id.clickable_text_id);
        type(5, "+44 20 7946 0000");
        click(6, R.id.edit_speech_toggle_id);
        RecyclerView values = dialog("dialog_selectable").getDialog().findViewById(R.id.select_recycler_view_id);
        values.measure(0, 0);
        values.layout(0, 0, 480, 800);
        // The first listed choice is "Dairy", the value asserted for c7.
        values.getChildAt(0).findViewById(R.id.selectable_adapter_textview_id).performClick();
        idle();
        String dateText = ((TextView) line(2).findViewById(R.id.clickable_text_id)).getText().toString();
        String timeText = ((TextView) line(3).findViewById(R.id.clickable_text_id)).getText().toString();

        activity.findViewById(R.id.create_editor_btn_id).performClick();
        idle();
        assertTrue(activity.isFinishing());
        Map<String, Object> row = savedRow();
        assertEquals("Milk", cell(row, "c1"));
        assertEquals("3.5", cell(row, "c2"));
        // Dates and times are saved as epoch milliseconds in a string. Formatting them back must
        // match what the form showed.
        assertEquals(dateText, AppUtils.dateFormat.format(Long.parseLong(cell(row, "c3"))));
        assertEquals("14:30", timeText);
        assertEquals(timeText, AppUtils.timeFormat.format(Long.parseLong(cell(row, "c4"))));
        assertEquals("true", cell(row, "c5"));
        assertEquals("+44 20 7946 0000", cell(row, "c6"));
        assertEquals("Dairy", cell(row, "c7"));

        LinearLayout grid = table.findViewById(R.id.table_grid_id);
        // Child 0 of the grid is the header. In a row line, column n is child n, so Item is child
        // 1 and Kind, the seventh column, is child 7.
        ViewGroup line = (ViewGroup) grid.getChildAt(1);
        assertEquals("Milk", ((TextView) line.getChildAt(1)).getText().toString());
        assertEquals("Dairy", ((TextView) line.getChildAt(7)).getText().toString());
    }

    @Test
    public void linkedColumnFillsTheMappedCellsFromThePickedRow() {
        AppStartTest.addTable("t2", "Shops");
        App.tablesRef.child("t2/columns").setValue(Map.of("d1", column("Name", "STRING"), "d2", column("City", "STRING"),
                "d3", column("Opens", "TIME")));
        // 8 × 3,600,000 = 28,800,000 ms, stored as a string like the app's TIME cells.
        long opens = 8 * 3600_000L;
        FirebaseDatabase.getInstance().getReference("rows/t2/r1/values").setValue(Map.of("d1", Map.of("values", "Corner shop"),
                "d2", Map.of("values", "Paris"), "d3", Map.of("values", String.valueOf(opens))));
        Map<String, Object> link = column("Shop", "LINK");
        link.put("linkedTable", "t2");
        // Maps this table's column to the linked table's column: c1 takes d1's name and c2 takes
        // d2's city. d3 is shown in the row details but not copied.
        link.put("linkedMap", Map.of("c1", "d1", "c2", "d2"));
        table(link, column("City", "STRING"));
        open();
        click(0, R.id.clickable_text_id);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        leaveAndReturn(() -> {
            LinkPickerActivity picker = Robolectric.buildActivity(LinkPickerActivity.class, pick).setup().get();
            idle();
            RecyclerView rows = picker.findViewById(R.id.link_picker_recycler_id);
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 800);
            // The row's details dialog must show the TIME cell formatted, not as raw milliseconds.
            rows.getChildAt(0).findViewById(R.id.show_row_details_link_id).performClick();
            ArrayList<View> shown = new ArrayList<>();
            ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewsWithText(shown, AppUtils.timeFormat.format(opens), View.FIND_VIEWS_WITH_TEXT);
            assertFalse(shown.isEmpty());
            rows.getChildAt(0).performClick();
            // The picked row is handed to the form while it is stopped, as happens when the picker
            // closes.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        });
        assertEquals("Corner shop", ((TextView) line(0).findViewById(R.id.clickable_text_id)).getText().toString());
        assertEquals("Paris", ((TextView) line(1).findViewById(R.id.edit_text_id)).getText().toString());
        save();
        Map<String, Object> row = savedRow();
        assertEquals("Corner shop", cell(row, "c1"));
        assertEquals("Paris", cell(row, "c2"));
    }

    /** The owner links a column to another table; mapping more columns is for subscribers only. */
    @Test
    public void unlinkedColumnIsLinkedToAnotherTable() {
        AppStartTest.addTable("t2", "Shops");
        App.tablesRef.child("t2/columns").setValue(Map.of("d1", column("Name", "STRING"), "d2", column("City", "STRING")));
        table(column("Shop", "LINK"), column("City", "STRING"));
        open();
        click(0, R.id.clickable_text_id);
        Activity selector = Robolectric.buildActivity(TableLinkSelectorActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView list = selector.findViewById(R.id.link_selector_recycler_id);
        // Picking a table and then one of its columns stores linkedTable and a one-entry linkedMap
        // for c1.
        clickItem(list, "Shops");
        clickItem(list, "Name");
        assertEquals("t2", read("tables/t1/columns/c1/linkedTable"));
        assertEquals(Map.of("c1", "d1"), read("tables/t1/columns/c1/linkedMap"));
        // the "City" line's link label offers t2's columns; a free user's choice is refused
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.curr_column_name_map_id).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Link column", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("c1", "d1"), read("tables/t1/columns/c1/linkedMap"));
    }

    @Test
    public void imageAndAudioBecomeMediaEntriesThatAppUploads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted, the gallery and recorder open without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        table(column("Photo", "IMAGE"), column("Voice", "AUDIO"), column("Total", "INTEGER"));
        open();
        // a calculator result, then a recording on the fresh form
        click(2, R.id.edit_speech_toggle_id);
        Dialog calculator = dialog("cal_selectable").getDialog();
        // Keys 1, 2, OK enter 12, the value asserted for c3.
        for (int key : new int[]{R.id.calculator_1_id, R.id.calculator_2_id, R.id.calculator_ok_id}) {
            calculator.findViewById(key).performClick();
        }
        idle();
        click(1, R.id.edit_speech_toggle_id);
        // The form takes its recording from this file in the cache dir; the dialog's positive
        // button keeps it.
        try (FileOutputStream recording = new FileOutputStream(new File(activity.getCacheDir(), "recording.m4a"))) {
            recording.write(new byte[]{1, 2, 3});
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the recording plays; closing the player lets it go and stops its progress updates
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records every MediaPlayer created, so the test can check the one the audio dialog
        // opened.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppStartTest.forgetFileProviderRoots();
        click(1, R.id.edit_image_edit_frag_id);
        AudioPlayerDialog player = (AudioPlayerDialog) dialog("audio_player");
        player.dismiss();
        idle();
        // END means the player was released when the dialog closed.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // Dismissing must remove the pending progress callback, or it keeps posting after the
        // player is gone.
        assertFalse(player.handler.hasCallbacks(player.progressUpdater));
        click(0, R.id.imageview_gallery_icon);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        leaveAndReturn(() -> {
            // The picked image goes through the cropper, and the cropper's result is handed back
            // to the form.
            shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            Intent crop = shadowOf(activity).getNextStartedActivity();
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
            shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        });
        save();

        Map<String, Object> row = savedRow();
        Map images = (Map) read("users/local-user/image");
        // One media entry each for the photo and the recording. Each is tied to the row, marked
        // not uploaded, and starts one MyUploadService with an existing file.
        assertEquals(2, images.size());
        for (Object value : images.values()) {
            Map image = (Map) value;
            assertEquals(row.get("key"), image.get("rows"));
            assertEquals("0", image.get("is_uploaded"));
            Intent upload = shadowOf(app).getNextStartedService();
            assertEquals(MyUploadService.class.getName(), upload.getComponent().getClassName());
            assertTrue(new File(upload.getStringExtra("extra_file_uri")).exists());
        }
        assertEquals("AUDIO", ((Map) ((Map) row.get("values")).get("c2")).get("type"));
        assertEquals("12", cell(row, "c3"));
        Map photo = (Map) ((Map) row.get("values")).get("c1");
        assertTrue(((String) photo.get("image")).endsWith(".png"));
        // An IMAGE cell keeps its file under "image" and has no "values".
        assertEquals(null, photo.get("values"));
    }

    @Test
    public void reminderOnTheNewRowSchedulesItsAlarm() {
        table(column("Item", "STRING"));
        open();
        type(0, "Call the vet");
        long time = setReminder();
        save();
        Map<String, Object> row = savedRow();
        Map reminders = (Map) read("users/local-user/reminders");
        assertEquals(1, reminders.size());
        Map reminder = (Map) reminders.values().iterator().next();
        assertEquals(time, reminder.get("time"));
        assertEquals(row.get("key"), reminder.get("rows"));
        // The row lists the reminder's key, and the reminder points back to the row.
        assertTrue(((Map) row.get("reminders")).containsKey(reminders.keySet().iterator().next()));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires at the exact time picked in the dialog.
        assertEquals(time, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * Fields scrolled off screen are saved too, a number line's holder shows a text line as typed,
     * and the next row starts at the top without the reminder.
     */
    @Test
    @Config(qualifiers = "w400dp-h400dp")
    public void saveKeepsFieldsOffScreenAndResetClearsTheReminder() {
        Map<String, Object>[] columns = new Map[12];
        // Columns 2 to 11 are INTEGER and the first and last are STRING. On the short screen, the
        // last line's holder is recycled from a number line and must still behave as a text line.
        for (int i = 0; i < columns.length; i++) columns[i] = column("Note " + (i + 1), i > 0 && i < 11 ? "INTEGER" : "STRING");
        table(columns);
        open();
        type(0, "Milk");
        setReminder();
        RecyclerView form = activity.findViewById(R.id.recyclerview_edit_id);
        form.scrollBy(0, 10000);
        type(11, "Eggs");
        assertEquals(null, form.findViewHolderForLayoutPosition(0));
        save();
        Map<String, Object> first = savedRow();
        assertEquals("Milk", cell(first, "c1"));
        assertEquals("Eggs", cell(first, "c12"));
        idle();
        // After a save the form starts again at the top.
        assertTrue(form.findViewHolderForLayoutPosition(0) != null);
        form.scrollToPosition(11);
        type(11, "Bread");
        save();
        Map rows = (Map) read("rows/t1");
        rows.remove(first.get("key"));
        Map second = (Map) rows.values().iterator().next();
        assertEquals("Bread", cell(second, "c12"));
        // A reset after saving drops the reminder, so the second row has none.
        assertEquals(null, second.get("reminders"));
    }

    @Test
    public void quickSheetTypesAColumnButAGatedTypeOpensThePremiumOfferAndWritesNothing() {
        Map<String, Object> untyped = column("Column 1", "STRING");
        // Both columns carry typeDef 1, which the quick sheet clears once a type is picked.
        untyped.put("typeDef", 1);
        table(untyped, untyped);
        open();
        click(0, R.id.edit_speech_toggle_id);
        // IMAGE is gated for a free user. Choosing it opens PremiumActivity and leaves the
        // column's type and typeDef as they were.
        quickSheetItem("IMAGE").performClick();
        idle();
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("STRING", read("tables/t1/columns/c1/type"));
        assertEquals(1L, read("tables/t1/columns/c1/typeDef"));

        click(1, R.id.edit_speech_toggle_id);
        quickSheetItem("INTEGER").performClick();
        idle();
        assertEquals("INTEGER", read("tables/t1/columns/c2/type"));
        // Picking INTEGER also renames the column to "Number" and removes typeDef.
        assertEquals("Number", read("tables/t1/columns/c2/name"));
        assertEquals(null, read("tables/t1/columns/c2/typeDef"));
    }

    /** The quick sheet's item for a column type. */
    private View quickSheetItem(String type) {
        Fragment form = activity.getSupportFragmentManager().findFragmentByTag("edit_row");
        DialogFragment sheet = (DialogFragment) form.getChildFragmentManager().findFragmentByTag("quick_sheet_dialog");
        RecyclerView items = sheet.getDialog().findViewById(R.id.quick_sheet_recyclerview_id);
        items.measure(0, 0);
        // A 4000 px tall layout binds every template, so position i in App.columnTemplates is the
        // adapter position of its item.
        items.layout(0, 0, 480, 4000);
        for (int i = 0; i < App.columnTemplates.size(); i++) {
            if (App.columnTemplates.get(i).getType().equals(type)) return items.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError(type);
    }

    @Test
    public void formWithoutColumnsIsRefused() {
        AppStartTest.addTable("t1", "Groceries");
        open();
        activity.findViewById(R.id.create_editor_btn_id).performClick();
        idle();
        // With no columns the form shows a toast, writes no row and stays open.
        assertEquals("Add columns to the table first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, read("rows/t1"));
        assertFalse(activity.isFinishing());
        // a shortcut that names no table closes its form
        open(new Intent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speechCalculatorLocationDrawingAndScanFillTheirFields() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        table(column("Note", "STRING"), column("Total", "INTEGER"), column("Place", "MAP"), column("Sketch", "DRAW"),
                column("Code", "BARCODE"));
        open();
        click(0, R.id.edit_speech_toggle_id);
        Bundle speech = new Bundle();
        // "buy milk" is saved as "Buy milk", with its first letter capitalized.
        speech.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("buy milk")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(speech);
        idle();
        click(1, R.id.edit_speech_toggle_id);
        Dialog calculator = dialog("cal_selectable").getDialog();
        // 12 + 3 gives the "15" saved for c2.
        for (int key : new int[]{R.id.calculator_1_id, R.id.calculator_2_id, R.id.calculator_plus_id, R.id.calculator_3_id, R.id.calculator_ok_id}) {
            calculator.findViewById(key).performClick();
        }
        idle();
        click(2, R.id.clickable_text_id);
        Intent locate = shadowOf(activity).getNextStartedActivity();
        leaveAndReturn(() -> {
            Activity picker = Robolectric.buildActivity(LocationPickerActivity.class, locate).setup().get();
            ((TextView) picker.findViewById(R.id.location_address_id)).setText("10 Downing Street");
            picker.findViewById(R.id.location_done_id).performClick();
            shadowOf(activity).receiveResult(locate, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        });
        click(3, R.id.edit_speech_toggle_id);
        Intent draw = shadowOf(activity).getNextStartedActivity();
        leaveAndReturn(() -> {
            Activity canvas = Robolectric.buildActivity(DrawActivity.class, draw).setup().get();
            canvas.findViewById(R.id.draw_save_id).performClick();
            shadowOf(activity).receiveResult(draw, Activity.RESULT_OK, shadowOf(canvas).getResultIntent());
        });
        // A second tap on the drawing line opens the drawing saved earlier, passing its path.
        click(3, R.id.edit_speech_toggle_id);
        Intent redraw = shadowOf(activity).getNextStartedActivity();
        click(4, R.id.edit_speech_toggle_id);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // The scanner's result is read from the "SCAN_RESULT" extra.
        leaveAndReturn(() -> shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931")));
        save();
        Map<String, Object> row = savedRow();
        assertEquals("4006381333931", cell(row, "c5"));
        assertEquals("Buy milk", cell(row, "c1"));
        assertEquals("15", cell(row, "c2"));
        assertEquals("10 Downing Street", cell(row, "c3"));
        String drawing = (String) ((Map) ((Map) row.get("values")).get("c4")).get("localPath");
        assertTrue(drawing.endsWith(".png") && new File(drawing).exists());
        assertEquals(drawing, redraw.getStringExtra("path"));
    }

    @Test
    public void selectValuesAreAddedImportedAndPickedTogether() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File xls = new File(app.getCacheDir(), "values.xls");
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            Sheet sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("Fruit");
            sheet.createRow(1).createCell(0).setCellValue("Bread");
            book.write(out);
        }
        Map<String, Object> select = column("Kind", "SELECT");
        select.put("select", Map.of("values", Map.of("v1", "Dairy", "v2", "Fruit")));
        table(select);
        open();
        click(0, R.id.edit_speech_toggle_id);
        Dialog values = dialog("dialog_selectable").getDialog();
        ((TextView) values.findViewById(R.id.filter_selectable_id)).setText("Veg");
        values.findViewById(R.id.add_selecta_dialog_id).performClick();
        // The import reads the first column of the sheet, "Fruit" and "Bread", into the column's
        // choices.
        values.findViewById(R.id.import_selectable_dialog_id).performClick();
        idle();
        // the permission dialog covers the screen; the file picker opens when the screen is back
        leaveAndReturn(() -> { });
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
        idle();
        assertEquals(Set.of("Dairy", "Fruit", "Veg", "Bread"),
                new HashSet<>(((Map) read("tables/t1/columns/c1/select/values")).values()));

        ((CompoundButton) values.findViewById(R.id.switch_selectable_id)).setChecked(true);
        RecyclerView list = values.findViewById(R.id.select_recycler_view_id);
        itemWith(list, "Bread").findViewById(R.id.selectable_adapter_checkbox_id).performClick();
        values.findViewById(R.id.done_selectable_dialog_id).performClick();
        save();
        assertEquals(Set.of("Veg", "Bread"), new HashSet<>(Arrays.asList(cell(savedRow(), "c1").split("\n"))));
    }
}
