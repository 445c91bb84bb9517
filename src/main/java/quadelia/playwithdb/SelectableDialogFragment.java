package quadelia.playwithdb;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Row;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.models.SelectItem;
import quadelia.playwithdb.utilities.ItemTouchAdapter;
import quadelia.playwithdb.utilities.ItemTouchCallback;
import quadelia.playwithdb.views.DragImageView;

/**
 * Dialog for picking values from a column's select list, stored under
 * tables/<tableKey>/columns/<columnKey>/select/values. In single mode, tapping a value reports it
 * at once. In multi mode, checkboxes collect values and Done reports them joined by newlines. The
 * add, drag and menu controls appear only when canEdit is true.
 */
public class SelectableDialogFragment extends DialogFragment {
    private static final int ACTIVITY_CHOOSE_FILE = 1;
    private SelectableAdapter adapter;
    /**
     * Every value loaded from the database. filterRows, onDataChange and addValue put the same
     * SelectItem objects into visibleItems, so a selection change on one list shows through the
     * other.
     */
    private List<SelectItem> allItems = new ArrayList<>();

    private boolean canEdit;
    private DatabaseReference valuesRef;
    private ValueEventListener valuesListener;
    private long access;
    private CheckedItemsAdapter checkedAdapter;
    /**
     * The subset of allItems shown by SelectableAdapter. Positions in the adapter index into this
     * list, not allItems.
     */
    private List<SelectItem> visibleItems = new ArrayList<>();
    private LinearLayoutManager listLayoutManager;
    private LinearLayoutManager checkedLayoutManager;
    /**
     * Starts true. It becomes false when more than one value was passed in or saved, or when the
     * switch is turned on.
     */
    private boolean singleMode = true;
    // set after a local insert so the next data change does not restore the old scroll state
    private boolean skipRestore;
    private Context context;
    private EditText filterEdit;
    /**
     * Backs the horizontal list of chosen values. CheckedItemsAdapter reads it by position, so it
     * must not change without notifying that adapter.
     */
    private List<String> checkedValues;
    private String tableKey;
    private Column column;
    private ItemTouchHelper touchHelper;
    private RowModel rowModel;
    private EditColumnDialog.OnEditListener listener;
    /**
     * Set by the permission callback and consumed in onResume, so the picker opens only once the
     * fragment is resumed.
     */
    private boolean pendingFilePick;
    private Switch modeSwitch;

