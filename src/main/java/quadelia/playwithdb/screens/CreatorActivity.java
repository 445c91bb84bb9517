package quadelia.playwithdb.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;

import java.util.ArrayList;
import java.util.List;

import quadelia.playwithdb.App;
import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.R;
import quadelia.playwithdb.SpinnerAdapter;
import quadelia.playwithdb.TableActivity;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.ColumnTemplate;
import quadelia.playwithdb.models.Tag;

/**
 * Design your own table: a name and its columns, each named and typed from App.columnTemplates.
 * The new table gets the tags of the "tagList" extra and opens. An empty table name is refused.
 */
public class CreatorActivity extends PinCompatActivity {
    private EditText tableName;
    private LinearLayout columnList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creator);
        tableName = findViewById(R.id.creator_table_name_id);
        columnList = findViewById(R.id.creator_columns_id);
        findViewById(R.id.creator_add_column_id).setOnClickListener(v -> addColumn());
        findViewById(R.id.creator_create_id).setOnClickListener(v -> create());
        // The form opens with one column row already in place.
        addColumn();
    }

    private void addColumn() {
        View item = getLayoutInflater().inflate(R.layout.creator_column_item, columnList, false);
        Spinner type = item.findViewById(R.id.creator_column_type_id);
        type.setAdapter(new SpinnerAdapter(this, R.layout.spinner_layout, R.id.spinnerTarget, App.columnTemplates));
        columnList.addView(item);
    }

    /** A column left unnamed takes its type's name; names are made unique. */
    private void create() {
        String name = tableName.getText().toString().trim();
        if (name.isEmpty()) {
            tableName.setError(getString(R.string.blank_error_msg));
            return;
        }
        List<Column> columns = new ArrayList<>();
        // Holds the names already given, in order, so each column is made unique against the ones
        // before it, such as two unnamed columns of the same type.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < columnList.getChildCount(); i++) {
            View item = columnList.getChildAt(i);
            // The spinner's adapter holds App.columnTemplates, so the selected item is a
            // ColumnTemplate.
            ColumnTemplate template = (ColumnTemplate) ((Spinner) item.findViewById(R.id.creator_column_type_id)).getSelectedItem();
            String columnName = ((EditText) item.findViewById(R.id.creator_column_name_id)).getText().toString().trim();
            columnName = AppUtils.getUniqueName(columnName.isEmpty() ? template.getName() : columnName, names);
            names.add(columnName);
            columns.add(AppUtils.newColumn(columnName, template.getType()));
        }
        // Null when the caller passed no "tagList".
        ArrayList<Tag> tags = getIntent().getParcelableArrayListExtra("tagList");
        startActivity(new Intent(this, TableActivity.class).putExtra("tableKey", AppUtils.createTable(name, columns, tags)));
        // Closed so that Back from the new table does not return to the creator.
        finish();
    }
}
