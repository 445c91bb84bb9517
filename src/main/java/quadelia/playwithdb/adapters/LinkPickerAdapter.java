package quadelia.playwithdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.R;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;

/**
 * Lists rows of a linked table by their displayKey value. Tapping a row returns it to the
 * listener, and the details button shows all of the row's values. setData must be called before
 * showDetails, because columns is null until then.
 */
public class LinkPickerAdapter extends RecyclerView.Adapter<LinkPickerAdapter.LinkPickerViewHolder> {
    private List<Column> columns;
    private Context context;
    private LinkPickerListener listener;
    private Column selectedColumn;
    private String displayKey;
    private String tableName;
    List<RowModel> rows = new ArrayList<>();
    private final String titleKey;
    private String linkKey;

    public interface LinkPickerListener {
        void onRowSelected(HashMap<String, Object> row, String description);
    }

    public LinkPickerAdapter(
            Column selectedColumn,
            String tableName,
            String displayKey,
            String linkKey,
            String titleKey,
            LinkPickerListener listener,
            Context context) {
        this.selectedColumn = selectedColumn;
        this.tableName = tableName;
        this.displayKey = displayKey;
        this.linkKey = linkKey;
        this.titleKey = titleKey;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public LinkPickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LinkPickerViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public LinkPickerViewHolder inflateItem(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.link_picker_item_view, parent, false);
        return new LinkPickerViewHolder(itemView);
    }

    public void bindItem(final LinkPickerViewHolder holder, int position) {
        // The row map is captured per bind, so a click and the details button both act on the row
        // that is shown.
        HashMap<String, Object> currentRow = rows.get(position).getValues();
        String displayKeyValue = AppUtils.getColumnValue(currentRow, displayKey);
        holder.textView.setText(displayKeyValue);
        holder.itemView.setOnClickListener(v -> onRowClicked(currentRow, v));
        holder.detailsButton.setOnClickListener(v -> showRowDetails(currentRow, v));
    }

    private void onRowClicked(HashMap<String, Object> row, View view) {
        listener.onRowSelected(row, displayKey);
    }

    private void showRowDetails(HashMap<String, Object> row, View view) {
        StringBuilder stringBuilder = new StringBuilder();
        Object dataObject;
        String dataString;


        for(Column column : columns) {
            dataObject = row.get(column.getKey());
            try {
                // Each cell is expected to be a map with a String under "values"; any other shape
                // throws and the cell is skipped.
                dataString = (String) ((HashMap)dataObject).get("values");
                Calendar calendar = Calendar.getInstance();

                // DATEONLY and TIME cells hold epoch milliseconds as text; a value that does not
                // parse throws and the cell is skipped.
                if(column.getType().equals("DATEONLY")) {
                    calendar.setTimeInMillis(Long.parseLong(dataString));
                    dataString = AppUtils.dateFormat.format(calendar.getTime());
                } else if(column.getType().equals("TIME")) {
                    calendar.setTimeInMillis(Long.parseLong(dataString));
                    dataString = AppUtils.timeFormat.format(calendar.getTime());
                }

                // Empty cells and the literal text "null" are left out of the details.
                if(!dataString.isEmpty() && !dataString.equals("null")) {
                    stringBuilder.append(dataString);
                    stringBuilder.append("\n");
                }
            } catch (Exception e) {
                // values that can't be read are skipped
            }
        }

        AppCompatTextView appCompatTextView = new AppCompatTextView(context);
        appCompatTextView.setText(stringBuilder);
        appCompatTextView.setPadding(16, 16, 16, 16);

        new AlertDialog.Builder(context)
                .setView(appCompatTextView)
                .show();
    }

    public void setData(List<RowModel> rows, List<Column> columns) {
        // The lists are stored as given, not copied.
        this.rows = rows;
        this.columns = columns;
        notifyDataSetChanged();
    }

    static class LinkPickerViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        AppCompatImageButton detailsButton;

        public LinkPickerViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView_link_vie_item_id);
            detailsButton = itemView.findViewById(R.id.show_row_details_link_id);
        }
    }
}
