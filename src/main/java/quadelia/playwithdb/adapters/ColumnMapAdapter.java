package quadelia.playwithdb.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.App;
import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.R;
import quadelia.playwithdb.UiUtils;
import quadelia.playwithdb.models.Column;

/**
 * Lists the columns of a table that can be linked from the column identified by columnKey, and
 * writes the chosen links to Firebase under that column's linkedMap.
 */
public class ColumnMapAdapter extends RecyclerView.Adapter<ColumnMapAdapter.ColumnMapViewHolder> {
    List<Column> columns;
    private Context context;
    private String tableName;
    private List<Column> visibleColumns;
    private Map<String, Object> linkedValues;
    private String columnKey;

    public ColumnMapAdapter(List<Column> columns, Context context, String tableName, String columnKey, Map<String, Object> linkedValues) {
        this.columns = columns;
        this.context = context;
        this.tableName = tableName;
        this.linkedValues = linkedValues;
        this.columnKey = columnKey;
        // Columns are loaded for tableName. The column being mapped and any AUDIO, IMAGE, DRAW or
        // FORMULA columns are left out, so they never appear as rows.
        visibleColumns = AppUtils.loadColumns(tableName, context);
        List<Column> filteredList = new ArrayList<>();

        for (int i = 0; i < visibleColumns.size(); i++) {
            Column column = visibleColumns.get(i);
            String type = column.getType();
            if (column.getKey().equals(columnKey) || type.equals("AUDIO") || type.equals("IMAGE") || type.equals("DRAW") || type.equals("FORMULA")) {
                // the column itself and media/formula columns are not listed
            } else {
                filteredList.add(visibleColumns.get(i));
            }
        }
        visibleColumns = new ArrayList<>(filteredList);
    }

