package quadelia.playwithdb.screens;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.App;
import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.R;
import quadelia.playwithdb.TableActivity;
import quadelia.playwithdb.adapters.LinkPickerAdapter;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;

/**
 * Picks a row of the table that LINK column "currColumn" links to. Returns "resultValue", the
 * row's value in the shown column (linkedMap/{currColumn key}), and "resultMap", this table's
 * column key to the picked row's raw value for every other column of "linkedMap".
 */
public class LinkPickerActivity extends PinCompatActivity implements LinkPickerAdapter.LinkPickerListener {
    private Column column;
    private Map<String, Object> linkedMap;
    private String displayKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_picker);
        column = getIntent().getParcelableExtra("currColumn");
        // Maps this table's column keys to the linked table's column keys. A missing extra gives
        // an empty map.
        linkedMap = (Map<String, Object>) getIntent().getSerializableExtra("linkedMap");
        if (linkedMap == null) linkedMap = new HashMap<>();
        // The linked column shown for the LINK column itself. It is null when linkedMap has no
        // entry for it.
        displayKey = (String) linkedMap.get(column.getKey());
        String linkedTable = column.getLinkedTable();
        LinkPickerAdapter adapter = new LinkPickerAdapter(column, linkedTable, displayKey, column.getKey(), displayKey, this, this);
        RecyclerView list = findViewById(R.id.link_picker_recycler_id);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Columns are read first and rows inside their callback, so setData always receives both
        // lists together.
        App.tablesRef.child(linkedTable).child("columns").addListenerForSingleValueEvent(new TableActivity.Reader() {
            @Override
            public void onDataChange(DataSnapshot columnsSnapshot) {
                List<Column> columns = new ArrayList<>();
                for (DataSnapshot columnSnapshot : columnsSnapshot.getChildren()) {
                    Column linkedColumn = columnSnapshot.getValue(Column.class);
                    linkedColumn.setKey(columnSnapshot.getKey());
                    // Column entries without a type are left out of the list.
                    if (linkedColumn.getType() != null) columns.add(linkedColumn);
                }
                FirebaseDatabase.getInstance().getReference("rows").child(linkedTable).addListenerForSingleValueEvent(new TableActivity.Reader() {
                    @Override
                    public void onDataChange(DataSnapshot rowsSnapshot) {
                        List<RowModel> rows = new ArrayList<>();
                        for (DataSnapshot rowSnapshot : rowsSnapshot.getChildren()) {
                            RowModel row = rowSnapshot.getValue(RowModel.class);
                            // Rows without values are left out of the picker.
                            if (row.getValues() != null) rows.add(row);
                        }
                        adapter.setData(rows, columns);
                    }
                });
            }
        });
    }

    @Override
    public void onRowSelected(HashMap<String, Object> row, String description) {
        HashMap<String, String> resultMap = new HashMap<>();
        for (Map.Entry<String, Object> link : linkedMap.entrySet()) {
            // The LINK column's own entry is skipped here; its value is returned as "resultValue"
            // instead.
            if (!link.getKey().equals(column.getKey())) {
                // Each key is this table's column key, and each value is the picked row's value
                // under the linked table's column key.
                resultMap.put(link.getKey(), AppUtils.getColumnValue(row, (String) link.getValue()));
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("resultValue", AppUtils.getColumnValue(row, displayKey))
                .putExtra("resultMap", resultMap));
        finish();
    }
}
