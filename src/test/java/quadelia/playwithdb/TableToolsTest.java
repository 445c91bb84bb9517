package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadelia.playwithdb.AppStartTest.idle;
import static quadelia.playwithdb.AppStartTest.db;
import static quadelia.playwithdb.AppStartTest.read;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.screens.EditRowActivity;

/** Publish, shortcut, tags and analysis, from the table screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class TableToolsTest {
    private TableActivity activity;

    @After
    public void resetDatabase() {
        FirebaseDatabase.resetForTesting();
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException. A repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<String, Object> row(String item, String price, String kind) {
        return map("values", map("c1", map("values", item), "c2", map("values", price), "c3", map("values", kind)));
    }

    /** Table t1 (Item, Price, Kind) with four rows, open on the table screen. */
    @Before
    public void openTable() {
        AppStartTest.addTable("t1", "Tools");
        App.tablesRef.child("t1/columns").setValue(map("c1", map("name", "Item", "type", "STRING"),
                "c2", map("name", "Price", "type", "INTEGER"), "c3", map("name", "Kind", "type", "SELECT")));
        // Food totals 12.10 + 8.20 = 20.3 and Tools totals 4. Tape, with an empty price and kind,
        // is the (blank) group.
        db("rows/t1").setValue(map("r1", row("Milk", "12.10", "Food"), "r2", row("Bread", "8.20", "Food"),
                "r3", row("Saw", "4", "Tools"), "r4", row("Tape", "", "")));
        // Opened straight from an intent with the tableKey extra, without going through the
        // launcher list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableActivity.class).putExtra("tableKey", "t1");
        activity = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        idle();
    }

    private Dialog menu(int itemId, String tag) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        idle();
    }

    private static String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void publishingWritesStateAndSettingsAndShowsTheLink() {
        Dialog publish = menu(R.id.menu_publish_id, "publish");
        // The link stays hidden until the table is published.
        assertEquals(View.GONE, publish.findViewById(R.id.ispublic_link).getVisibility());
        click(publish, R.id.currency_public_id);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 0);
        idle();
        assertEquals("€", read("tables/t1/currency"));
        assertEquals("€", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("currency", null));

        click(publish, R.id.ispublic_publish);
        assertEquals(true, read("tables/t1/isPublic"));
        // Publishing also writes the date-format pattern and the separator. The database returns
        // whole numbers as Long, hence 0L.
        assertEquals(AppUtils.dateFormat.toPattern(), read("tables/t1/dateFormat"));
        assertEquals(0L, read("tables/t1/separator"));
        // The dialog is fetched again by tag, and the checks below use whatever dialog the
        // fragment holds after publishing.
        Dialog shown = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("publish")).getDialog();
        TextView link = shown.findViewById(R.id.ispublic_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals("https://sheets.example/public/t1", link.getText().toString());
        click(shown, R.id.isPublic_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A second press of publish sets isPublic back to false.
        click(menu(R.id.menu_publish_id, "publish"), R.id.ispublic_publish);
        assertEquals(false, read("tables/t1/isPublic"));
    }

    @Test
    public void shortcutIsPinnedForTheTableAndOpensItsAddRowScreen() {
        click(menu(R.id.menu_shortcut_id, "shortcut"), R.id.create_shortcut_btn_id);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Tools", pinned.get(0).getShortLabel().toString());
        Intent opens = pinned.get(0).getIntent();
        assertEquals(EditRowActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("t1", opens.getStringExtra("tableKey"));
        EditRowActivity addRow = Robolectric.buildActivity(EditRowActivity.class, opens).setup().get();
        idle();
        // The add-row screen stays open with only the tableKey extra from the shortcut.
        assertFalse(addRow.isFinishing());
    }

    private RecyclerView tagList(Dialog tags) {
        RecyclerView list = tags.findViewById(R.id.select_tag_list_view_tag_dialog_id);
        // RecyclerView creates its child views only once measured and laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static CheckBox tagBox(RecyclerView list, int position) {
        return list.getChildAt(position).findViewById(R.id.checkBox_select_tag_items_id);
    }

    private static int tagColour(RecyclerView list, int position) {
        return ((GradientDrawable) list.getChildAt(position).findViewById(R.id.select_tag_textView).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void tagsSetOnTheTableReplaceTheOldSet() {
        // Order decides placement: Work (1) comes before Home (2). Work has no colour, so it shows
        // transparent_black, and Home's #FF0000 equals Color.RED.
        App.userRef.child("tags").setValue(map("k1", map("name", "Home", "color", "#FF0000", "order", 2),
                "k2", map("name", "Work", "order", 1)));
        Dialog tags = menu(R.id.menu_tags_id, "tags");
        RecyclerView list = tagList(tags);
        assertEquals("Work", ((TextView) list.getChildAt(0).findViewById(R.id.select_tag_textView)).getText().toString());
        assertEquals(activity.getColor(R.color.transparent_black), tagColour(list, 0));
        assertEquals(Color.RED, tagColour(list, 1));
        tagBox(list, 0).performClick();
        tagBox(list, 1).performClick();
        ((AlertDialog) tags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each checked tag is stored as its key mapped to true, and the whole set replaces the
        // previous one.
        assertEquals(map("k1", true, "k2", true), read("users/local-user/tables/t1/tags"));

        tags = menu(R.id.menu_tags_id, "tags");
        list = tagList(tags);
        assertTrue(tagBox(list, 0).isChecked() && tagBox(list, 1).isChecked());
        // Unchecking position 1 (Home) leaves only k2.
        tagBox(list, 1).performClick();
        ((AlertDialog) tags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(map("k2", true), read("users/local-user/tables/t1/tags"));

        // The list reloads in a new order while open: the checked tag stays the one picked.
        tags = menu(R.id.menu_tags_id, "tags");
        // Order 3 puts Work after Home (2), so Work moves to position 1 while the dialog is open.
        App.userRef.child("tags/k2/order").setValue(3);
        idle();
        ((AlertDialog) tags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(map("k2", true), read("users/local-user/tables/t1/tags"));
    }

    @Test
    public void newTagIsSavedWithItsColourAndAThirdIsRefusedForFreeUsers() {
        // One tag exists. Travel makes the second, and the third attempt is refused.
        App.userRef.child("tags/k1").setValue(map("name", "Home", "order", 1));
        AlertDialog tags = (AlertDialog) menu(R.id.menu_tags_id, "tags");
        tags.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Travel");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ArrayList<View> swatches = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(swatches, "#2196F3", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        idle();
        Map saved = (Map) read("users/local-user/tags");
        assertEquals(2, saved.size());
        Map travel = (Map) saved.values().stream().filter(tag -> "Travel".equals(((Map) tag).get("name"))).findFirst().get();
        assertEquals("#2196F3", travel.get("color"));
        // The open dialog's list already includes the new tag.
        assertEquals(2, tagList(tags).getAdapter().getItemCount());

        Dialog before = ShadowDialog.getLatestDialog();
        tags.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The third attempt shows a plain dialog with the multiple_tags message instead of the
        // name input.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals(activity.getString(R.string.multiple_tags), latestMessage());
    }

    @Test
    public void analysisTotalsANumberColumnByASelectColumn() {
        shadowOf(activity).clickMenuItem(R.id.menu_analyse_id);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two columns are offered for grouping. Position 1 gives the Kind totals that the message
        // shows.
        assertEquals(2, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 1, 0);
        idle();
        // 12.10 + 8.20 prints as 20.3 and 4 prints without a decimal part. The empty kind is
        // labelled (blank), and its empty price counts as 0.
        assertEquals("Food: 20.3\nTools: 4\n(blank): 0", latestMessage());
    }
}
