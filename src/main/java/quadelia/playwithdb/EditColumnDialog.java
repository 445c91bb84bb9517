package quadelia.playwithdb;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import quadelia.playwithdb.models.AmountSubType;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.ColumnTemplate;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.screens.CalculatorDialog;

public class EditColumnDialog extends DialogFragment implements View.OnClickListener{
    public interface OnEditListener {
        void onCellSaved(String rowKey, String columnKey, String value, int rowPosition);
        void onColumnChanged(Column column, RowModel rowModel, int position);
    }

    private AutoCompleteTextView editText;
    private Button saveButton;
    private ImageView contactIcon, linkIcon, integerIcon, amountIcon, phoneIcon, dateIcon, imageIcon,
    timeIcon, barcodeIcon, formulaIcon, checkboxIcon, selectIcon, drawIcon, audioIcon, locationIcon;
    private TextView titleText;
    private List<String> columnNames;

    private String matter;
    private RowModel rowModel;
    private int position;
    private String tableKey;
    private Set<String> phoneNumbers = new HashSet<>();
    private Set<String> contactNumbers = new HashSet<>();
    private CustomHorizontalScrollView scrollView;
    private OnEditListener listener;

    public static EditColumnDialog newInstance(RowModel rowModel, ArrayList<String> columnNames, boolean multiLine,
                                               Column columnModel, String matter, String rowKey, int position,
                                               String type, String tableKey){
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("allColumnsName", columnNames);
        bundle.putString("matter", matter);
        bundle.putBoolean("multiLine", multiLine);
        bundle.putParcelable("columnModel", columnModel);
        bundle.putParcelable("rowModel", rowModel);
        bundle.putString("rowKey", rowKey);
        bundle.putString("tableKey", tableKey);
        bundle.putString("type", type);
        bundle.putInt("position", position);
        EditColumnDialog dialogFragment = new EditColumnDialog();
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    public Column columnModel;

    @Override
    public void show(final FragmentManager manager, final String tag) {
        try {
            final FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (final IllegalStateException e) {
            // the dialog is not shown then
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.text_edit_dialog, true)
                .show();
        // Fields set here survive a rebuild of the dialog: a type change in onClick rewrites
        // columnModel and matter, and these guards keep those values over the originals in the
        // arguments.
        if(columnModel == null)
            columnModel = getArguments().getParcelable("columnModel");
        if(matter == null)
            matter = getArguments().getString("matter");
        rowModel = getArguments().getParcelable("rowModel");
        columnNames = getArguments().getStringArrayList("allColumnsName");
        position = getArguments().getInt("position");
        tableKey = getArguments().getString("tableKey");
        View view = materialDialog.getCustomView();
        linkIcon = view.findViewById(R.id.link_type_edit_dialog_id);
        integerIcon = view.findViewById(R.id.integer_type_edit_dialog_id);
        amountIcon = view.findViewById(R.id.amount_type_edit_dialog_id);
        dateIcon = view.findViewById(R.id.date_type_edit_dialog_id);
        imageIcon = view.findViewById(R.id.image_type_edit_dialog_id);
        barcodeIcon = view.findViewById(R.id.barcode_type_edit_dialog_id);
        timeIcon = view.findViewById(R.id.time_type_edit_dialog_id);
        phoneIcon = view.findViewById(R.id.phone_type_edit_dialog_id);
        formulaIcon = view.findViewById(R.id.formula_type_edit_dialog_id);
        checkboxIcon = view.findViewById(R.id.checkbox_type_edit_dialog_id);
        selectIcon = view.findViewById(R.id.select_type_edit_dialog_id);
        drawIcon = view.findViewById(R.id.draw_type_edit_dialog_id);
        audioIcon = view.findViewById(R.id.audio_type_edit_dialog_id);
        locationIcon = view.findViewById(R.id.location_type_edit_dialog_id);
        scrollView = view.findViewById(R.id.type_scrollView_id);
        editText = view.findViewById(R.id.column_text_edit_id);
        titleText = view.findViewById(R.id.text_edit_column_title_id);
        contactIcon = view.findViewById(R.id.text_edit_number_contact_list);
        saveButton = view.findViewById(R.id.save_text_edit_id);
        linkIcon.setOnClickListener(this);
        integerIcon.setOnClickListener(this);
        amountIcon.setOnClickListener(this);
        dateIcon.setOnClickListener(this);
        imageIcon.setOnClickListener(this);
        timeIcon.setOnClickListener(this);
        barcodeIcon.setOnClickListener(this);
        selectIcon.setOnClickListener(this);
        phoneIcon.setOnClickListener(this);
        checkboxIcon.setOnClickListener(this);
        audioIcon.setOnClickListener(this);
        locationIcon.setOnClickListener(this);
        phoneIcon.setOnClickListener(this);
        drawIcon.setOnClickListener(this);
        formulaIcon.setOnClickListener(this);
        setupViews();
        materialDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.text_edit_dialog_background_drawable));

        // The keyboard is forced open so the user can type at once; setupViews also requests focus
        // on the text box.
        materialDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return materialDialog;
    }

