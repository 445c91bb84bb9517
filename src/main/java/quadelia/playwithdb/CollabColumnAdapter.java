package quadelia.playwithdb;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.utilities.SelectionArray;

/**
 * Row 0 is a header and each later row is one column, so adapter position p shows columns[p-1].
 * The three SelectionArrays are indexed by column index, not adapter position.
 */
public class CollabColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    String tag=CollabColumnAdapter.class.getSimpleName();
    private List<Column> columns;
    public SelectionArray viewerMap;
    public SelectionArray editorMap;
    public SelectionArray  contributorMap;
    private boolean hasEditors;
    private final boolean clickable;
    private CheckChangeListener listener;

    private int spinnerPosition;

    public CollabColumnAdapter(int spinnerPosition, List<Column> columns, SelectionArray contributorMap, SelectionArray viewerMap, SelectionArray  editorMap, boolean clickable, CheckChangeListener listener){
        this.columns=columns;
        this.viewerMap =viewerMap;
        this.contributorMap =contributorMap;
        this.editorMap = editorMap;
        // Taken before the null editor map is replaced. When false, edit boxes are hidden and
        // formula columns are not locked.
        hasEditors=editorMap!=null;
        this.clickable=clickable;
        this.listener=listener;
        // An empty map lets the bind code call editorMap.get without null checks.
        if(editorMap==null)
            this.editorMap =new SelectionArray();
        this.spinnerPosition=spinnerPosition;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType==TYPE_NORMAL) {
            View view = inflater.inflate(R.layout.item_add_collbaoprator_layout, parent, false);
            return new ColumnViewHolder(view);
        }else if(viewType==TYPE_HEADER) {
            View   view = inflater.inflate(R.layout.header_collab_layout, parent, false);
            return new HeaderViewHolder(view);
        }else{
            // Only the two constants from getItemViewType are expected.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        if (holder instanceof ColumnViewHolder) {
            Log.d(tag, "onBindViewHolder:spinnerPos "+spinnerPosition);
            // This skips the header, so adapter position 3 binds column 2.
            int position=pos-1;
            Column column = columns.get(position);
            ColumnViewHolder vh = (ColumnViewHolder) holder;
            vh.nameText.setText(column.getName());
            // Spinner value 2 shows the view and contribute boxes, 1 shows only view, and any
            // other value hides both.
            if (spinnerPosition == 2) {
                vh.viewCheck.setVisibility(View.VISIBLE);
                vh.contributeCheck.setVisibility(View.VISIBLE);
            } else if (spinnerPosition == 1) {
                vh.contributeCheck.setVisibility(View.GONE);
                vh.viewCheck.setVisibility(View.VISIBLE);
            } else {
                vh.contributeCheck.setVisibility(View.GONE);
                vh.viewCheck.setVisibility(View.GONE);
            }
            // The holder's listeners stay attached, so binding is set while the boxes take this
            // column's values: the handlers then leave the maps and sibling boxes alone.
            vh.binding = true;
            vh.viewCheck.setChecked(viewerMap.get(position));
            vh.editCheck.setChecked(editorMap.get(position));
            vh.contributeCheck.setChecked(contributorMap.get(position));
            vh.binding = false;
            if (!hasEditors) {
                vh.editCheck.setVisibility(View.GONE);
            } else {
                vh.editCheck.setVisibility(View.VISIBLE);
            }
            // When editors exist, formula columns get their view and contribute boxes forced off
            // and disabled. The setChecked(false) calls also write false into viewerMap and
            // contributorMap through the handlers.
            if (column.getType().equals("FORMULA") && hasEditors) {
                vh.viewCheck.setEnabled(false);
                vh.viewCheck.setChecked(false);
                vh.contributeCheck.setEnabled(false);
                vh.contributeCheck.setChecked(false);
            } else {
                vh.viewCheck.setEnabled(true);
                vh.contributeCheck.setEnabled(true);
            }
            vh.viewCheck.setClickable(clickable);
            vh.editCheck.setClickable(clickable);
            vh.contributeCheck.setClickable(clickable);
        }else{
            // Header containers follow the same spinner rule as the row boxes. Value 2 shows view
            // and contribute, 1 shows only view, and other values hide both. editContainer is
            // never changed here.
            if (spinnerPosition == 2) {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                vh.viewContainer.setVisibility(View.VISIBLE);
                vh.contributeContainer.setVisibility(View.VISIBLE);
            } else if (spinnerPosition == 1) {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                vh.contributeContainer.setVisibility(View.GONE);
                vh.viewContainer.setVisibility(View.VISIBLE);
            } else {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                vh.viewContainer.setVisibility(View.GONE);
                vh.contributeContainer.setVisibility(View.GONE);
            }
            ((HeaderViewHolder) holder).viewAllCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onViewerToggled(buttonView,isChecked));
            ((HeaderViewHolder) holder).editAllCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onEditorToggled(buttonView,isChecked));
            ((HeaderViewHolder) holder).contributeAllCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onContributorToggled(buttonView,isChecked));

        }
    }




    /**
     * Header toggles report type 0 for viewer, 1 for editor and 2 for contributor. A listener must
     * be set before any header box changes.
     */
    private void onViewerToggled(CompoundButton buttonView, boolean isChecked) {
        listener.onCheckChanged(isChecked,0);
    }

    private void onEditorToggled(CompoundButton buttonView, boolean isChecked) {
        listener.onCheckChanged(isChecked,1);
    }

    private void onContributorToggled(CompoundButton buttonView, boolean isChecked) {
        listener.onCheckChanged(isChecked,2);
    }






    @Override
    public int getItemCount() {
        // One extra row for the header.
        return columns.size()+1;
    }

    /**
     * Rebinds every row so box and container visibility match the new spinner value.
     */
    public void setSpinnerPosition(int position) {
        notifyDataSetChanged();
        spinnerPosition=position;
    }
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header.
        if(position == 0)
            return TYPE_HEADER;
        return TYPE_NORMAL;
    }





    /**
     * Holds the header's select-all boxes and the containers whose visibility the bind step
     * toggles.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        CheckBox viewAllCheck;
        CheckBox editAllCheck;
        CheckBox contributeAllCheck;
        View viewContainer;
         View editContainer;
         View contributeContainer;

        HeaderViewHolder(View v) {

            super(v);
            viewContainer= v.findViewById(R.id.header_view_add_collab_id);
            editContainer= v.findViewById(R.id.header_edit_add_collab_id);
            contributeContainer= v.findViewById(R.id.header_contributor_add_collab_id);
            viewAllCheck=v.findViewById(R.id.check_all_viewer_add_collab_id);
            editAllCheck=v.findViewById(R.id.check_all_editor_add_collab_id);
            contributeAllCheck=v.findViewById(R.id.check_all_contribute_add_collab_id);
        }
    }
     /**
      * Non-static so the handlers can write into the adapter's maps.
      */
     public class ColumnViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public CheckBox viewCheck;
        public CheckBox editCheck;
        public CheckBox contributeCheck;
        boolean binding;
         ColumnViewHolder(View view) {
            super(view);
            Log.d(tag, "ColumnVh: ");
            nameText = view.findViewById(R.id.text_table_dup_id);
            viewCheck = view.findViewById(R.id.checked_text_table_dup_id);
            // Listeners are attached once per holder and stay attached for every later bind.
            viewCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onViewChanged(view, buttonView,isChecked));

            editCheck = view.findViewById(R.id.checked_text1_table_dup_id);
            editCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onEditChanged(view, buttonView,isChecked));

            contributeCheck = view.findViewById(R.id.checked_contr_table_dup_id);
            contributeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onContributeChanged( view, buttonView,isChecked));

        }


         /**
          * A viewable column must also be editable. Checking view also checks edit, which records
          * true in editorMap through onEditChanged.
          */
         private void onViewChanged(View view,CompoundButton buttonView, boolean isChecked) {
             if (binding) return;
             viewerMap.put(getAdapterPosition()-1, isChecked);
             if(isChecked&&!editCheck.isChecked()) {
                 editCheck.setChecked(true);
                 Toast.makeText(view.getContext(), R.string.editable_to_be_viewable_reverse, Toast.LENGTH_SHORT).show();
             }
        }
         /**
          * Unchecking edit clears view and contribute. Each cleared box runs its own handler and
          * writes false to its map, and each shows its own toast.
          */
         private void onEditChanged(View view, CompoundButton buttonView, boolean isChecked) {
             if (binding) return;
             editorMap.put(getAdapterPosition()-1, isChecked);
             if(!isChecked) {
                 if (viewCheck.isChecked()) {
                     viewCheck.setChecked(false);
                     Toast.makeText(view.getContext(), R.string.editable_to_be_viewable, Toast.LENGTH_SHORT).show();
                 }
                 if(contributeCheck.isChecked()) {
                     contributeCheck.setChecked(false);
                     Toast.makeText(view.getContext(), R.string.editable_to_be_viewable, Toast.LENGTH_SHORT).show();
                 }
             }

        }


         /**
          * Same rule as view: contributing requires edit, so edit is checked too.
          */
         private void onContributeChanged(View view, CompoundButton buttonView, boolean isChecked) {
             if (binding) return;
             contributorMap.put(getAdapterPosition()-1, isChecked);
             if(isChecked&&!editCheck.isChecked()) {
                 editCheck.setChecked(true);
                 Toast.makeText(view.getContext(), R.string.editable_to_be_viewable_reverse, Toast.LENGTH_SHORT).show();
             }
         }
    }
    /**
     * checkedType is 0 for viewer, 1 for editor and 2 for contributor.
     */
    public interface CheckChangeListener{
        void onCheckChanged(boolean isChecked,int checkedType);
    }
}
