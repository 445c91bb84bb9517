package quadelia.playwithdb.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import quadelia.playwithdb.R;
import quadelia.playwithdb.models.Column;

/**
 * Shows the given columns by name and reports the key of the one that is tapped. The items field
 * is not read by this adapter.
 */
public class ColumnSelectorAdapter extends RecyclerView.Adapter<ColumnSelectorAdapter.ColumnSelectorViewHolder> {
    List<Column> columns;
    ColumnSelectedListener listener;

    /**
     * Called with the key of the tapped column.
     */
    public interface ColumnSelectedListener {
        void onColumnKeySelected(String columnKey);
    }

    public List<Column> items = new ArrayList<>();

    public ColumnSelectorAdapter(List<Column> columns, ColumnSelectedListener listener) {
        this.columns = columns;
        this.listener = listener;
    }

    @Override
    public ColumnSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ColumnSelectorViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return columns.size();
    }

    public ColumnSelectorViewHolder inflateItem(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.column_selector_item_view, parent, false);
        return new ColumnSelectorViewHolder(itemView);
    }

    public void bindItem(ColumnSelectorViewHolder holder, int position) {
        final Column column = columns.get(position);
        holder.nameView.setText(column.getName());
        // The column is captured at bind time, so a click reports the column that was bound, even
        // if the list later changes.
        holder.itemView.setOnClickListener(v -> onItemClicked(column, v));
    }

    private void onItemClicked(Column column, View view) {
        listener.onColumnKeySelected(column.getKey());
    }

    static class ColumnSelectorViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        public ColumnSelectorViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.column_selector_name_id);
        }
    }
}