    @Override
    public ColumnMapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ColumnMapViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return visibleColumns.size();
    }

    public ColumnMapViewHolder inflateItem(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.column_map_item_view, parent, false);
        return new ColumnMapViewHolder(itemView);
    }

    public void bindItem(ColumnMapViewHolder holder, int position) {
        Column column = visibleColumns.get(position);
        String type = column.getType();
        String linkedColumnKey;

        holder.nameView.setText(column.getName());
        holder.currentLinkView.setText("");
        linkedColumnKey = "";

        if (linkedValues != null) {
            // With no link present, linkedColumnKey is null; the lookup then finds nothing, the
            // label stays empty, and no choice is preselected.
            linkedColumnKey = (String) linkedValues.get(column.getKey());
            Column linkedColumn = AppUtils.findColumnByKey(columns, linkedColumnKey);
            if (linkedColumn != null) {
                holder.currentLinkView.setText(linkedColumn.getName());
            }
        }
        // Copied into a variable that is not reassigned so the lambda can capture it.
        String linkedKey = linkedColumnKey;
        holder.currentLinkView.setOnClickListener(v -> showLinkOptions(type, column, linkedKey, v));
    }

    private void showLinkOptions(String columnType, Column selectedColumn, String linkedColumnKey, View v) {
        List<CharSequence> itemNamesList = new ArrayList<>();
        List<Column> linkableColumns = new ArrayList<>();
        String requiredTypeLabel = "";

        // CHECKBOX, TIME and DATEONLY rows can only be linked to columns of the same type. Other
        // rows can link to any column whose type is not one of those three, unless typeDef is 1,
        // in which case every column is offered.
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);

            switch (columnType) {
                case "CHECKBOX":
                    if (column.getType().equals("CHECKBOX")) {
                        itemNamesList.add(column.getName());
                        linkableColumns.add(column);
                    } else {
                        // Holds the label of the required type, used in the "no columns" message
                        // when nothing matches.
                        requiredTypeLabel = context.getString(R.string.checkbox);
                    }
                    break;
                case "TIME":
                    if (column.getType().equals("TIME")) {
                        itemNamesList.add(column.getName());
                        linkableColumns.add(column);
                    } else {
                        requiredTypeLabel = context.getString(R.string.time);
                    }
                    break;
                case "DATEONLY":
                    if (column.getType().equals("DATEONLY")) {
                        itemNamesList.add(column.getName());
                        linkableColumns.add(column);
                    } else {
                        requiredTypeLabel = context.getString(R.string.date);
                    }
                    break;
                default:
                    if (selectedColumn.getTypeDef() == 1) {
                        itemNamesList.add(column.getName());
                        linkableColumns.add(column);
                    } else if (!column.getType().equals("CHECKBOX") && !column.getType().equals("TIME")
                            && !column.getType().equals("DATEONLY")) {
                        itemNamesList.add(column.getName());
                        linkableColumns.add(column);
                    }
                    break;
            }
        }

        CharSequence[] itemNames = itemNamesList.toArray(new CharSequence[0]);
        int selectedItem = -1;
        // If there is no match, selectedItem stays -1, which shows the list with nothing checked.
        for(int i = 0; i < linkableColumns.size(); i++) {
            if(linkableColumns.get(i).getKey().equals(linkedColumnKey)) {
                selectedItem = i;
            }
        }

        if (itemNames.length > 0) {
            new AlertDialog.Builder(context)
                    .setNegativeButton(R.string.remove, (dialog, which) -> removeLink(selectedColumn, dialog, which))
                    .setSingleChoiceItems(itemNames, selectedItem, (dialog, item) -> linkSelectedColumn(selectedColumn, linkableColumns, dialog, item))
                    .show();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.no_columns_linked_msg, requiredTypeLabel))
                    .show();
        }
    }

    private void removeLink(Column selectedColumn, DialogInterface dialog, int which) {
        Map<String, Object> updateMap = new HashMap<>();
        // Writing null to this path deletes the link entry for this row.
        updateMap.put("tables/" + tableName + "/columns/" + columnKey + "/linkedMap/" + selectedColumn.getKey(), null);
        FirebaseDatabase.getInstance().getReference().updateChildren(updateMap);
        dialog.dismiss();
    }

    private void linkSelectedColumn(Column selectedColumn, List<Column> linkableColumns, DialogInterface dialog, int item) {
        writeLink(selectedColumn, item, linkableColumns.get(item));
        dialog.dismiss();
    }

    private void writeLink(Column selectedColumn, int item, Column linkedColumn) {
        // Links are only written on first run or in debug mode; otherwise a toast is shown and
        // nothing changes.
        if(!App.isFirstRun && !App.isDebugMode) {
            UiUtils.showToast(context, context.getString(R.string.link_column));
            return;
        }
        Map<String, Object> updateMap = new HashMap<>();

        // A column with typeDef 1 takes on the linked column's type, subType and name, and its
        // typeDef is cleared. All of this goes out in the same update map as the link itself.
        if (selectedColumn.getTypeDef() == 1) {
            updateMap.put("tables/" + tableName + "/columns/" + selectedColumn.getKey() + "/type", linkedColumn.getType());
            updateMap.put("tables/" + tableName + "/columns/" + selectedColumn.getKey() + "/subType", linkedColumn.getSubType());
            updateMap.put("tables/" + tableName + "/columns/" + selectedColumn.getKey() + "/typeDef", null);
            updateMap.put("tables/" + tableName + "/columns/" + selectedColumn.getKey() + "/name", linkedColumn.getName());
        }

        updateMap.put("tables/" + tableName + "/columns/" + columnKey + "/linkedMap/" + selectedColumn.getKey(), linkedColumn.getKey());
        FirebaseDatabase.getInstance().getReference().updateChildren(updateMap);
    }

    public void setLinkedValues(Map<String, Object> linkedValues) {
        this.linkedValues = linkedValues;
        notifyDataSetChanged();
    }

    static class ColumnMapViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView currentLinkView;

        public ColumnMapViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.column_selector_name_id);
            currentLinkView = itemView.findViewById(R.id.curr_column_name_map_id);
        }
    }
}