    private void setupViews() {
        // A typeDef of 1 marks a column whose type is not chosen yet, so only then is the row of
        // type icons shown.
        if(columnModel.getTypeDef() == 1)
            scrollView.setVisibility(View.VISIBLE);
        else
            scrollView.setVisibility(View.GONE);

        Display display =getActivity().getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        switch(columnModel.getType()){
            case "PHONE":
                contactIcon.setVisibility(View.VISIBLE);
                contactIcon.setImageResource(R.drawable.ic_contact_phone_black);
                break;
            case "INTEGER":
                contactIcon.setVisibility(View.VISIBLE);
                contactIcon.setImageResource(R.drawable.ic_calculator);
                break;
            case "BARCODE":
                contactIcon.setVisibility(View.VISIBLE);
                contactIcon.setImageResource(R.drawable.ic_barcode_scan);
                break;
            default:
                contactIcon.setVisibility(View.GONE);
        }
        // The box may grow to at most the screen height divided by 2.4, e.g. 960 px for a 2304 px
        // tall display.
        editText.setMaxHeight((int)Math.round(size.y/2.4));
        String columnType = columnModel.getType();
        // A multiLine value of null counts as multi-line here; only an explicit false, or a phone,
        // number or barcode column, forces one line with a Done action.
        if(columnType.equals("PHONE") || columnType.equals("INTEGER") || columnType.equals("BARCODE")
                || (columnModel.getMultiLine() != null && !columnModel.getMultiLine())){
            editText.setLines(1);
            editText.setSingleLine();
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setOnEditorActionListener((textView, actionId, event) -> onEditorAction(textView,actionId,event));
        }
        titleText.setText(columnModel.getName());
        // This reads the flag from the arguments, not from the column model, so it can differ from
        // the single-line decision above.
        if(getArguments().getBoolean("multiLine"))
            editText.setMinimumHeight((int)Math.round(size.y/2.8));
        else
            editText.setSelectAllOnFocus(true);
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        // The cast assumes the default locale's NumberFormat is a DecimalFormat; onSaveClicked
        // checks this, this line does not.
        String defaultDecimalSeparator = String.valueOf(((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator());

        if(columnType.equals("INTEGER")){
            if(matter != null) {
                // Stored numbers always use '.', so it is swapped for the locale separator before
                // display, e.g. "3.5" shows as "3,5" in a German locale.
                matter = matter.replace(".", defaultDecimalSeparator);
            }
            editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            editText.setFilters(new InputFilter[]{AppUtils.numberInputFilter});
            editText.addTextChangedListener(AppUtils.getNumberTextWatcher(nf,editText,getActivity()));
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            editText.setSelectAllOnFocus(true);
        }
        else if(columnType.equals("PHONE")){
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if(columnType.equals("BARCODE"))
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            
        // Runs after the input type and filters are set, so the initial text passes through the
        // number filter and watcher like typed text.
        editText.setText(matter);
        saveButton.setOnClickListener(view -> onSaveClicked(view));
        contactIcon.setOnClickListener(view -> onPickClicked(view));
        editText.requestFocus();
    }

    /**
     * Any editor action, not only Done, saves the cell.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            saveButton.performClick();
            return true;
    }

    private void onSaveClicked(View view){

        String value = editText.getText().toString();
        if(columnModel.getType().equals("INTEGER")){
            NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
            if (nf instanceof DecimalFormat) {
                // Reverses the display swap so the value is stored with '.', e.g. "3,5" is saved
                // as "3.5". Only the decimal separator is replaced; other characters left by the
                // number watcher are kept.
                value = value.replace(((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator(), '.');
            }
        }
        else if(columnModel.getType().equals("PHONE")){
            String phoneValue = editText.getText().toString();
            // Only phone cells reject an empty value; other types may be saved blank.
            if(phoneValue.equals("") || phoneValue.isEmpty()){
                editText.setError(getString(R.string.blank_error_msg));
                return;
            }
        }
        String columnName = getString(R.string.column);
        // a column without a chosen type gets its name (and type) from the first value entered
        if(columnModel.getTypeDef() == 1) {
            String text = editText.getText().toString();
            Map<String, Object> updates = new HashMap<>();
            updates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/typeDef", null);
            if(columnModel.getName().contains(columnName)) {
                try {
                    // Text that parses as a double, such as "12.5", turns the column into a number
                    // column; anything else, including an empty string, only renames it to notes
                    // and leaves the type unchanged.
                    Double.parseDouble(text);
                    updates.put("tables/" +tableKey + "/columns/" + columnModel.getKey() + "/name", getString(R.string.number));
                    updates.put("tables/" +tableKey  + "/columns/" + columnModel.getKey() + "/type", "INTEGER");
                } catch (NumberFormatException e) {
                    updates.put("tables/" +tableKey  + "/columns/" + columnModel.getKey() + "/name", getString(R.string.notes));
                }
            }
            // The write is not awaited: the dialog closes and the cell is reported to the listener
            // whatever the outcome.
            FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        }
        getDialog().dismiss();
        // The value passed on is the normalised one from above, not the raw text in the box.
        listener.onCellSaved(rowModel.getKey(),columnModel.getKey(),value,position);
    }

    private void onPickClicked(View view){
        if(columnModel.getType().equals("PHONE")) {
            // From Android M onward contacts need a runtime permission; the picker opens directly
            // when it is already granted, otherwise it opens later from
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The request code must match the case in onRequestPermissionsResult, and the
                    // pick code 5642 must match the check in onActivityResult.
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            3434);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 5642);
                }
            }
            else{
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 5642);
            }
        }
        else if(columnModel.getType().equals("INTEGER")){
            // The calculator starts from the current text and writes its result back into the box,
            // not straight to storage.
            CalculatorDialog.newInstance(editText.getText().toString(), new CalculatorDialog.Callback() {
                @Override
                public void onResult(String value) {
                    editText.setText(value);
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            }).show(getActivity().getSupportFragmentManager(), "cal_selectable");
        }
        else if(columnModel.getType().equals("BARCODE")){
            IntentIntegrator.forSupportFragment(this).initiateScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The barcode result is tried first; any other request code falls through to the
        // contact-pick branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            editText.setText(result.getContents());
        }
        else if (requestCode == 5642 && resultCode == Activity.RESULT_OK) {
            Set<String> numbers = new HashSet<>();
            List<String> numberList = new ArrayList<>();
            Uri contactUri = data.getData();
            String id = null;
            String hasPhone = null;


            Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);

            // A picked contact with no phone, or with only phone types other than mobile, work or
            // home, leaves the text unchanged.
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(
                        ContactsContract.Contacts._ID));
                hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasPhone.equalsIgnoreCase("1")) {
                    Cursor phones = getActivity().getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + " = ?", new String[]{id}, null);
                    while (phones.moveToNext()) {
                        String phoneNumber = phones.getString(
                                phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = phones.getInt(
                                phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                // Whitespace is stripped before the numbers go into the set, so
                                // "555 0100" and "5550100" count as one entry.
                                numbers.add(phoneNumber.replaceAll("\\s+",""));
                                break;
                        }
                    }
                    phones.close();
                    for(String no : numbers)
                        numberList.add(no);
                    // One number is filled in directly; two or more open a chooser. The set gives
                    // no fixed order, so the list order can vary.
                    if (numberList.size() == 1) {
                        editText.setText(numberList.get(0));
                    } else if (numberList.size() > 1) {
                        MaterialDialog.Builder build = new MaterialDialog.Builder(getActivity()).items(numberList);
                        build.itemsCallback((materialDialog, view, i, charSequence) -> {
                            editText.setText(numberList.get(i));
                            numbers.clear();
                            numberList.clear();
                            materialDialog.dismiss();
                        });
                        build.show();
                    }
                }
            }
            cursor.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 3434: {
                // An empty grant array, as when the request is cancelled, is handled as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 5642);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.permission_provide),
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnEditListener; otherwise this cast throws a
        // ClassCastException on attach.
        listener = (OnEditListener)context;
    }

    @Override
    public void onClick(View view) {
        String type = "";
        switch(view.getId()){
            case R.id.link_type_edit_dialog_id:
                type = "LINK";
                break;
            case R.id.integer_type_edit_dialog_id:
                type = "INTEGER";
                break;
            case  R.id.amount_type_edit_dialog_id:
                type = "AMOUNT";
                break;
            case R.id.date_type_edit_dialog_id:
                type = "DATEONLY";
                break;
            case R.id.image_type_edit_dialog_id:
                type = "IMAGE";
                break;
            case R.id.time_type_edit_dialog_id:
                type = "TIME";
                break;
            case R.id.barcode_type_edit_dialog_id:
                type = "BARCODE";
                break;
            case R.id.select_type_edit_dialog_id:
                type = "SELECT";
                break;
            case R.id.audio_type_edit_dialog_id:
                type = "AUDIO";
                break;
            case R.id.phone_type_edit_dialog_id:
                type = "PHONE";
                break;
            case R.id.location_type_edit_dialog_id:
                type = "MAP";
                break;
            case  R.id.formula_type_edit_dialog_id:
                type = "FORMULA";
                break;
            case R.id.checkbox_type_edit_dialog_id:
                type = "CHECKBOX";
                break;
            case R.id.draw_type_edit_dialog_id:
                type = "DRAW";
                break;
                // Any other clicked view falls back to a plain text column.
                default:
                    type="STRING";
        }

        String columnName = columnModel.getName();
        String columnSize = columnModel.getSize();
        // Only the first template matching the type is used; its name replaces the current one
        // only while the name still holds the generic "column" string.
        for(ColumnTemplate columnTemplate : App.columnTemplates){
            if(columnTemplate.getType().equals(type)) {
                if (columnModel.getName().contains(getString(R.string.column)))
                    columnName = columnTemplate.getName();
                columnSize = columnTemplate.getSize();
                break;
            }
        }


        // A name that clashes with another column is passed to getUniqueName, so no two columns
        // share a name.
        if(columnNames.contains(columnName))
            columnName = AppUtils.getUniqueName(columnName,columnNames);
        columnModel.setName(columnName);
        Map<String, Object> updates = new HashMap<>();
        updates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/name", columnName);
        columnModel.setTypeDef(0);
        // Amount is not its own stored type: it is saved as INTEGER with a subType holding 3
        // decimals plus separator and prefix flags of 1.
        if(type.equals("AMOUNT")){
            columnModel.setType("INTEGER");
            AmountSubType subType = new AmountSubType();
            subType.setDecimals(3);
            subType.setSeparator(1);
            subType.setPrefix(1);
            columnModel.setSubType(subType);
        }
        else
            columnModel.setType(type);
        columnModel.setTypeDef(0);
        if(type.equals("AMOUNT")) {
            updates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/type", "INTEGER");
            updates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/subType", columnModel.getSubType());
        }
        else
            updates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/type", type);
        // Writing null removes the typeDef key, which marks the column as typed in the database,
        // to match setTypeDef(0) locally.
        updates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/typeDef", null);
        updates.put("tables/" + tableKey + "/columns/" + columnModel.getKey() + "/size", columnSize);
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        // The current text is kept so setupViews can show it again after the type change.
        matter = editText.getText().toString();
        // text-like types stay in this dialog, the others are handed to the listener
        if(type.equals("AMOUNT") || type.equals("INTEGER") || type.equals("PHONE") || type.equals("STRING")){
            setupViews();
        }
        else {
            getDialog().dismiss();
            listener.onColumnChanged(columnModel, rowModel, position);
        }
    }
}
