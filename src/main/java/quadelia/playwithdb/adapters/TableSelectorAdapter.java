package quadelia.playwithdb.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nex3z.flowlayout.FlowLayout;

import java.util.List;

import quadelia.playwithdb.R;
import quadelia.playwithdb.models.Table;

/**
 * Shows tables by name and reports the key of the tapped table. The tags layout is found but not
 * filled here.
 */
public class TableSelectorAdapter extends RecyclerView.Adapter<TableSelectorAdapter.TableSelectorViewHolder> {
    List<Table> tables;
    TableSelectedListener listener;

    public interface TableSelectedListener {
        void onTableSelected(String tableKey);
    }

    @Override
    public TableSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TableSelectorViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return tables.size();
    }

    /**
     * Replaces the list and redraws all items.
     */
    public void setTables(List<Table> tables) {
        this.tables = tables;
        notifyDataSetChanged();
    }

    public TableSelectorAdapter(List<Table> tables, TableSelectedListener listener) {
        this.listener = listener;
        this.tables = tables;
    }

    public TableSelectorViewHolder inflateItem(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.table_selector_item_view, parent, false);
        return new TableSelectorViewHolder(itemView);
    }

    public void bindItem(final TableSelectorViewHolder holder, int position) {
        final Table table = tables.get(position);
        holder.nameView.setText(table.getName());
    }

    class TableSelectorViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        FlowLayout tagLayout;

        public TableSelectorViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.table_name_selector_id);
            tagLayout = itemView.findViewById(R.id.tag_list_selector_layout_id);
            itemView.setOnClickListener(v -> onItemClicked(v));
        }

        private void onItemClicked(View view) {
            // getAdapterPosition() is -1 if the holder is no longer bound; such a tap is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onTableSelected(tables.get(getAdapterPosition()).getKey());
        }
    }
}