    /**
     * stringRowModel must not be null. Its " • " separators are stripped and the rest is split
     * into lines, which become the initially checked values.
     */
    public static SelectableDialogFragment newInstance
            (boolean canEdit, long access, String tableKey, Column column, Parcelable row, int pos,
             String type, String stringRowModel) {
        Bundle b = new Bundle();
        b.putString("KEY", tableKey);
        b.putParcelable("column", column);
        // For example, " • Red\n • Blue" becomes "Red\nBlue", which becomes [Red, Blue].
        b.putStringArrayList("stringChecked", parseLines(stringRowModel.replaceAll(" \u2022 ", "")));
        b.putParcelable("rowModel", row);
        b.putString("type", type);
        b.putInt("position", pos);
        b.putLong("access", access);
        b.putBoolean("canEdit", canEdit);
        SelectableDialogFragment fragment = new SelectableDialogFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared only after the picker has been started, so a resume without a
        // granted permission opens nothing.
        if (pendingFilePick) {
            openFilePicker();
            pendingFilePick = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Only request code 15 is handled here. It needs exactly one result, and that result must
        // be a grant.
        if (code == 15) {
            // the file picker is opened from onResume once the permission was granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingFilePick = true;
            } else {
                Toast.makeText(getActivity(), R.string.permission_provide, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any IllegalStateException while adding the fragment is swallowed. The dialog then simply
     * does not appear instead of crashing the caller.
     */
    @Override
    public void show(FragmentManager fragmentManager, String s) {
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, s);
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Only a successful result for ACTIVITY_CHOOSE_FILE with data is handled, and only on KITKAT
     * or later. If openStream throws, inputStream is still null, so the retry makes readExcelFile
     * open the path from the Uri as a plain file instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final Uri uri = data.getData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    InputStream inputStream = null;
                    try {
                         inputStream = AppUtils.openStream(uri, "application/vnd.ms-excel", getActivity());
                         readExcelFile(uri, inputStream);
                    } catch (Exception e) {
                        Log.d("SelectableLogs", "onActivityResult: Not a virtual file");
                        try {
                            readExcelFile(uri, inputStream);
                        } catch (Exception ex) {
                            Log.e("SelectableLogs", "onActivityResult: " + ex);
                            Toast.makeText(context, getString(R.string.cant_open), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads .xls (HSSF) data from the first sheet, using only the first cell of each row, as text
     * (a number as shown). Blank, absent or whitespace-only cells are skipped, and a multi-line
     * cell gives one value per line; blank lines are left out.
     */
    private void readExcelFile(Uri uri, InputStream inputStream) throws IOException {
        if (inputStream == null) {
            File file = new File(uri.getPath());
            inputStream = new FileInputStream(file);
        }
        POIFSFileSystem myFileSystem = new POIFSFileSystem(inputStream);
        HSSFWorkbook myWorkBook = new HSSFWorkbook(myFileSystem);
        HSSFSheet mySheet = myWorkBook.getSheetAt(0);
        Iterator<Row> rowIterator = mySheet.rowIterator();
        List<String> values = new ArrayList<>();
        while (rowIterator.hasNext()) {
            HSSFRow myRow = (HSSFRow) rowIterator.next();
            String value = AppUtils.getCellValue(myRow, 0, "SELECT");
            Log.d("SelectableLogs", "readExcelFile: " + value);
            if (!value.trim().equals("")) {
                //possible there's multiple lines in an excel row
                if (value.contains("\n")) {
                    values.addAll(Arrays.asList(value.split("\n")));
                } else {
                    values.add(value);
                }
            }
        }
        List<String> toAdd = new ArrayList<>();
        List<String> currentSavedValues = new ArrayList<>();
        for (int i = 0; i < allItems.size(); i++) {
            currentSavedValues.add(allItems.get(i).getValue());
        }
        toAdd.addAll(values);
        // Drops every occurrence of a value that already exists in allItems. For example, file
        // values [B, A, B, C] with existing [A] leave [B, B, C].
        toAdd.removeAll(currentSavedValues);
        HashSet<String> uniques = new HashSet<>();
        uniques.addAll(toAdd);
        uniques.remove("");
        toAdd.clear();
        // The HashSet collapses repeats, giving {B, C} in the example. The values are then written
        // in HashSet iteration order, not file order.
        toAdd.addAll(uniques);
        for (int i = 0; i < toAdd.size(); i++) {
            String toWriteAdd = toAdd.get(i);
            // A value is written only when both the table key and the column key are present.
            // Otherwise the import does nothing.
            if (tableKey != null) {
                if (column.getKey() != null) {
                    Log.d("SelectableLogs", "writing in db select node: " + toWriteAdd);
                    App.tablesRef.child(tableKey).child("columns").child(column.getKey()).child
                            ("select").child("values").push().setValue(toWriteAdd);
                }
            }
        }
    }

    /**
     * Splits on "\n". String.split already drops trailing empty strings, and
     * ArrayList.remove(Object) removes only the first remaining "". For example, "a\n\nb" gives
     * [a, b].
     */
    private static ArrayList<String> parseLines(String multiline) {
        String[] lines = multiline.split("\n");
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(lines));
        arrayList.remove("");
        return arrayList;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
        final View view = View.inflate(getActivity(), R.layout.selectable_dialog, null);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (window != null) {
            lp.copyFrom(window.getAttributes());
        }
        // The dialog fills the screen width and takes only the height its content needs.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        ImageView addItemButton = view.findViewById(R.id.add_selecta_dialog_id);
        RecyclerView selectIemsRecyclerView = view.findViewById(R.id.select_recycler_view_id);
        RecyclerView checkedRecyclerView = view.findViewById(R.id.select_recycler_view_id_checked);
        filterEdit = view.findViewById(R.id.filter_selectable_id);
        ImageButton doneButton = view.findViewById(R.id.done_selectable_dialog_id);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = filterEdit.getText().toString();
                // While the filter holds text, Done adds that text as a new value instead of
                // saving. Clear the filter to report the selection.
                if (!str.isEmpty()) {
                    addValue(str);
                } else {
                    List<String> checkedValues = getSelectedValues();
                    // The reported string is the selected values joined by newlines. The row key
                    // is null when no row model was passed.
                    String stringRowModel = joinLines(checkedValues);
                    rowModel = getArguments().getParcelable("rowModel");
                    String key = null;
                    if (rowModel != null) {
                        key = rowModel.getKey();
                    }
                    listener.onCellSaved(key, ((Column) getArguments()
                            .getParcelable("column")).getKey(), stringRowModel, getArguments().getInt("position"));
                    dismiss();
                }
            }
        });
        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The raw filter text is added as is; addValue ignores "" and exact duplicates.
                // Returning false leaves the editor's default action handling in place.
                addValue(filterEdit.getText().toString());
                return false;
            }
        });
        tableKey = getArguments().getString("KEY");
        column = getArguments().getParcelable("column");
        rowModel = getArguments().getParcelable("rowModel");
        // Without a row model, the target fragment must implement OnEditListener; otherwise the
        // hosting activity must. Any other host fails with ClassCastException here.
        if (getArguments().getParcelable("rowModel") == null) {
            listener = (EditColumnDialog.OnEditListener) getTargetFragment();
        } else {
            listener = (EditColumnDialog.OnEditListener) getActivity();
        }
        // After recreation, the saved state replaces the arguments, including the mode and the
        // current selection. On a fresh start, more than one initial value starts the dialog in
        // multi mode.
        if (savedInstanceState != null) {
            access = savedInstanceState.getLong("access");
            canEdit = savedInstanceState.getBoolean("canEdit");
            checkedValues = savedInstanceState.getStringArrayList("stringChecked");
            singleMode = savedInstanceState.getBoolean("isSingleMode");
        } else {
            checkedValues = getArguments().getStringArrayList("stringChecked");
            access = getArguments().getLong("access");
            canEdit = getArguments().getBoolean("canEdit");
            if (checkedValues != null &&
                    checkedValues.size() > 1) singleMode = false;
        }
        if (singleMode) {
            doneButton.setVisibility(View.GONE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
        }
        adapter = new SelectableAdapter();
        checkedAdapter = new CheckedItemsAdapter();
        selectIemsRecyclerView.setAdapter(adapter);
        checkedRecyclerView.setAdapter(checkedAdapter);
        listLayoutManager = new LinearLayoutManager(getActivity());
        listLayoutManager.setReverseLayout(true);
        listLayoutManager.setStackFromEnd(true);
        selectIemsRecyclerView.setLayoutManager(listLayoutManager);
        checkedLayoutManager = new LinearLayoutManager(context, LinearLayoutManager
                .HORIZONTAL, false);
        checkedRecyclerView.setLayoutManager(checkedLayoutManager);
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(selectIemsRecyclerView);
        if (canEdit) {
            addItemButton.setVisibility(View.VISIBLE);
        } else {
            addItemButton.setVisibility(View.GONE);
        }
        // The .xls import asks for storage (request 15); the picker then opens in onResume.
        View importButton = view.findViewById(R.id.import_selectable_dialog_id);
        importButton.setVisibility(addItemButton.getVisibility());
        importButton.setOnClickListener(v -> requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 15));
        valuesRef = FirebaseDatabase.getInstance().getReference().child("tables").child(tableKey).child("columns")
                .child(column.getKey()).child("select").child("values");
        valuesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The saved scroll state comes from the savedInstanceState captured when the
                // dialog was built. It is reapplied on every data change except the one right
                // after a local add.
                Parcelable state = null;
                if (savedInstanceState != null) {
                    state = savedInstanceState.getParcelable("state");
                }
                // Both lists are rebuilt from the snapshot. This shows every item again even while
                // filter text is still present.
                allItems.clear();
                visibleItems.clear();
                for (DataSnapshot snapShot : dataSnapshot.getChildren()) {
                    String value = snapShot.getValue(String.class);
                    SelectItem selectItem = new SelectItem(value, snapShot.getKey());
                    // Selection is matched by value text, so two entries with the same text are
                    // selected together.
                    selectItem.setSelected(checkedValues.contains(value));
                    allItems.add(selectItem);
                    visibleItems.add(selectItem);
                }
                adapter.notifyDataSetChanged();
                if (state != null && !skipRestore) {
                    listLayoutManager.onRestoreInstanceState(state);
                }
                // skipRestore suppresses exactly one restore and is then cleared.
                if (skipRestore) skipRestore = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        valuesRef.addValueEventListener(valuesListener);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The list is filtered again on every edit. An empty string matches every item.
                filterRows(editable.toString());
            }
        });
        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) view).selectAll();
                }
            }
        });
        modeSwitch = view.findViewById(R.id.switch_selectable_id);
        modeSwitch.setChecked(!singleMode);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // notifyDataSetChanged rebinds on a later layout pass. That pass runs after
                // singleMode is updated below, so rows bind in the new mode.
                if (isChecked) {
                    doneButton.setVisibility(View.VISIBLE);
                } else {
                    doneButton.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();

                singleMode = !isChecked;
            }
        });
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTypedValues();
            }
        });
        dialog.setContentView(view);
        // The keyboard stays hidden when the dialog opens, even though the filter field is
        // present.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    /**
     * Case-insensitive substring match against each value. This replaces the contents of
     * visibleItems and does not change allItems.
     */
    private void filterRows(String str) {
        Log.d("SelectableLogs", "filterRows: ");
        List<SelectItem> toShow = new ArrayList<>();
        for (int i = 0; i < allItems.size(); i++) {
            SelectItem item = allItems.get(i);
            if (item.getValue().toLowerCase().contains(str.toLowerCase(Locale.getDefault()))) {
                toShow.add(item);
            }
        }
        adapter.setVisibleItems(toShow);
    }

    /**
     * Whitespace-only input is ignored. Multi-line text adds one value per line, and the filter is
     * cleared afterwards.
     */
    void addTypedValues() {
        if (filterEdit.getText().toString().trim().equals("")) {
            return;
        }
        String s = filterEdit.getText().toString();
        if (s.contains("\n")) {
            String[] values = s.split("\n");
            for (String value : values) {
                addValue(value);
            }
        } else {
            addValue(s);
        }
        filterEdit.setText("");
    }

    /**
     * The duplicate check is exact, so it is case-sensitive and untrimmed: "Red" and "red " both
     * count as new. A duplicate shows a toast and writes nothing. An empty string is silently
     * ignored.
     */
    private void addValue(String s) {
        String key = column.getKey();
        boolean error = false;
        for (int i = 0; i < allItems.size(); i++) {
            if (s.equals(allItems.get(i).getValue())) {
                UiUtils.showToast(context, getString(R.string.item_already_exists));
                error = true;
                break;
            }
        }
        if (tableKey != null) {
            if (key != null) {
                if (!error && !s.equals("")) {
                    DatabaseReference pushRef = App.tablesRef.child(tableKey).child("columns").child
                            (key).child("select").child("values").push();
                    pushRef.setValue(s);
                    // The value joins checkedValues in either mode. onDataChange derives selection
                    // from checkedValues, so after the next data change the new item shows as
                    // selected even in single mode.
                    checkedValues.add(s);
                    SelectItem selectItem = new SelectItem(s, pushRef.getKey());
                    // Locally, the new item starts checked only in multi mode.
                    selectItem.setSelected(!singleMode);
                    allItems.add(selectItem);
                    visibleItems.add(selectItem);
                    filterEdit.setText("");
                    // Keeps the data change caused by this write from jumping the list back to the
                    // saved scroll position.
                    skipRestore = true;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SelectableLogs", "onDestroy: ");
        // Both fields stay null if onCreateDialog never ran. The guard covers a fragment destroyed
        // before its dialog was built.
        if (valuesRef != null && valuesListener != null) valuesRef.removeEventListener(valuesListener);
    }

    /**
     * Asks for one openable .xls file. The result comes back to onActivityResult with
     * ACTIVITY_CHOOSE_FILE.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.ms-excel");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        Intent chooser = Intent.createChooser(intent, "Choose a file");
        Toast.makeText(context, R.string.import_excel, Toast.LENGTH_SHORT).show();
        startActivityForResult(chooser, ACTIVITY_CHOOSE_FILE);
    }

    /**
     * ["a", "b", "c"] becomes "a\nb\nc". An empty list gives "", and a single value gives that
     * value unchanged.
     */
    private String joinLines(List<String> values) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            stringBuilder.append(values.get(i));
            if (i != values.size() - 1) {
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current selection, not the initial arguments. The cast holds because
        // getSelectedValues always returns an ArrayList.
        outState.putStringArrayList("stringChecked", (ArrayList<String>) getSelectedValues());
        outState.putLong("access", access);
        outState.putBoolean("canEdit", canEdit);
        outState.putBoolean("isSingleMode", singleMode);
        outState.putParcelable("state", listLayoutManager.onSaveInstanceState());
    }

    /**
     * Collects the selected values in allItems order, then reverses them. For example,
     * A(selected), B, C(selected) gives [C, A].
     */
    private List<String> getSelectedValues() {
        List<String> currentSelected = new ArrayList<>();
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).isSelected()) {
                currentSelected.add(allItems.get(i).getValue());
            }
        }
        Collections.reverse(currentSelected);
        return currentSelected;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("SelectableLogs", "onDetach: ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("SelectableLogs", "onAttach: ");

        // Kept for toasts, layout managers and dialogs. onAttach runs before onCreateDialog, so
        // this is set by the time those use it.
        this.context = context;
    }

    /**
     * Shows checkedValues as removable chips. Removing a chip unchecks every item with that text,
     * in both lists.
     */
    private class CheckedItemsAdapter extends RecyclerView.Adapter {
        private class CheckedItemViewHolder extends RecyclerView.ViewHolder {

            private TextView valueText;
            private ImageView deleteButton;

            CheckedItemViewHolder(View itemView) {
                super(itemView);
                valueText = itemView.findViewById(R.id.text_view_selectable_checked_id);
                deleteButton = itemView.findViewById(R.id.delete_selectable_checked_id);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.item_checkadapter_selectable_layout, viewGroup,
                    false);
            return new CheckedItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            final CheckedItemViewHolder holder = ((CheckedItemViewHolder) viewHolder);
            holder.valueText.setText(checkedValues.get(position));
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String str = holder.valueText.getText().toString();
                    Log.d("xaab", "str: " + str);
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i).getValue().equals(str)) {
                            allItems.get(i).setSelected(false);
                        }
                    }
                    for (int i = 0; i < visibleItems.size(); i++) {
                        if (visibleItems.get(i).getValue().equals(str)) {
                            visibleItems.get(i).setSelected(false);
                        }
                    }
                    // Removes only the first occurrence of the text from checkedValues.
                    checkedValues.remove(str);
                    // The horizontal scroll position is saved before the refresh and restored
                    // after it, so removing a chip does not scroll the row back to the start.
                    Parcelable state = checkedLayoutManager.onSaveInstanceState();
                    checkedAdapter.notifyDataSetChanged();
                    checkedLayoutManager.onRestoreInstanceState(state);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return checkedValues.size();
        }
    }

    /**
     * Binds visibleItems. In single mode, tapping a value reports it and closes the selection. In
     * multi mode, tapping the text toggles the row's checkbox.
     */
    private class SelectableAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

        @NonNull
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.selectable_dialog_rv_item_layout, viewGroup, false);
            return new SelectableViewHolder(view);

        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
            final SelectableViewHolder holder = (SelectableViewHolder) viewHolder;
            final SelectItem item = visibleItems.get(position);
            final String str = visibleItems.get(position).getValue();
            final boolean checked = item.isSelected();
            if (singleMode) {
                holder.checkBox.setVisibility(View.GONE);
                if (checked) {
                    holder.valueText.setTextColor(getResources().getColor(R.color.accent));
                    holder.valueText.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.valueText.setTextColor(getResources().getColor(R.color.primary_text));
                    holder.valueText.setTypeface(null, Typeface.NORMAL);
                }
                holder.valueText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rowModel = getArguments().getParcelable("rowModel");
                        String key = null;
                        if (rowModel != null) {
                            key = rowModel.getKey();
                        }
                        // The value reported is the text currently shown in the row.
                        listener.onCellSaved(key, column.getKey(),
                                holder.valueText.getText().toString(), getArguments().getInt("position"));
                        dismiss();
                    }
                });
            } else {
                holder.valueText.setTextColor(getResources().getColor(R.color.primary_text));
                holder.valueText.setTypeface(null, Typeface.NORMAL);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.valueText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.checkBox.performClick();
                    }
                });
            }
            if (canEdit) {
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.moreButton.setVisibility(View.VISIBLE);
            } else {
                holder.dragHandle.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.GONE);
            }
            holder.valueText.setText(str);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                    getActivity().getMenuInflater().inflate(R.menu.menu_selectable_item,
                            popupMenu.getMenu());
                    MenuPopupHelper menuHelper = new MenuPopupHelper(view.getContext(),
                            (MenuBuilder) popupMenu.getMenu(), view);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.change_item_selectable_id:
                                    AlertDialog.Builder builder = new AlertDialog
                                            .Builder(context, R.style.AppTheme_Dialog_Alert);
                                    View viewEdit = getLayoutInflater().inflate(R.layout.text_edit_dialog, null);
                                    builder.setView(viewEdit);
                                    final EditText editText = viewEdit.findViewById(R.id.column_text_edit_id);
                                    Button doneButton = viewEdit.findViewById(R.id.save_text_edit_id);
                                    // Reads the holder's current adapter position, not the bound
                                    // position, so the text is right after drags have moved the
                                    // row.
                                    editText.setText(visibleItems.get(holder.getAdapterPosition()).getValue());
                                    viewEdit.findViewById(R.id.type_scrollView_id).setVisibility(View.GONE);
                                    final AlertDialog editDialog = builder.create();
                                    editDialog.getWindow().setBackgroundDrawable(getResources().getDrawable
                                            (R.drawable.text_edit_dialog_background_drawable));
                                    doneButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The edited text is trimmed and written over the
                                            // item's existing key. No duplicate or empty check is
                                            // made here.
                                            String str = editText.getText().toString().trim();
                                            App.tablesRef.child(tableKey).child("columns").child(column.getKey())
                                                    .child("select").child("values")
                                                    .child(item.getKey()).setValue(str);
                                            editDialog.dismiss();
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                    editDialog.show();
                                    break;
                                case R.id.delete_item_selectable_id:
                                    App.tablesRef.child(tableKey).child("columns").child(column.getKey())
                                            .child("select").child("values")
                                            .child(item.getKey()).setValue(null);
                                    break;
                            }
                            return true;
                        }
                    });
                }
            });
            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every touch is consumed. ACTION_UP still calls performClick so accessibility
                    // services see a click.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchHelper.startDrag(holder);

                            break;

                        case MotionEvent.ACTION_UP:
                            view.performClick();
                            break;
                    }
                    return true;
                }
            });
            // The new listener must be attached before setChecked below. A recycled holder
            // otherwise keeps its previous listener, which would copy this row's state onto the
            // item it was last bound to.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    item.setSelected(isChecked);
                    for (int i = 0; i < allItems.size(); i++) {
                        SelectItem entry = allItems.get(i);
                        // Matched by database key rather than text, so only this entry changes
                        // even when texts repeat.
                        if (entry.getKey().equals(item.getKey())) {
                            entry.setSelected(isChecked);
                        }
                    }
                    // The chip list is rebuilt from allItems, in the reversed order
                    // getSelectedValues returns.
                    checkedValues = getSelectedValues();
                    Parcelable state = checkedLayoutManager.onSaveInstanceState();
                    checkedAdapter.notifyDataSetChanged();
                    checkedLayoutManager.onRestoreInstanceState(state);
                }
            });
            holder.checkBox.setChecked(visibleItems.get(position).isSelected());
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        void setVisibleItems(List<SelectItem> visibleItems) {
            SelectableDialogFragment.this.visibleItems.clear();
            SelectableDialogFragment.this.visibleItems.addAll(visibleItems);
            notifyDataSetChanged();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Moves are applied only while no filter is active. Otherwise the swap would reorder a
            // filtered subset. Returning true either way accepts the gesture.
            if (filterEdit.getText().toString().isEmpty()) {
                Collections.swap(visibleItems, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }
            return true;
        }

        @Override
        public void onDragFinished(Integer fromPosition, Integer toPosition) {
            // With an empty filter, visibleItems holds every value, so the whole list is written.
            // The old keys are replaced, and the SelectItem keys in memory stay outdated until the
            // listener rebuilds the lists.
            if (filterEdit.getText().toString().isEmpty()) {
                checkedValues = getSelectedValues();
                DatabaseReference parentRef = FirebaseDatabase.getInstance().getReference().child("tables")
                        .child(tableKey).child("columns").child
                        (column.getKey()).child("select").child("values");
                // every value gets a fresh push key so the stored order follows the list order
                Map<String, Object> updatedPos = new HashMap<>();
                for (int i = 0; i < visibleItems.size(); i++) {
                    // The HashMap's own iteration order does not matter; the stored order is
                    // carried by the keys.
                    updatedPos.put(parentRef.push().getKey(), visibleItems.get(i).getValue());
                }
                parentRef.setValue(updatedPos);
            }
        }

        @Override
        public void onItemDismissed(int position) {

        }

        private class SelectableViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            TextView valueText;
            ImageView moreButton;
            DragImageView dragHandle;

            SelectableViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.selectable_adapter_checkbox_id);
                valueText = itemView.findViewById(R.id.selectable_adapter_textview_id);
                moreButton = itemView.findViewById(R.id.selectable_adapter_moreView_item_id);
                dragHandle = itemView.findViewById(R.id.drag);
            }
        }
    }
}
