package quadelia.playwithdb.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.App;
import quadelia.playwithdb.R;
import quadelia.playwithdb.TableActivity;
import quadelia.playwithdb.adapters.ColumnMapAdapter;
import quadelia.playwithdb.adapters.ColumnSelectorAdapter;
import quadelia.playwithdb.adapters.TableSelectorAdapter;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.Table;

/**
 * Links column "currColumnKey" of table "currTableKey" to another table: pick the table, then
 * the column whose value the link shows (stored as linkedTable and linkedMap/{currColumnKey}),
 * then which of this table's columns the picked row fills (ColumnMapAdapter, linkedMap/{key}).
 */
public class TableLinkSelectorActivity extends PinCompatActivity implements TableSelectorAdapter.TableSelectedListener,
        ColumnSelectorAdapter.ColumnSelectedListener {
    /**
     * linkedTableKey is set when a table is picked and read when a column of that table is picked.
     */
    private String tableKey, columnKey, linkedTableKey;
    /**
     * Columns of the picked table, shared by the column selector and the column map adapter.
     */
    private final List<Column> linkedColumns = new ArrayList<>();
    private RecyclerView list;
    private TextView title;
    /**
     * Kept so that onDestroy can remove the live listener. Both fields stay null until a column is
     * picked.
     */
    private DatabaseReference linkedMapRef;
    private ValueEventListener linkedMapListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_link_selector);
        tableKey = getIntent().getStringExtra("currTableKey");
        columnKey = getIntent().getStringExtra("currColumnKey");
        title = findViewById(R.id.link_selector_title_id);
        list = findViewById(R.id.link_selector_recycler_id);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Done only closes the screen; the link itself is written as soon as the column is picked.
        findViewById(R.id.link_selector_done_id).setOnClickListener(v -> finish());
        title.setText(R.string.link_choose_table);
        TableSelectorAdapter adapter = new TableSelectorAdapter(new ArrayList<>(), this);
        list.setAdapter(adapter);
        // Two one-shot reads: the user's own table keys, then the shared table records that hold
        // their names.
        App.userRef.child("tables").addListenerForSingleValueEvent(new TableActivity.Reader() {
            @Override
            public void onDataChange(DataSnapshot userTables) {
                App.tablesRef.addListenerForSingleValueEvent(new TableActivity.Reader() {
                    @Override
                    public void onDataChange(DataSnapshot allTables) {
                        List<Table> tables = new ArrayList<>();
                        for (DataSnapshot userTable : userTables.getChildren()) {
                            // The table being edited is left out, so a column cannot link to its
                            // own table.
                            if (userTable.getKey().equals(tableKey)) continue;
                            Table table = new Table();
                            table.setKey(userTable.getKey());
                            // A key with no name under tablesRef gets a null name.
                            table.setName(allTables.child(userTable.getKey()).child("name").getValue(String.class));
                            tables.add(table);
                        }
                        adapter.setTables(tables);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set only after a column was picked. Removing the listener stops updates to the map
        // adapter once the screen is gone.
        if (linkedMapListener != null) linkedMapRef.removeEventListener(linkedMapListener);
    }

    @Override
    public void onTableSelected(String key) {
        linkedTableKey = key;
        App.tablesRef.child(key).child("columns").addListenerForSingleValueEvent(new TableActivity.Reader() {
            @Override
            public void onDataChange(DataSnapshot columns) {
                // Cleared so that picking a second table does not append its columns to the first
                // table's.
                linkedColumns.clear();
                for (DataSnapshot columnSnapshot : columns.getChildren()) {
                    Column column = columnSnapshot.getValue(Column.class);
                    column.setKey(columnSnapshot.getKey());
                    // Columns without a type are not offered for the link.
                    if (column.getType() != null) linkedColumns.add(column);
                }
                title.setText(R.string.link_choose_column);
                list.setAdapter(new ColumnSelectorAdapter(linkedColumns, TableLinkSelectorActivity.this));
            }
        });
    }

    @Override
    public void onColumnKeySelected(String linkedColumnKey) {
        String columnPath = "tables/" + tableKey + "/columns/" + columnKey;
        Map<String, Object> updates = new HashMap<>();
        updates.put(columnPath + "/linkedTable", linkedTableKey);
        // A new link starts a new map: only the shown column until more are mapped.
        Map<String, Object> linkedMap = new HashMap<>();
        linkedMap.put(columnKey, linkedColumnKey);
        updates.put(columnPath + "/linkedMap", linkedMap);
        // One updateChildren call writes linkedTable and replaces the whole linkedMap at once, so
        // mappings from an earlier link do not survive.
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        ColumnMapAdapter mapAdapter = new ColumnMapAdapter(linkedColumns, this, tableKey, columnKey, null);
        title.setText(R.string.link_map_columns);
        list.setAdapter(mapAdapter);
        findViewById(R.id.link_selector_done_id).setVisibility(View.VISIBLE);
        linkedMapRef = App.tablesRef.child(tableKey).child("columns").child(columnKey).child("linkedMap");
        // Live listener: every change to the map, including the write just made, refreshes the
        // mappings shown.
        linkedMapListener = linkedMapRef.addValueEventListener(new TableActivity.Reader() {
            @Override
            public void onDataChange(DataSnapshot linkedMap) {
                // A map of this table's column key to the linked column key, or null when the node
                // is absent.
                mapAdapter.setLinkedValues((Map<String, Object>) linkedMap.getValue());
            }
        });
    }
}
