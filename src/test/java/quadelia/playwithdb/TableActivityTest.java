package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadelia.playwithdb.AppStartTest.idle;
import static quadelia.playwithdb.AppStartTest.column;
import static quadelia.playwithdb.AppStartTest.db;
import static quadelia.playwithdb.AppStartTest.read;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.reminder.ReminderDatePicker;
import quadelia.playwithdb.utilities.ItemTouchAdapter;

/** The table screen, cell edits, row actions, column order and hidden columns. */
@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {
    /**
     * A fixed timestamp. The expected cell text comes from AppUtils.dateFormat rather than a
     * hard-coded date.
     */
    private static final long BOUGHT = 1700000000000L;
    private TableActivity activity;

    @After
    public void resetDatabase() {
        FirebaseDatabase.resetForTesting();
    }

    /**
     * Map.of rejects a null value, so cell(null) throws. The copy into a HashMap makes the result
     * mutable.
     */
    private static Map<String, Object> cell(Object value) {
        return new HashMap<>(Map.of("values", value));
    }

    /** Table t1 with text, number, date and formula columns and one row; opened from the launcher. */
    @Before
    public void openTable() {
        AppStartTest.addTable("t1", "Groceries");
        Map<String, Object> formula = column("Double", "FORMULA");
        // The formula is stored as tokens: c2 * 2. With Price 3.5 the Double column shows 7.
        formula.put("formula", Arrays.asList("c2", "*", "2"));
        App.tablesRef.child("t1/columns").setValue(Map.of("c1", column("Item", "STRING"), "c2", column("Price", "INTEGER"),
                "c3", column("Bought", "DATEONLY"), "c4", formula));
        App.tablesRef.child("t1/columnorder").setValue(Arrays.asList("c1", "c2", "c3", "c4"));
        Map<String, Object> row = new HashMap<>();
        row.put("users", App.userRef.getKey());
        row.put("values", Map.of("c1", cell("Milk"), "c2", cell("3.5"), "c3", cell(String.valueOf(BOUGHT))));
        db("rows/t1/r1").setValue(row);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = main.findViewById(R.id.tables_recycler_main_id);
        // RecyclerView creates no child views until it is measured and laid out. Without this,
        // getChildAt(0) is null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        // The intent started by the launcher click carries the table key into TableActivity.
        activity = Robolectric.buildActivity(TableActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    /** The grid's texts, one list a line (the header first), the row-number column left out. */
    private List<List<String>> grid() {
        LinearLayout grid = activity.findViewById(R.id.table_grid_id);
        List<List<String>> lines = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup line = (ViewGroup) grid.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int j = 1; j < line.getChildCount(); j++) texts.add(((TextView) line.getChildAt(j)).getText().toString());
            lines.add(texts);
        }
        return lines;
    }

    private View gridCell(int line, int column) {
        return ((ViewGroup) ((LinearLayout) activity.findViewById(R.id.table_grid_id)).getChildAt(line)).getChildAt(column + 1);
    }

    private Dialog dialog(String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Long-presses the first row and taps one action of its sheet. */
    private void rowAction(int viewId) {
        gridCell(1, 0).performLongClick();
        idle();
        dialog("row_edit").findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void gridShowsVisibleColumnsInOrderWithComputedCells() {
        assertEquals("Groceries", activity.getTitle().toString());
        assertEquals(Arrays.asList("Item", "Price", "Bought", "Double"), grid().get(0));
        // Double is 3.5 × 2 = 7. A whole result shows without a decimal part.
        assertEquals(Arrays.asList("Milk", "3.5", AppUtils.dateFormat.format(BOUGHT), "7"), grid().get(1));
        App.tablesRef.child("t1/columns/c5").setValue(column("Paid", "CHECKBOX"));
        db("rows/t1/r1/values/c5").setValue(cell("true"));
        idle();
        assertEquals(activity.getString(R.string.checkbox_true), grid().get(1).get(4));
    }

    @Test
    public void cellSavedThroughEditColumnDialogIsStoredAndRecomputed() {
        gridCell(1, 1).performClick();
        idle();
        Dialog edit = dialog("edit_cell");
        ((TextView) edit.findViewById(R.id.column_text_edit_id)).setText("4.25");
        edit.findViewById(R.id.save_text_edit_id).performClick();
        idle();
        assertEquals("4.25", read("rows/t1/r1/values/c2/values"));
        // The formula cell is recomputed from the saved value: 4.25 × 2 = 8.5.
        assertEquals("8.5", grid().get(1).get(3));
    }

    @Test
    public void untypedColumnBecomesNumberOnNumericSave() {
        Map<String, Object> untyped = column("Column 5", "STRING");
        // With typeDef set, a numeric save turns the column into INTEGER and removes typeDef.
        untyped.put("typeDef", 1);
        App.tablesRef.child("t1/columns/c5").setValue(untyped);
        idle();
        // Column index 4 is c5, after the four columns set up in openTable.
        gridCell(1, 4).performClick();
        idle();
        Dialog edit = dialog("edit_cell");
        ((TextView) edit.findViewById(R.id.column_text_edit_id)).setText("12");
        edit.findViewById(R.id.save_text_edit_id).performClick();
        idle();
        assertEquals("INTEGER", read("tables/t1/columns/c5/type"));
        assertNull(read("tables/t1/columns/c5/typeDef"));
        assertEquals("12", read("rows/t1/r1/values/c5/values"));
    }

    @Test
    public void rowActionsChangeTheRow() {
        rowAction(R.id.ll_row_bold);
        assertEquals(true, read("rows/t1/r1/bold"));
        rowAction(R.id.ll_row_bgColor);
        ArrayList<View> swatches = new ArrayList<>();
        // Swatches are found by their content description in the colour dialog, which is the
        // latest dialog shown.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(swatches, "#2196F3", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        idle();
        assertEquals("#2196F3", read("rows/t1/r1/bgColor"));
        rowAction(R.id.bg_color_reset);
        assertNull(read("rows/t1/r1/bgColor"));

        rowAction(R.id.ll_row_duplicate);
        assertEquals(2, ((Map) read("rows/t1")).size());
        assertEquals(Arrays.asList("Milk", "3.5", AppUtils.dateFormat.format(BOUGHT), "7"), grid().get(2));

        // the copy's push key sorts before "r1", so the first line is now the copy
        rowAction(R.id.ll_row_delete);
        assertEquals(Arrays.asList("r1"), new ArrayList<>(((Map) read("rows/t1")).keySet()));
    }

    @Test
    public void rowMovesToAnotherTableByColumnName() {
        AppStartTest.addTable("t2", "Pantry");
        App.tablesRef.child("t2/columns/d1").setValue(column("Item", "STRING"));
        idle();
        rowAction(R.id.ll_row_move_id);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertNull(read("rows/t1/r1"));
        // The Item value is matched by column name, from c1 to d1, and the row keeps its key r1.
        assertEquals("Milk", read("rows/t2/r1/values/d1/values"));
    }

    @Test
    public void reminderSetOnARowSchedulesItsAlarm() {
        rowAction(R.id.ll_row_reminder);
        // The full millisecond value of this Calendar, not just its date, must reach both the
        // stored reminder and the alarm.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Dialog reminderDialog = dialog("date_time_dialog");
        ((ReminderDatePicker) reminderDialog.findViewById(R.id.date_time_picker)).setSelectedDate(tomorrow);
        reminderDialog.findViewById(R.id.save_reminder_date_time_picker).performClick();
        idle();
        Map reminders = (Map) read("users/local-user/reminders");
        // Only one reminder exists, so the first value is the one just set.
        Map reminder = (Map) reminders.values().iterator().next();
        assertEquals(tomorrow.getTimeInMillis(), reminder.get("time"));
        assertEquals("r1", reminder.get("rows"));
        // The row links back to the reminder by the same key the user's reminders use.
        assertTrue(((Map) read("rows/t1/r1/reminders")).containsKey(reminders.keySet().iterator().next()));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(tomorrow.getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void sortDialogReordersAndHidesColumns() {
        shadowOf(activity).clickMenuItem(R.id.menu_columns_id);
        idle();
        Dialog sort = dialog("sort");
        RecyclerView columns = sort.findViewById(R.id.select_recycler_view_id);
        columns.measure(0, 0);
        columns.layout(0, 0, 480, 800);
        // "Double" dragged to the top: the drag callback moves it one place at a time, then ends
        ItemTouchAdapter dragged = (ItemTouchAdapter) columns.getAdapter();
        dragged.onItemMove(3, 2);
        dragged.onItemMove(2, 1);
        dragged.onItemMove(1, 0);
        dragged.onDragFinished(3, 0);
        idle();
        // Only the count is checked here. The new order, c4, c1, c2, c3, is checked through the
        // header at the end.
        assertEquals(4, ((Map) read("tables/t1/columnorder")).size());
        // Laid out again, since the drag rebinds the rows.
        columns.measure(0, 0);
        columns.layout(0, 0, 480, 800);
        // After the drag, position 2 is c2 (Price), which matches the hidden list below.
        columns.getChildAt(2).findViewById(R.id.hidden_sort_item_id).performClick();
        idle();
        assertEquals(Arrays.asList("c2"), read("users/local-user/tables/t1/hiddenColumns"));
        sort.findViewById(R.id.selected_item_send).performClick();
        idle();
        // Price is hidden and Double comes first, as dragged.
        assertEquals(Arrays.asList("Double", "Item", "Bought"), grid().get(0));
    }
}
