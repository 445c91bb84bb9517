package quadelia.playwithdb;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.models.AmountSubType;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.ColumnTemplate;
import quadelia.playwithdb.models.RowModel;

public class QuickSheetDialog extends androidx.fragment.app.DialogFragment {
    private QuickSheetListener listener;
    private boolean isNewColumn = false;

    public interface QuickSheetListener {
        void onSubscriptionRequired(int resId, Map<String, Object> map);
        void onColumnCreated(Column item, RowModel rowModel, boolean canCellEdit, int adapterPosition, String cellValue, Map<String, Object> values, String columnId, boolean multiLine);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement QuickSheetListener, or this cast throws
        // ClassCastException.
        listener = (QuickSheetListener) getActivity();
    }

    public static QuickSheetDialog newInstance( ArrayList<String> allColumnNames, Column item, RowModel rowModel, boolean canCellEdit, int adapterPosition, String cellValue, Map<String, Object> values, String columnId, boolean multiLine, boolean isNumberFormulaExists, boolean hideFormula, boolean canAddFormulaColumn, String tableKey, boolean isNewColumn) {
        Bundle args = new Bundle();
        args.putStringArrayList("allColumnNames", allColumnNames);
        args.putString("tableKey", tableKey);
        args.putParcelable("columnModel", item);
        args.putParcelable("rowModel", rowModel);
        args.putBoolean("canCellEdit", canCellEdit);
        args.putInt("adapterPosition", adapterPosition);
        args.putString("cellValue", cellValue);
        // The map must hold serializable values to survive in the arguments bundle.
        args.putSerializable("values",  (Serializable)values);
        args.putString("columnId", columnId);
        args.putBoolean("multiLine", multiLine);
        args.putBoolean("isNumberFormulaExists", isNumberFormulaExists);
        args.putBoolean("hideFormula", hideFormula);
        args.putBoolean("canAddFormulaColumn", canAddFormulaColumn);
        args.putBoolean("isNewColumn", isNewColumn);

        QuickSheetDialog fragment = new QuickSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void show(androidx.fragment.app.FragmentManager manager, String tag) {
        // An IllegalStateException is swallowed; the dialog then simply does not appear.
        try {
            androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            // ignored: the dialog is simply not shown
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .customView(R.layout.quick_sheet_type_dialog, false)
                .show();

        View v = dialog.getCustomView();

        if(getArguments() != null) {
            isNewColumn = getArguments().getBoolean("isNewColumn");
        }

        ArrayList<String> allColumnNames = getArguments().getStringArrayList("allColumnNames");
        String tableKey = getArguments().getString("tableKey");
        Column columnModel = getArguments().getParcelable("columnModel");
        RowModel rowModel = getArguments().getParcelable("rowModel");
        boolean canCellEdit = getArguments().getBoolean("canCellEdit");
        int adapterPosition = getArguments().getInt("adapterPosition");
        String cellValue = getArguments().getString("cellValue");
        Map<String, Object> values = (Map<String, Object>) getArguments().getSerializable("values");
        String columnId = getArguments().getString("columnId");
        boolean multiLine = getArguments().getBoolean("multiLine");
        boolean isNumberFormulaExists = getArguments().getBoolean("isNumberFormulaExists");
        boolean canAddFormulaColumn = getArguments().getBoolean("canAddFormulaColumn");
        // hideFormula is read here but never passed to the adapter.
        boolean hideFormula = getArguments().getBoolean("hideFormula", false);
        RecyclerView recyclerView = v.findViewById(R.id.quick_sheet_recyclerview_id);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(new QuickSheetAdapter(tableKey, columnModel, rowModel,
                canCellEdit, adapterPosition, cellValue, values, columnId, multiLine, allColumnNames, getActivity(),
                isNewColumn,
                canAddFormulaColumn,
                listener,
                dialog)
        );

        return dialog;
    }


    static class QuickSheetAdapter extends RecyclerView.Adapter<QuickSheetAdapter.ItemViewHolder> {
        private String tableKey;
        private Column columnModel;
        private RowModel rowModel;
        private boolean canCellEdit;
        private int adapterPosition;
        private String cellValue, columnId;
        private Map<String, Object> values;
        private boolean multiLine;
        private List<String> allColumnNames;
        private Context context;
        private boolean isNewColumn;
        private boolean canAddFormulaColumn;
        private QuickSheetDialog.QuickSheetListener listener;
        private com.afollestad.materialdialogs.MaterialDialog dialog;

        QuickSheetAdapter(String _tableKey, Column _columnModel, RowModel _rowModel, boolean _canCellEdit,
                          int _adapterPosition, String _cellValue, Map<String, Object> _values, String _columnId,
                          boolean _multiLine, List<String> _allColumnNames, Context _context, boolean _isNewColumn,
                          boolean _canAddFormulaColumn, QuickSheetDialog.QuickSheetListener _listener, com.afollestad.materialdialogs.MaterialDialog _dialog) {
            tableKey = _tableKey;
            columnModel = _columnModel;
            rowModel = _rowModel;
            canCellEdit = _canCellEdit;
            adapterPosition = _adapterPosition;
            cellValue = _cellValue;
            values = _values;
            columnId = _columnId;
            multiLine = _multiLine;
            allColumnNames = _allColumnNames;
            context = _context;
            isNewColumn = _isNewColumn;
            canAddFormulaColumn = _canAddFormulaColumn;
            listener = _listener;
            dialog = _dialog;
        }

        @Override
        public QuickSheetAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.quick_sheet_item_view, parent, false);
            return new QuickSheetAdapter.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QuickSheetAdapter.ItemViewHolder holder, int position) {
            // Item positions map one to one onto App.columnTemplates, which also gives the item
            // count.
            final ColumnTemplate column = App.columnTemplates.get(position);
            holder.textView.setText(column.getText());
            holder.imageView.setImageResource(column.getImageId());
            holder.itemView.setOnClickListener(v -> QuickSheetAdapter.this.onTemplateClicked(column, v));
        }

        private void onTemplateClicked(ColumnTemplate column, View v) {
            addColumn(tableKey, columnModel, rowModel, canCellEdit, adapterPosition, cellValue, values, columnId, multiLine,
                    column.getType(), allColumnNames);
        }

        @Override
        public int getItemCount() {
            return App.columnTemplates.size();
        }

        private void addColumn(String tableKey, Column columnModel, RowModel rowModel, boolean canCellEdit,
                               int adapterPosition, String cellValue, Map<String, Object> values, String columnId,
                               boolean multiLine, String type, List<String> lst) {


            String created;
            String heading;
            String size;
            // The column object is changed in place, and the same instance is passed on to
            // onColumnCreated.
            columnModel.setTypeDef(0);
            // An AMOUNT template becomes an INTEGER column with an amount subtype: 3 decimals,
            // separator index 1 and prefix flag 1. created keeps "AMOUNT" so the template lookup
            // and the update paths can tell it apart from a plain INTEGER.
            if(type.equals("AMOUNT")) {
                columnModel.setType("INTEGER");

                AmountSubType amountSubType = new AmountSubType();
                amountSubType.setDecimals(3);
                amountSubType.setSeparator(1);
                amountSubType.setPrefix(1);
                columnModel.setSubType(amountSubType);
                created = "AMOUNT";
            } else {
                columnModel.setType(type);
                created = type;
            }

            // If no template matches, the column gets an empty name and size "1".
            heading = "";
            size = "1";

            for(ColumnTemplate  i: App.columnTemplates ) {
                if(i.getType().equals(created)) {
                    heading = i.getName();
                    size = i.getSize();
                    break;
                }
            }
            // A name already in use is replaced by a unique variant built from the existing names.
            if(lst.contains(heading)) {
                heading = AppUtils.getUniqueName(heading, lst);
            }

            columnModel.setName(heading);
            // All writes use absolute "tables/<key>/columns/<columnKey>/..." paths so they go out
            // as one multi-path update.
            Map childUpdates = new HashMap();

            if(created.equals("AMOUNT")) {
                childUpdates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/type", "INTEGER");
                childUpdates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/subType", columnModel.getSubType());
            } else {
                childUpdates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/type", created);
            }

            // A null value in a multi-path update deletes typeDef on the server, matching the 0
            // set on the local model.
            childUpdates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/typeDef", null);
            childUpdates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/name", heading);
             childUpdates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/size", size);

            // Only a new column gets a column order entry, so changing an existing column's type
            // does not add it twice. The entry goes under a fresh child key of columnorder.
            if(isNewColumn) {
                // Log the column-added event
                AppUtils.logEvent(context, "add column button", type);
                childUpdates.put("tables/" + tableKey + "/columnorder/" + App.tablesRef.child(tableKey).child("columnorder").push().getKey(), columnModel.getKey());
            }

            // The gate applies only when the run is neither a first run nor debug mode.
            boolean isNotSubscribed = !App.isFirstRun && !App.isDebugMode;

            // IMAGE and BARCODE columns, and FORMULA columns when formula columns cannot be added,
            // are not written here. The prepared updates go to the listener instead, and the title
            // resource picks the message.
            if(isNotSubscribed && (created.equals("IMAGE") || created.equals("BARCODE") || (created.equals("FORMULA") && !canAddFormulaColumn))) {
                int titleId = R.string.formula_column_subs_title;
                if(created.equals("IMAGE")) {
                    titleId = R.string.image_column_subs_title;
                }

                if(created.equals("BARCODE")) {
                    titleId = R.string.barcode_column;
                }

                dialog.dismiss();
                listener.onSubscriptionRequired(titleId, childUpdates);
            } else {
                // The update is sent before onColumnCreated runs, but the call does not wait for
                // the server to confirm it.
                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);
                dialog.dismiss();
                listener.onColumnCreated(columnModel, rowModel, canCellEdit, adapterPosition, cellValue, values, columnId, multiLine);
            }
        }

        private static class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView textView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.quick_item_image_id);
                textView = itemView.findViewById(R.id.quick_item_text_id);
            }
        }
    }
}
