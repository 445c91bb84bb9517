package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadelia.playwithdb.AppStartTest.idle;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.screens.EditRowActivity;

/** J5: adding a row through EditRowActivity and EditRowFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EditRowTest {
    private ActivityController<EditRowActivity> controller;
    private EditRowActivity activity;

    @After
    public void resetDatabase() {
        FirebaseDatabase.resetForTesting();
    }

    private static Map<String, Object> column(String name, String type) {
        Map<String, Object> column = new HashMap<>();
        column.put("name", name);
        column.put("type", type);
        return column;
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

    /** The form line of the column at position i. */
    private View line(int i) {
        RecyclerView form = activity.findViewById(R.id.recyclerview_edit_id);
        form.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        form.layout(0, 0, 800, 4000);
        return form.findViewHolderForLayoutPosition(i).itemView;
    }

    private void click(int line, int viewId) {
        line(line).findViewById(viewId).performClick();
        idle();
    }

    private static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).get().addOnSuccessListener(snapshot -> value[0] = ((DataSnapshot) snapshot).getValue());
        idle();
        return value[0];
    }

    /** The one row of table t1. */
    private static Map<String, Object> savedRow() {
        Map rows = (Map) read("rows/t1");
        assertEquals(1, rows.size());
        return (Map<String, Object>) rows.values().iterator().next();
    }

    private static String cell(Map<String, Object> row, String key) {
        return AppUtils.getColumnValue((Map<String, Object>) row.get("values"), key);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void rowOfEveryTextTypeAddedFromTheTableMenuShowsInTheGrid() {
        Map<String, Object> select = column("Kind", "SELECT");
        select.put("select", Map.of("values", Map.of("v1", "Dairy", "v2", "Fruit")));
        table(column("Item", "STRING"), column("Price", "INTEGER"), column("Bought", "DATEONLY"), column("At", "TIME"),
                column("Done", "CHECKBOX"), column("Phone", "PHONE"), select);
        TableActivity table = Robolectric.buildActivity(TableActivity.class, new Intent().putExtra("tableKey", "t1")).setup().get();
        idle();
        shadowOf(table).clickMenuItem(R.id.menu_add_row_id);
        open(shadowOf(table).getNextStartedActivity());

        ((TextView) line(0).findViewById(R.id.edit_text_id)).setText("Milk");
        ((TextView) line(1).findViewById(R.id.edit_text_id)).setText("3.5");
        click(2, R.id.edit_speech_toggle_id);
        DatePickerDialog date = (DatePickerDialog) dialog("dialog_date_only");
        date.getOnDateSetListener().onDateSet(date, 2024, 0, 15);
        click(3, R.id.edit_speech_toggle_id);
        TimePickerDialog time = (TimePickerDialog) dialog("dialog_time");
        time.getOnTimeSetListener().onTimeSet(time, 14, 30, 0);
        click(4, R.id.clickable_text_id);
        ((TextView) line(5).findViewById(R.id.edit_text_id)).setText("+44 20 7946 0000");
        click(6, R.id.edit_speech_toggle_id);
        RecyclerView values = dialog("dialog_selectable").getDialog().findViewById(R.id.select_recycler_view_id);
        values.measure(0, 0);
        values.layout(0, 0, 480, 800);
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
        assertEquals(dateText, AppUtils.dateFormat.format(Long.parseLong(cell(row, "c3"))));
        assertEquals("14:30", timeText);
        assertEquals(timeText, AppUtils.timeFormat.format(Long.parseLong(cell(row, "c4"))));
        assertEquals("true", cell(row, "c5"));
        assertEquals("+44 20 7946 0000", cell(row, "c6"));
        assertEquals("Dairy", cell(row, "c7"));

        LinearLayout grid = table.findViewById(R.id.table_grid_id);
        ViewGroup line = (ViewGroup) grid.getChildAt(1);
        assertEquals("Milk", ((TextView) line.getChildAt(1)).getText().toString());
        assertEquals("Dairy", ((TextView) line.getChildAt(7)).getText().toString());
    }
}
