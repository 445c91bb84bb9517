package quadelia.playwithdb;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.utilities.ItemTouchAdapter;
import quadelia.playwithdb.utilities.ItemTouchCallback;
import quadelia.playwithdb.views.DragImageView;

public class SortDialog extends DialogFragment {

    private ColumnAdapter columnAdapter;
    private RecyclerView columnList;
    private TextView emptyView;
    private Button applyButton;
    private String tableKey;
    private long accessLevel;
    /**
     * Keys of the columns that are hidden in this table, kept in step with the database by
     * hiddenColumnsListener.
     */
    private ArrayList<String> hiddenColumnKeys;
    private ValueEventListener hiddenColumnsListener;
    private ItemTouchHelper dragHelper;

    private SortListener listener;
    /**
     * Display order of the columns; drag moves reorder this list, and onDragFinished saves it.
     */
    private List<Column> columns = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SortListener; any other host makes this cast throw
        // ClassCastException.
        listener = (SortListener) context;
    }

    public SortDialog() {
        // Required empty public constructor
    }

    public static SortDialog newInstance(String tableKey, ArrayList<String> columnKeyArr, ArrayList<String> columnNameArr, long accessLevel) {
        SortDialog fragment = new SortDialog();
        Bundle args = new Bundle();
        args.putString("tableKey", tableKey);
        args.putStringArrayList("columnKeyList", columnKeyArr);
        args.putStringArrayList("columnNameList", columnNameArr);
        args.putLong("access", accessLevel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {

        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        }
        catch (IllegalStateException e) {}
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);

        View rootview = View.inflate(getActivity(), R.layout.sort_dialog_layout, null);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the window's current attributes before changing them, so only the width and
        // height differ from the theme.
        layoutParams.copyFrom(window.getAttributes());
        // Widens the window to the full screen width, while the height fits its content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        columnList = rootview.findViewById(R.id.select_recycler_view_id);
        applyButton = rootview.findViewById(R.id.selected_item_send);
        emptyView = rootview.findViewById(R.id.empty_sort_dialog_id);

        ArrayList<String> columnKeyArr, columnNameArr;
        // First creation reads the factory arguments; recreation reads the state written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            tableKey = getArguments().getString("tableKey");
            columnKeyArr = getArguments().getStringArrayList("columnKeyList");
            columnNameArr = getArguments().getStringArrayList("columnNameList");
            accessLevel = getArguments().getLong("access");
        }
        else {
            tableKey = savedInstanceState.getString("tableKey");
            columnKeyArr = savedInstanceState.getStringArrayList("columnKeyList");
            columnNameArr = savedInstanceState.getStringArrayList("columnNameList");
            accessLevel = savedInstanceState.getLong("access");
        }

        // Expects the key and name lists to have the same length and order; a shorter name list
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < columnKeyArr.size(); i++) {
            columns.add(new Column(columnNameArr.get(i), null, columnKeyArr.get(i), null, null));
        }

        columnAdapter = new ColumnAdapter();

        columnList.addItemDecoration(new SpacingItemDecoration(1));
        columnList.setAdapter(columnAdapter);
        columnList.setLayoutManager(new LinearLayoutManager(getActivity()));

        ItemTouchCallback callback = new ItemTouchCallback(columnAdapter);
        dragHelper = new ItemTouchHelper(callback);
        dragHelper.attachToRecyclerView(columnList);

        // Runs once here only, since the column list does not change size while the dialog is
        // open.
        updateEmptyState();

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSortApplied();
                dismiss();
            }
        });

        dialog.setContentView(rootview);

        hiddenColumnKeys = new ArrayList<>();
        // The registration returns the listener itself, so onDestroy can remove this exact
        // instance.
        hiddenColumnsListener = App.userRef.child("tables").child(tableKey).child("hiddenColumns")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The whole hidden list is rebuilt from each snapshot, so local toggles
                        // are overwritten by what the database holds.
                        hiddenColumnKeys.clear();
                        for (DataSnapshot keySnapshot : dataSnapshot.getChildren()) {
                            String hiddenColumnKey = keySnapshot.getValue(String.class);
                            hiddenColumnKeys.add(hiddenColumnKey);
                            Log.d("SortLogs", "onDataChange:hiddenColumns : " + hiddenColumnKey);
                        }
                        columnAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current order, including any drag changes, so it survives recreation.
        ArrayList<String> columnKeyArr = new ArrayList<>();
        ArrayList<String> columnNameArr = new ArrayList<>();
        for (int i=0; i < columns.size(); i++) {
            columnKeyArr.add(columns.get(i).getKey());
            columnNameArr.add(columns.get(i).getName());
        }
        outState.putString("tableKey", tableKey);
        outState.putStringArrayList("columnKeyList", columnKeyArr);
        outState.putStringArrayList("columnNameList", columnNameArr);
        outState.putLong("access", accessLevel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if onCreateDialog never ran, in which case there is nothing to remove.
        if (hiddenColumnsListener != null) {
            App.userRef.child("tables").child(tableKey).child("hiddenColumns").removeEventListener(hiddenColumnsListener);
        }
    }

    public interface SortListener {
        void onSortApplied();
    }

    private void updateEmptyState() {
        if (columns.size() == 0) {
            columnList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            columnList.setVisibility(View.VISIBLE);
        }
    }

    private class ColumnAdapter extends RecyclerView.Adapter<ColumnViewHolder> implements ItemTouchAdapter {
        @Override
        public void onBindViewHolder(ColumnViewHolder holder, int position) {
            bindColumnView(holder, position);
        }

        @Override
        public ColumnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateColumnView(parent, viewType);
        }

        public ColumnViewHolder inflateColumnView(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_dialog_item_layout, parent, false);
            return new ColumnViewHolder(itemView);
        }

        public void bindColumnView(final ColumnViewHolder holder, final int position) {
            holder.nameText.setText(columns.get(position).getName());
            boolean isHidden = false;
            for (int i = 0; i < hiddenColumnKeys.size(); i++) {
                if (hiddenColumnKeys.get(i).equals(columns.get(position).getKey())) {
                    isHidden = true;
                    break;
                }
            }
            if (isHidden) {
                // The theme-aware getDrawable overload exists only from API 21 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.visibilityIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_hide_column, getActivity().getTheme()));
                }
                else {
                    holder.visibilityIcon.setImageResource(R.drawable.ic_hide_column);
                }
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.visibilityIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye_black_24dp, getActivity().getTheme()));
                }
                else {
                    holder.visibilityIcon.setImageResource(R.drawable.ic_eye_black_24dp);
                }
            }

            holder.visibilityIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the key, then writes the whole list; the listener then brings back
                    // the stored list and rebinds the rows.
                    if (hiddenColumnKeys.contains(columns.get(position).getKey())) {
                        hiddenColumnKeys.remove(columns.get(position).getKey());
                    }
                    else {
                        hiddenColumnKeys.add(columns.get(position).getKey());
                    }
                    App.userRef.child("tables").child(tableKey).child("hiddenColumns").setValue(hiddenColumnKeys);
                }
            });

            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Starts a drag as soon as the handle is touched, without waiting for a
                        // long press.
                        case MotionEvent.ACTION_DOWN:
                            dragHelper.startDrag(holder);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.performClick();
                            break;
                    }
                    // The touch is always consumed, so the handle never passes touches on to its
                    // parent.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return columns.size();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps neighbours for each step of the drag, so a long drag is applied as a series of
            // swaps.
            Collections.swap(columns, fromPosition, toPosition);
            this.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemDismissed(int position) {

        }

        @Override
        public void onDragFinished(Integer from, Integer to) {

            // Unlike the other paths in this class, this one starts at the database root rather
            // than at App.userRef.
            DatabaseReference columnOrderRef = FirebaseDatabase.getInstance().getReference().child("tables").child(tableKey).child("columnorder");
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                // Each push key is generated on the client and sorts by time, so creating them in
                // loop order stores the columns in list order.
                map.put(columnOrderRef.push().getKey(), columns.get(i).getKey());
            }
            // Replaces the whole columnorder node with the new entries, so the previous order is
            // removed and each column key appears once.
            columnOrderRef.setValue(map);

            // Rebinds all rows so the click listeners capture their new positions.
            notifyDataSetChanged();
        }
    }

    private class ColumnViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        DragImageView dragHandle;
        ImageView visibilityIcon;

        ColumnViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.text_sort_item_id);
            dragHandle = itemView.findViewById(R.id.drag_sort_dialog_id);
            visibilityIcon = itemView.findViewById(R.id.hidden_sort_item_id);
        }
    }
}
