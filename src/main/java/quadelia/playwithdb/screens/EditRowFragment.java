package quadelia.playwithdb.screens;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import quadelia.playwithdb.App;
import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.EditColumnDialog;
import quadelia.playwithdb.LocationPickerActivity;
import quadelia.playwithdb.QuickSheetDialog;
import quadelia.playwithdb.R;
import quadelia.playwithdb.ReminderDialogFragment;
import quadelia.playwithdb.SelectableDialogFragment;
import quadelia.playwithdb.SpeechDialog;
import quadelia.playwithdb.UiUtils;
import quadelia.playwithdb.models.Cell;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.views.GabrielleViewFlipper;

public class EditRowFragment extends Fragment implements EditColumnDialog.OnEditListener {

    private static final int RC_IMAGE_LOAD = 16;
    /**
     * Also used as the permission request code for storage plus camera. Permission results and
     * activity results arrive through different callbacks, so the reuse does not collide.
     */
    static final int RC_IMAGE_TAKE_CAMERA = 18;
    /**
     * Must equal the request code the cropper library reports under, since start(getContext(),
     * this) delivers the crop to onActivityResult with that code.
     */
    static final int RC_CROP_IMAGE = 203;
    /**
     * Any OK result whose code matches none of the other branches in onActivityResult is handled
     * as a contact pick.
     */
    private static final int RC_PICK_CONTACT = 17;
    private static final String LOG_TAG = "LogsEditFrag";
    private static final int RC_PERMISSION_MIC = 7;
    static final int RC_ADD_REFERENCE = 10;
    static final int RC_LOCATION_PICKER = 1020;
    public List<Column> columns = new ArrayList<>();
    private String tableKey;
    private RecyclerView recyclerView;
    private TextView reminderText;
    private ValueEventListener tableListener;
    private DatabaseReference tableRef;
    /**
     * Holds one Cell per column, in column order and tagged with the column key, as built by
     * collectCellValues when the columns load and after a reset. Each line's text goes into its
     * entry as it changes, and picker results are written into it by focusedPosition, so an entry
     * must exist at that index. Rows are bound from it by key through getCellValueFor.
     */
    ArrayList<Cell> cellValues = new ArrayList<>();
    private StaggeredGridLayoutManager layoutManager;

    private boolean hasEditAccess;
    private boolean isAdmin;
    private boolean cameraPermissionGranted;
    private boolean storagePermissionGranted;
    private boolean audioPermissionGranted;
    private boolean contactsPermissionGranted;
    /**
     * Adapter position of the row that the next picker, camera, gallery, contact or scan result is
     * written into. It is saved and restored with the instance state.
     */
    private int focusedPosition;
    /**
     * Destination of the camera capture, and fallback target for a cropped image that has no file
     * path. Its path is saved under "path" so a recreated fragment still finds it.
     */
    private File photoFile;

    LinearLayout reminderLayout;

    private ImageView repeatIcon;
    private TextView repeatIntervalText;
    /**
     * 0 means no repetition; 1 to 4 show daily, weekly, monthly and yearly in updateRepeatViews.
     */
    private long repeatType = 0;
    private long repeatNumber = 0;
    private long reminderTime = 0;
    /**
     * Starts at 2 and is overwritten by the value under this user's entry on each snapshot that
     * contains it.
     */
    private long accessLevel = 2L;
    private NumberFormat numberFormat;

    /**
     * Implemented by the host activity, as onAttach casts the context to it. Camera, recording,
     * drawing and playback are delegated through it.
     */
    interface RowEditCallbacks {
        void onCameraRequested();

        void onRecordRequested();

        void onDrawRequested(String path);

        void onPlayAudio(String path);
    }
    private RowEditCallbacks editCallbacks;
    private RowAdapter adapter;

    /**
     * Only records a grant; the matching action runs in onResume, which follows the permission
     * dialog. A denial shows a toast and leaves the flag false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult: ");
        switch (requestCode) {
            // Only RECORD_AUDIO, the first of the three permissions requested together, decides
            // the outcome.
            case RC_PERMISSION_MIC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioPermissionGranted = true;
                } else {
                    Toast.makeText(getActivity(), R.string.permission_provide, Toast.LENGTH_SHORT).show();
                }
                break;
            case RC_IMAGE_TAKE_CAMERA:
                // Camera needs both WRITE_EXTERNAL_STORAGE and CAMERA, requested together in
                // openCamera, so exactly two grants are required.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    cameraPermissionGranted = true;
                } else {
                    Toast.makeText(getActivity(), R.string.permission_provide, Toast.LENGTH_SHORT).show();
                }
                break;
            case RC_IMAGE_LOAD:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                } else {
                    Toast.makeText(getActivity(), R.string.permission_provide, Toast.LENGTH_SHORT).show();
                }
                break;
            // 19 is the request code pickContact uses for READ_CONTACTS and must stay in step with
            // it.
            case 19:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    contactsPermissionGranted = true;
                } else {
                    Toast.makeText(getActivity(), R.string.permission_provide, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The key is read back in onCreate; a null key makes onCreate close the activity.
     */
    public static EditRowFragment newInstance(String tableKey) {
        Bundle args = new Bundle();
        args.putString("tableKey", tableKey);
        EditRowFragment editRowFragment = new EditRowFragment();
        editRowFragment.setArguments(args);
        return editRowFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult: ");
        // parseActivityResult is checked first for every request code. It yields a result only for
        // the scanner's own request, so the other branches still run for the other codes. A scan's
        // text goes into the cell at focusedPosition.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null &&
                result.getContents() != null) {
            UiUtils.showToast(getActivity(), result.getContents());
            cellValues.get(focusedPosition).setCellValue(result.getContents());
            // Setting the same adapter again drops every bound holder and rebinds all rows, so
            // bindCellView picks up the new value from cellValues.
            recyclerView.setAdapter(recyclerView.getAdapter());
        } else if (resultCode == RESULT_OK) {
            if (requestCode == RC_IMAGE_TAKE_CAMERA) {
                if (photoFile != null) {
                    attachImage(photoFile.getPath());
                }
            } else if (requestCode == RC_IMAGE_LOAD) {
                // The picked image is not attached directly. It goes through the cropper, and the
                // crop comes back under RC_CROP_IMAGE.
                Uri imageUri = data.getData();
                CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setCropMenuCropButtonTitle(getString(R.string.done))
                        .setMultiTouchEnabled(true)
                        .setInitialCropWindowPaddingRatio(0.0f)
                        .start(getContext(), this);
            } else if (requestCode == RC_LOCATION_PICKER) {
                // Only the address text is stored in the cell. A result without an address leaves
                // the cell unchanged.
                try {
                    if (data != null) {
                        if (data.getStringExtra("address") != null) {
                            String address = data.getStringExtra("address");
                            cellValues.get(focusedPosition).setCellValue(address);
                            recyclerView.setAdapter(recyclerView.getAdapter());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == RC_ADD_REFERENCE) {
                // The picker returns the chosen display value. It may also return, in "resultMap",
                // raw values keyed by column key that fill other cells of this row.
                if (data != null && data.getStringExtra("resultValue") != null) {
                    cellValues.get(focusedPosition).setCellValue(data.getStringExtra("resultValue"));
                    if (data.getSerializableExtra("resultMap") != null) {
                        Map<String, String> resultMap = (Map<String, String>) data.getSerializableExtra("resultMap");
                        if (resultMap != null) {
                            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                                for (int i = 0; i < cellValues.size(); i++) {
                                    Cell textObject = cellValues.get(i);
                                    String valueInString = entry.getValue();
                                    String columnKey = entry.getKey();
                                    if (textObject.getKey().equals(columnKey)) {
                                        Calendar calendar = Calendar.getInstance();
                                        try {
                                            Column column = AppUtils.findColumnByKey(columns, columnKey);
                                            // DATEONLY and TIME values arrive as epoch
                                            // milliseconds and are shown in AppUtils.dateFormat or
                                            // timeFormat. For CHECKBOX, "true" becomes the checked
                                            // label and anything else the unchecked one. If any of
                                            // this throws, the exception is swallowed and the raw
                                            // value is stored.
                                            switch (column.getType()) {
                                                case "DATEONLY":
                                                    calendar.setTimeInMillis(Long.parseLong(valueInString));
                                                    valueInString = AppUtils.dateFormat.format(calendar.getTime());
                                                    break;
                                                case "TIME":
                                                    calendar.setTimeInMillis(Long.parseLong(valueInString));
                                                    valueInString = AppUtils.timeFormat.format(calendar.getTime());
                                                    break;
                                                case "CHECKBOX":
                                                    boolean isChecked = valueInString != null && Boolean.parseBoolean(valueInString);
                                                    valueInString = isChecked ? getString(R.string.checkbox_true) : getString(R.string.checkbox_false);
                                                    break;
                                            }
                                        } catch (Exception ignored) {}
                                        cellValues.get(i).setCellValue(valueInString);
                                        // Only the first cell with this key is filled.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    recyclerView.setAdapter(recyclerView.getAdapter());
                }
            } else if (requestCode == RC_CROP_IMAGE) {
                Uri path = CropImage.getActivityResult(data).getUri();
                try {
                    // A content URI with no file path is copied into photoFile and that copy is
                    // attached, so photoFile must already be set.
                    String currFilePath = getPathFromUri(path);
                    if (currFilePath == null) {
                        InputStream is = getActivity().getContentResolver().openInputStream(path);
                        AppUtils.copyStreamToFile(is, photoFile.getParentFile(), photoFile);
                        currFilePath = photoFile.getPath();
                    }
                    attachImage(currFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Only home, mobile and work numbers are kept, with whitespace removed. The set
                // drops duplicates, so "98 76" and "9876" count once. One number goes straight
                // into the field, several open a chooser, and none leaves the field as it is.
                Set<String> phoneSet = new HashSet<>();
                List<String> numberList = new ArrayList<>();
                Uri contactUri = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is "1" when the contact has at least one number; otherwise
                    // no phone query runs.
                    if (hasPhone.equalsIgnoreCase("1")) {
                        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (phones.moveToNext()) {
                            String phoneNumStr = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME || phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                                String phoneNumberWithoutSpace = phoneNumStr.replaceAll("\\s+", "");
                                phoneSet.add(phoneNumberWithoutSpace);
                            }
                        }
                        phones.close();
                        numberList.addAll(phoneSet);
                        if (numberList.size() == 1) {
                            String selectedContact = numberList.get(0);
                            RowAdapter.RowViewHolder holder = (RowAdapter.RowViewHolder) recyclerView.findViewHolderForAdapterPosition(focusedPosition);
                            holder.editText.setText(selectedContact);
                        } else if (numberList.size() > 1) {
                            new MaterialDialog.Builder(getActivity()).items(numberList).itemsCallback((dialog, view, which, text) -> onContactChosen(numberList, phoneSet, dialog, view, which, text)).show();
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * which is an index into numberList, the same list the dialog showed. The number goes into the
     * row at focusedPosition.
     */
    private void onContactChosen(List<String> numberList, Set<String> phoneSet, MaterialDialog dialog, View view, int which, CharSequence text) {
        String selectedContact = numberList.get(which);
        RowAdapter.RowViewHolder holder = (RowAdapter.RowViewHolder) recyclerView.findViewHolderForAdapterPosition(focusedPosition);
        holder.editText.setText(selectedContact);
        phoneSet.clear();
        numberList.clear();
        dialog.dismiss();
    }

    /**
     * Resolves a file path from the MediaStore DATA column, first with only that column projected,
     * then with the full projection. It falls back to the URI's own path only when a query returns
     * no cursor. When both queries give a null value it returns null, which the crop handler
     * answers by copying the stream.
     */
    public String getPathFromUri(Uri result) {
        if (result == null) {
            Log.d(LOG_TAG, "getPath: null path");
            return null;
        }
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(result, filePathColumn, null, null, null);
        if (cursor != null) {
            int col = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String imgDecodableString = cursor.getString(col);
            cursor.close();
            if (imgDecodableString == null) {
                Cursor fullCursor = getActivity().getContentResolver().query(result, null, null, null, null);
                if (fullCursor != null) {
                    int fullColumn = fullCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    fullCursor.moveToFirst();
                    imgDecodableString = fullCursor.getString(fullColumn);
                    fullCursor.close();
                } else {
                    imgDecodableString = result.getPath();
                }
            }
            return imgDecodableString;
        } else {
            return result.getPath();
        }
    }

    /**
     * Clears every field after a save. Tags are set to null because media paths live in the tag,
     * and submitNewRow reads them from there. Checkbox fields go back to the
     * unchecked label. Any exception is recorded and ends the reset at that point.
     */
    public void resetForm() {
        try {
            for (int i = 0; i < columns.size(); i++) {
                String cellText = "";
                View editCellView = getFieldViewAt(i);
                // A row off screen has no view to clear; its value goes with cellValues below.
                if (editCellView == null) continue;
                if (columns.get(i).getType().equals("DATEONLY")) {
                    cellText = "";
                } else if (columns.get(i).getType().equals("TIME")) {
                } else if (columns.get(i).getType().equals("INTEGER")) {
                } else if (columns.get(i).getType().equals("CHECKBOX")) {
                    cellText = getString(R.string.checkbox_false);
                } else if (columns.get(i).getType().equals("IMAGE")) {
                    ((ImageView) editCellView).setImageBitmap(null);
                } else if (columns.get(i).getType().equals("DRAW")) {
                    ((ImageView) editCellView).setImageBitmap(null);
                } else if (columns.get(i).getType().equals("AUDIO")) {
                    ((ImageView) editCellView).setImageBitmap(null);
                }

                if (editCellView instanceof TextView) {
                    ((TextView) editCellView).setText(cellText);
                }
                editCellView.setTag(null);
            }
            repeatIcon.setVisibility(View.GONE);
            repeatIntervalText.setVisibility(View.GONE);
            repeatType = 0;
            repeatNumber = 0;
            reminderTime = 0;
            reminderText.setText(getString(R.string.add_reminder));
            reminderLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // Focus is forced onto the first field with the keyboard shown. A first field off
            // screen has no view to focus; the scroll below brings it back.
            if (getFieldViewAt(0) != null)
                focusAndShowKeyboard(getFieldViewAt(0), columns.get(0).getType(), true);
            focusedPosition = 0;
            recyclerView.scrollToPosition(0);
            // cellValues is blanked last, one empty entry per column, so that later rebinds show
            // blank fields instead of the saved row.
            cellValues.clear();
            collectCellValues();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Edit fragment refresh");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so columns and the listener survive.
        // cellValues and focusedPosition are still read back from the bundle whenever one is
        // given.
        setRetainInstance(true);
        Log.d(LOG_TAG, "onCreate: ");
        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        tableKey = getArguments().getString("tableKey");
        // Without a table key there is nothing to edit: the shortcut is cleared and the activity
        // finishes.
        if (tableKey != null) {
            // The listener is only built here. It is registered in onActivityCreated and removed
            // in onDestroy.
            tableRef = FirebaseDatabase.getInstance().getReference().child("tables").child(tableKey);
            tableListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    columns.clear();
                    DataSnapshot data = dataSnapshot.child("columns");
                    DataSnapshot usersData = dataSnapshot.child("users");
                    // accessLevel, hasEditAccess and isAdmin change only when this user has an
                    // entry under "users". Otherwise all three keep their previous values, which
                    // for the two flags is false on the first snapshot. Edit access holds for
                    // levels -8 to -6 and for 2; only 2 makes the user admin.
                    if (usersData.exists() && usersData.child(App.userRef.getKey()).exists()) {
                        accessLevel = (long) usersData.child(App.userRef.getKey()).getValue();
                        hasEditAccess = accessLevel >= -8L && accessLevel <= -6L || accessLevel == 2L;
                        isAdmin = accessLevel == 2L;
                    }
                    // isAdmin must be settled before the column loop below, which lets an admin
                    // see columns that cannot be contributed to.
                    if (!isAdmin)
                        reminderLayout.setVisibility(View.GONE);
                    for (DataSnapshot ds : data.getChildren()) {
                        Column column = ds.getValue(Column.class);
                        if (column != null) {
                            column.setKey(ds.getKey());
                            // Columns with no type and FORMULA columns never get an input row.
                            // Every other column needs canContribute() or admin rights.
                            if (column.getType() != null &&
                                    !column.getType().equals("FORMULA") &&
                                    (column.canContribute() || isAdmin)) {
                                columns.add(column);
                                Log.d(LOG_TAG, "columnsAdded: " + column.getName());
                            }
                        }
                    }
                    // Columns named in "columnorder" are moved to the end in that order, while
                    // unlisted columns stay in front in snapshot order. Example: columns A, B, C
                    // with order [C, A] become B, C, A. Order keys that match no kept column are
                    // skipped.
                    if (dataSnapshot.child("columnorder").exists()) {
                        DataSnapshot columnOrderData = dataSnapshot.child("columnorder");
                        List<Column> sortedColumns = new ArrayList<>();
                        for (DataSnapshot orderEntry : columnOrderData.getChildren()) {
                            String columnKey = orderEntry.getValue(String.class);
                            Column orderedColumn = AppUtils.findColumnByKey(columns, columnKey);
                            if (orderedColumn != null) {
                                Log.d(LOG_TAG, "columnsSorted: "+orderedColumn.getName());
                                sortedColumns.add(orderedColumn);
                            }
                        }
                        columns.removeAll(sortedColumns);
                        columns.addAll(sortedColumns);
                    }
                    // The kept values are matched by column key, so the rebind after
                    // notifyDataSetChanged puts typed text back even when columns move.
                    collectCellValues();
                    adapter.notifyDataSetChanged();
                    Log.d(LOG_TAG, "onDataChange: positioninfocus"+focusedPosition);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
        } else {
            Toast.makeText(getActivity(), R.string.create_new_shortcut, Toast.LENGTH_SHORT).show();
            AppUtils.updateShortcut("", "", getActivity(), false);
            AppUtils.updateShortcutExtras("", "", getActivity(), false);
            getActivity().finish();
        }
        if (savedInstanceState != null) {
            cellValues = savedInstanceState.getParcelableArrayList("textArray");
            focusedPosition = savedInstanceState.getInt("positionInFocus");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_edit, container, false);
        recyclerView = view.findViewById(R.id.recyclerview_edit_id);
        reminderText = view.findViewById(R.id.reminder_edit_fragment_id);
        reminderLayout = view.findViewById(R.id.ll_reminder_edit_fragment_id);
        repeatIcon = view.findViewById(R.id.iv_repeat_reminder_edit_id);
        repeatIntervalText = view.findViewById(R.id.iv_interval_reminder_edit_id);
        // The adapter is created here but attached in onActivityCreated together with the layout
        // manager.
        adapter = new RowAdapter(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume: ");
        if (getActivity() != null) {
            // At most one pending action runs per resume, in the order camera, gallery,
            // microphone, contacts, and its flag is cleared so it fires once. For the microphone
            // only a toast is shown; the user starts speech input again.
            if (!getActivity().isFinishing() && cameraPermissionGranted) {
                openCamera();
                cameraPermissionGranted = false;
            } else if (!getActivity().isFinishing() && storagePermissionGranted) {
                openGallery();
                storagePermissionGranted = false;
            } else if (!getActivity().isFinishing() && audioPermissionGranted) {
                Toast.makeText(getActivity(), getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                audioPermissionGranted = false;
            } else if (!getActivity().isFinishing() && contactsPermissionGranted) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                        RC_PICK_CONTACT);
                contactsPermissionGranted = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy: ");
        // Removed only when the fragment itself is destroyed. With the retained instance this
        // outlives each view recreation.
        if (tableRef != null && tableListener != null) {
            tableRef.removeEventListener(tableListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated: ");
        // One column in portrait, two in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        // The saved scroll state is applied to the new layout manager before it is attached.
        if (savedInstanceState != null) {
            layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("layout"));
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        reminderLayout.setOnClickListener(v -> onReminderClicked(v));

        if (savedInstanceState != null) {
            focusedPosition = savedInstanceState.getInt("positionInFocus");
            reminderText.setText(savedInstanceState.getString("reminder"));
            repeatType = savedInstanceState.getLong("repeatNodeGlobal");
            repeatNumber = savedInstanceState.getLong("repeatNumberGlobal");
            reminderTime = savedInstanceState.getLong("reminderTimeGlobal");
            String fileStr = savedInstanceState.getString("path");
            if (fileStr != null)
                photoFile = new File(fileStr);
            // The reminder row stays transparent while it shows the add prompt. Otherwise it is
            // coloured by reminder time and repeat type.
            if (reminderText.getText().equals(getString(R.string.add_reminder))) {
                reminderLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                reminderLayout.setBackgroundColor(getResources().getColor(AppUtils.getReminderColor(reminderTime, repeatType)));
            }
            updateRepeatViews();
        }
        // Without a table key there is no reference. The retained instance comes here again after
        // each rotation, so the listener is taken off before it is added.
        if (tableRef != null) {
            tableRef.removeEventListener(tableListener);
            tableRef.addValueEventListener(tableListener);
        }
    }

    private void onReminderClicked(View v) {
        openReminderDialog();
    }

    private void openReminderDialog() {
        try {
            // A time of 0 means no reminder. The Parcelable methods are overrides of the listener
            // type and write nothing.
            ReminderDialogFragment dialogFragment = ReminderDialogFragment.newInstance(reminderTime, repeatType, repeatNumber, new ReminderDialogFragment.ReminderListener() {
                @Override
                public void onReminderSet(long repeatType, int repeatNumber, long time) {
                    String reminderStr = AppUtils.formatReminder(time, repeatType);
                    if (time != 0) {
                        reminderText.setText(reminderStr);
                        EditRowFragment.this.repeatNumber = repeatNumber;
                        reminderTime = time;
                        EditRowFragment.this.repeatType = repeatType;
                        reminderLayout.setBackgroundColor(getResources().getColor(AppUtils.getReminderColor(reminderTime, EditRowFragment.this.repeatType)));
                        updateRepeatViews();
                    } else {
                        reminderText.setText(getString(R.string.add_reminder));
                        repeatIcon.setVisibility(View.GONE);
                        repeatIntervalText.setVisibility(View.GONE);
                        reminderLayout.setBackgroundResource(R.drawable.only_corners);
                    }
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            });
            // The tag check keeps a second tap from opening a second dialog.
            if (getActivity() != null &&
                    !getActivity().isFinishing() &&
                    getActivity().getSupportFragmentManager().findFragmentByTag("date_time_dialog") == null)
                dialogFragment.show(getActivity().getSupportFragmentManager(), "date_time_dialog");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("open reminder dialog");
            Toast.makeText(getActivity(), R.string.error_1010, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps 0 to hidden views and 1 to 4 to daily, weekly, monthly and yearly. Any other value
     * leaves the views as they are.
     */
    private void updateRepeatViews() {
        switch ((int) repeatType) {
            case 0:
                repeatIcon.setVisibility(View.GONE);
                repeatIntervalText.setVisibility(View.GONE);
                break;
            case 1:
                repeatIcon.setVisibility(View.VISIBLE);
                repeatIntervalText.setVisibility(View.VISIBLE);
                repeatIntervalText.setText(R.string.daily);
                break;
            case 2:
                repeatIcon.setVisibility(View.VISIBLE);
                repeatIntervalText.setVisibility(View.VISIBLE);
                repeatIntervalText.setText(R.string.weekly);
                break;
            case 3:
                repeatIcon.setVisibility(View.VISIBLE);
                repeatIntervalText.setVisibility(View.VISIBLE);
                repeatIntervalText.setText(R.string.monthly);
                break;
            case 4:
                repeatIcon.setVisibility(View.VISIBLE);
                repeatIntervalText.setVisibility(View.VISIBLE);
                repeatIntervalText.setText(R.string.yearly);
                break;
        }
    }

    /**
     * Stores the path in the cell at focusedPosition and rebinds all rows. Any failure shows a
     * toast and is recorded.
     */
    public void attachImage(String filePath) {
        try {
            AppUtils.prepareImage(filePath, getActivity());
            cellValues.get(focusedPosition).setImageValue(filePath);
            recyclerView.setAdapter(recyclerView.getAdapter());
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.avoid_rotate_msg, Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Edit Fragment error in textArray");
        }
    }

    /**
     * Copies the recording into baseDirPath/temp under a name built from the current time in
     * milliseconds, and stores that copy's path at focusedPosition. For example, at time 12345
     * with extension "m4a" the file becomes "audio_12345.m4a".
     */
    public void attachAudio(String data) {
        try {
            String extension = AppUtils.getFileExtension(data);
            String imageName = "audio_" + new Date().getTime();

            String newName = imageName + "." + extension;

            AppUtils.copyFile(new File(data), new File(AppUtils.baseDir + "/temp"), newName);
            cellValues.get(focusedPosition).setImageValue(AppUtils.baseDir + "/temp/" + newName);
            recyclerView.setAdapter(recyclerView.getAdapter());
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.avoid_rotate_msg, Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Edit Fragment error in textArray");
        }
    }

    /**
     * Only the first recognition result is used. Its first letter is upper-cased, and it is
     * appended after a space when the field already has non-blank text: "buy milk" plus "and eggs"
     * gives "buy milk And eggs". With no results the text stays as it was.
     */
    public void applySpeechResult(Bundle voiceData, String columnKey) {
        ArrayList<String> text = voiceData.getStringArrayList("results_recognition");
        TextView editText = findFieldView(columnKey);
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
        if (editText != null) {
            editText.requestFocus();
            String currentText = editText.getText().toString();
            if (text != null) {
                String capitalFirst = text.get(0);
                if (!currentText.trim().equals("")) {
                    currentText += " ";
                }
                editText.setText(currentText + capitalFirst.substring(0, 1).toUpperCase() + capitalFirst.substring(1));
            } else {
                editText.setText(currentText);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement RowEditCallbacks, or this cast throws.
        editCallbacks = (RowEditCallbacks) context;
    }

    @Override
    public void onCellSaved(String tableId, String columnKey, String newValue, int nextPosition) {
        TextView editText = findFieldView(columnKey);
        if (editText != null) {
            editText.setText(newValue);
        }
        onPositionHint(nextPosition);
    }

    @Override
    public void onColumnChanged(Column column, RowModel rowModel, int deleteOption) {
    }

    /**
     * Holders are recycled, so each case sets its own listeners, icons and sizes on the reused
     * views. Children not used by a type are collapsed with 0×0 FrameLayout params.
     */
    private void configureInputView(Column column, RowAdapter.RowViewHolder holder, View inputView) {
        String columnKey = column.getKey();
        String columnType = column.getType();
        switch (columnType) {
            case "IMAGE":
                holder.speechButton.setImageResource(R.drawable.ic_photo_camera);
                holder.galleryIcon.setVisibility(View.VISIBLE);
                inputView.setOnFocusChangeListener((v, hasFocus) -> onImageFocusChanged(holder, v, hasFocus));
                // Heights set through getLayoutParams() are in pixels.
                inputView.getLayoutParams().height = 400;
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.clickableText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                inputView.setOnClickListener(v -> onImageFieldClicked(holder, v));
                holder.galleryIcon.setOnClickListener(v -> onImageGalleryClicked(holder, v));
                holder.speechButton.setOnClickListener(v -> onImageCameraClicked(holder, v));
                break;
            case "DRAW":
                holder.galleryIcon.setVisibility(View.GONE);
                holder.speechButton.setImageResource(R.drawable.ic_action_color_new);
                inputView.setOnFocusChangeListener((v, hasFocus) -> onDrawFocusChanged(holder, v, hasFocus));
                inputView.getLayoutParams().height = 300;
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.clickableText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                inputView.setOnClickListener(v -> onDrawFieldClicked(holder, columnKey, columnType, v));
                holder.speechButton.setOnClickListener(v -> onDrawIconClicked(holder, columnKey, columnType, v));
                break;
            case "AUDIO":
                String audioPath = getCellValueFor(columnKey, columnType);
                holder.speechButton.setImageResource(R.drawable.ic_mic_on);
                holder.galleryIcon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnFocusChangeListener((v, hasFocus) -> onAudioFocusChanged(holder, v, hasFocus));
                inputView.getLayoutParams().height = 70;
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.clickableText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                inputView.setOnClickListener(v -> onAudioFieldClicked(holder, columnKey, columnType, v));
                holder.speechButton.setOnClickListener(v -> onAudioIconClicked(holder, v));
                holder.galleryIcon.setOnClickListener(v -> onPlayAudioClicked(audioPath, v));
                break;
            // TYPE_NULL keeps the soft keyboard closed, so the value only changes through the
            // click handlers.
            case "CHECKBOX":
                ((TextView) inputView).setInputType(InputType.TYPE_NULL);
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                ((TextView) inputView).setSingleLine(true);
                ((TextView) inputView).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf"));
                ((TextView) inputView).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.activity_horizontal_margin));

                holder.speechButton.setImageResource(R.drawable.ic_check_box_black_24dp);
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnClickListener(v -> onCheckboxFieldClicked(holder, inputView, v));
                holder.speechButton.setOnClickListener(v -> onCheckboxIconClicked(holder, inputView, v));
                break;
            case "PHONE":
                holder.clickableText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                // Filters are emptied so a filter from an earlier binding of this holder, such as
                // the INTEGER decimal filter, does not carry over.
                if (inputView instanceof EditText) {
                    ((EditText) inputView).setInputType(InputType.TYPE_CLASS_PHONE);
                    ((EditText) inputView).setFilters(new InputFilter[]{});
                    ((EditText) inputView).setSingleLine(true);
                    ((EditText) inputView).setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    ((EditText) inputView).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnFocusChangeListener((v, hasFocus) -> onPhoneFocusChanged(holder, v, hasFocus));
                inputView.setOnClickListener(v -> onFieldSelected(holder, v));
                holder.speechButton.setImageResource(R.drawable.ic_contact_phone_black);
                holder.speechButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                    }
                });
                holder.speechButton.setOnClickListener(v -> onContactIconClicked(holder, v));
                break;
            case "BARCODE":
                holder.clickableText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                if (inputView instanceof EditText) {
                    ((EditText) inputView).setInputType(InputType.TYPE_CLASS_NUMBER);
                    ((EditText) inputView).setFilters(new InputFilter[]{});
                    ((EditText) inputView).setSingleLine(true);
                    ((EditText) inputView).setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    ((EditText) inputView).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnFocusChangeListener((v, hasFocus) -> onBarcodeFocusChanged(holder, v, hasFocus));
                inputView.setOnClickListener(v -> onBarcodeFieldClicked(holder, v));
                holder.speechButton.setImageResource(R.drawable.ic_barcode_scan);
                holder.speechButton.setOnFocusChangeListener((v, hasFocus) -> EditRowFragment.onFocusIgnored(v, hasFocus));
                holder.speechButton.setOnClickListener(v -> onBarcodeIconClicked(holder, v));
                break;
            case "LINK":
                ((TextView) inputView).setInputType(InputType.TYPE_NULL);
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                ((TextView) inputView).setSingleLine(true);

                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnClickListener(v -> onLinkFieldClicked(holder, column, inputView, v));
                holder.speechButton.setImageResource(R.drawable.ic_link);
                holder.speechButton.setOnClickListener(v -> onLinkIconClicked(holder, column, inputView, v));
                break;
            case "SELECT":
                ((TextView) inputView).setInputType(InputType.TYPE_NULL);
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                ((TextView) inputView).setSingleLine(false);
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnClickListener(v -> onSelectFieldClicked(holder, column, inputView, v));
                holder.speechButton.setImageResource(R.drawable.ic_selectable);
                holder.speechButton.setOnClickListener(v -> onSelectIconClicked(holder, column, inputView, v));
                break;
            case "DATEONLY":
                ((TextView) inputView).setInputType(InputType.TYPE_NULL);
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                String columnName = column.getName();
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnClickListener(v -> onDateFieldClicked(holder, inputView, columnName, columnKey, v));
                holder.speechButton.setImageResource(R.drawable.ic_calendar);
                holder.speechButton.setOnClickListener(v -> onDateIconClicked(holder, inputView, columnName, columnKey, v));
                break;
            case "TIME":
                ((TextView) inputView).setInputType(InputType.TYPE_NULL);
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnClickListener(v -> onTimeFieldClicked(holder, columnKey, column, inputView, v));
                holder.speechButton.setImageResource(R.drawable.ic_access_time_black_24dp);
                holder.speechButton.setOnClickListener(v -> onTimeIconClicked(holder, columnKey, column, inputView, v));
                break;
            // Accepts signed decimal input, shaped by AppUtils.numberInputFilter and the locale number
            // watcher.
            case "INTEGER":
                holder.clickableText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                ((EditText) inputView).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                ((EditText) inputView).setFilters(new InputFilter[]{AppUtils.numberInputFilter});
                holder.numberWatcher = AppUtils.getNumberTextWatcher(numberFormat, (EditText) inputView, getActivity());
                ((EditText) inputView).addTextChangedListener(holder.numberWatcher);
                ((TextView) inputView).setSingleLine(true);
                ((TextView) inputView).setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnFocusChangeListener((v, hasFocus) -> onIntegerFocusChanged(holder, v, hasFocus));
                inputView.setOnClickListener(v -> onIntegerFieldClicked(holder, v));
                holder.speechButton.setImageResource(R.drawable.ic_calculator);
                holder.speechButton.setOnClickListener(v -> onCalculatorClicked(holder, columnKey, v));
                break;
            case "MAP":
                ((TextView) inputView).setInputType(InputType.TYPE_NULL);
                holder.editText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.galleryIcon.setVisibility(View.GONE);
                inputView.setOnClickListener(v -> onMapFieldClicked(holder, inputView, v));
                holder.speechButton.setImageResource(R.drawable.ic_map_pin);
                holder.speechButton.setOnClickListener(v -> onMapIconClicked(holder, inputView, v));
                break;
            default:
                ((TextView) inputView).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                holder.clickableText.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                if (inputView instanceof EditText) {
                    ((EditText) inputView).setFilters(new InputFilter[]{});
                    ((EditText) inputView).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    // multiLine true gives a multi-line field at least 400 px tall, and false
                    // gives a single line. null also gives a multi-line field.
                    Boolean multiLine = column.getMultiLine();
                    if (multiLine != null && multiLine) {
                        ((EditText) inputView).setSingleLine(false);
                        inputView.setMinimumHeight(400);
                    } else if (multiLine != null) {
                        ((EditText) inputView).setSingleLine(true);
                    } else {
                        ((EditText) inputView).setSingleLine(false);
                    }
                }
                holder.speechButton.setImageResource(R.drawable.ic_mic_on);
                inputView.setOnFocusChangeListener((v, hasFocus) -> onStringFocusChanged(holder, column, v, hasFocus));
                inputView.setOnClickListener(v -> onStringClicked(holder, column, v));
                // A tap on the whole row opens the quick sheet only for columns with a non-zero
                // typeDef and an access level of at least 2.
                holder.itemView.setOnClickListener(v -> onStringItemClicked(holder, column, columnType, v));
                holder.galleryIcon.setVisibility(View.GONE);
                holder.speechButton.setVisibility(View.VISIBLE);
                holder.speechButton.setOnClickListener(v -> onSelectionClicked(holder, column, columnKey, columnType, v));
                break;
        }
    }

    private void onDateFieldClicked(RowAdapter.RowViewHolder holder, View inputView, String columnName, String columnKey, View v) {
        focusedPosition(holder.getAdapterPosition());
        openDatePicker(holder.getAdapterPosition(), ((TextView) inputView).getText().toString().trim(), columnName, columnKey);
    }

    private void onDateIconClicked(RowAdapter.RowViewHolder holder, View inputView, String columnName, String columnKey, View v) {
        focusedPosition(holder.getAdapterPosition());
        openDatePicker(holder.getAdapterPosition(), ((TextView) inputView).getText().toString().trim(), columnName, columnKey);
    }

    private void onSelectFieldClicked(RowAdapter.RowViewHolder holder, Column column, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        openSelectableDialog(column, ((TextView) inputView).getText().toString());
    }

    private void onSelectIconClicked(RowAdapter.RowViewHolder holder, Column column, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        openSelectableDialog(column, ((TextView) inputView).getText().toString());
    }

    private void onLinkFieldClicked(RowAdapter.RowViewHolder holder, Column column, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        showLinkSelector(column, ((TextView) inputView).getText().toString());
    }

    private void onLinkIconClicked(RowAdapter.RowViewHolder holder, Column column, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        showLinkSelector(column, ((TextView) inputView).getText().toString());
    }

    private void onBarcodeFocusChanged(RowAdapter.RowViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition(holder.getAdapterPosition());
        }
    }

    private void onBarcodeFieldClicked(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition = holder.getAdapterPosition();
    }

    private void onBarcodeIconClicked(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition(holder.getAdapterPosition());
        IntentIntegrator.forSupportFragment(this).initiateScan();
    }

    private void onCheckboxFieldClicked(RowAdapter.RowViewHolder holder, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        TextView checkboxText = (TextView) inputView;
        if (checkboxText.getText().toString().equals(getString(R.string.checkbox_false)))
            checkboxText.setText(R.string.checkbox_true);
        else
            checkboxText.setText(R.string.checkbox_false);
    }

    private void onCheckboxIconClicked(RowAdapter.RowViewHolder holder, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        TextView checkboxText = (TextView) inputView;
        if (checkboxText.getText().toString().equals(getString(R.string.checkbox_false)))
            checkboxText.setText(R.string.checkbox_true);
        else
            checkboxText.setText(R.string.checkbox_false);
    }

    private void onTimeFieldClicked(RowAdapter.RowViewHolder holder, String columnKey, Column column, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        openTimePicker(holder.getAdapterPosition(), columnKey, column.getName(), ((TextView) inputView).getText().toString().trim());
    }

    private void onTimeIconClicked(RowAdapter.RowViewHolder holder, String columnKey, Column column, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        openTimePicker(holder.getAdapterPosition(), columnKey, column.getName(), ((TextView) inputView).getText().toString().trim());
    }

    private void onDrawFocusChanged(RowAdapter.RowViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition(holder.getAdapterPosition());
        }
    }

    private void onDrawFieldClicked(RowAdapter.RowViewHolder holder, String columnKey, String columnType, View v) {
        focusedPosition(holder.getAdapterPosition());
        showAttachmentOrRetry(columnKey, columnType);
    }

    private void onDrawIconClicked(RowAdapter.RowViewHolder holder, String columnKey, String columnType, View v) {
        focusedPosition(holder.getAdapterPosition());
        showAttachmentOrRetry(columnKey, columnType);
    }

    private void onImageFocusChanged(RowAdapter.RowViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition(holder.getAdapterPosition());
        }
    }

    private void onImageFieldClicked(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition(holder.getAdapterPosition());
        editCallbacks.onCameraRequested();
    }

    private void onImageGalleryClicked(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition(holder.getAdapterPosition());
        if (getActivity() != null && !getActivity().isFinishing()) {
            openGallery();
        }
    }

    private void onImageCameraClicked(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition(holder.getAdapterPosition());
        if (getActivity() != null && !getActivity().isFinishing()) {
            openCamera();
        }
    }

    private void onAudioFocusChanged(RowAdapter.RowViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition(holder.getAdapterPosition());
        }
    }

    private void onAudioFieldClicked(RowAdapter.RowViewHolder holder, String columnKey, String columnType, View v) {
        focusedPosition(holder.getAdapterPosition());
        showAttachment(columnKey, columnType);
    }

    private void onAudioIconClicked(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition(holder.getAdapterPosition());
        if (getActivity() != null && !getActivity().isFinishing()) {
            editCallbacks.onRecordRequested();
        }
    }

    private void onIntegerFocusChanged(RowAdapter.RowViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition(holder.getAdapterPosition());
        }
    }

    private void onIntegerFieldClicked(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition = holder.getAdapterPosition();
    }

    private void onPhoneFocusChanged(RowAdapter.RowViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition(holder.getAdapterPosition());
        }
    }

    private void onMapFieldClicked(RowAdapter.RowViewHolder holder, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        openLocationPicker(((TextView) inputView).getText().toString());
    }

    private void onMapIconClicked(RowAdapter.RowViewHolder holder, View inputView, View v) {
        focusedPosition(holder.getAdapterPosition());
        openLocationPicker(((TextView) inputView).getText().toString());
    }
    private void onFieldSelected(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition = holder.getAdapterPosition();
    }

    private void onContactIconClicked(RowAdapter.RowViewHolder holder, View v) {
        focusedPosition(holder.getAdapterPosition());
        pickContact();
    }

    private void onCalculatorClicked(RowAdapter.RowViewHolder holder, String columnKey, View v) {
        openCalculator(holder.editText.getText().toString(), columnKey);
    }

    private void onStringFocusChanged(RowAdapter.RowViewHolder holder, Column column, View v, boolean hasFocus) {
        if (hasFocus) {
            focusedPosition(holder.getAdapterPosition());
            Log.d(LOG_TAG, "onFocusChange: STRING: " + holder.getAdapterPosition() +
                    " ColKey: " + column.getKey() + " colName: " +
                    column.getName());
        }
    }

    private void onStringClicked(RowAdapter.RowViewHolder holder, Column column, View v) {
        focusedPosition(holder.getAdapterPosition());
        Log.d(LOG_TAG, "onClick: STRING: " + holder.getAdapterPosition() +
                " ColKey: " + column.getKey() + " colName: " +
                column.getName());
    }

    private void onStringItemClicked(RowAdapter.RowViewHolder holder, Column column, String columnType, View v) {
        focusedPosition = holder.getAdapterPosition();
        Log.d(LOG_TAG, "onClickItemView: STRING: " + holder.getAdapterPosition() +
                " ColKey: " + column.getKey() + " colName: " +
                column.getName());
        // Here edit rights mean an access level of at least 2.
        boolean hasEditRights = accessLevel >= 2L;
        if (hasEditRights && column.getTypeDef() != 0) {
            showQuickSheet(tableKey, column, null, null, false, columnType, holder.getAdapterPosition(), null, null, null, false);
        }
    }

    /**
     * Plain text columns (typeDef 0) start speech input. Other columns open the quick sheet when
     * the access level is at least 2. Failures are recorded and shown as a toast.
     */
    private void onSelectionClicked(RowAdapter.RowViewHolder holder, Column column, String columnKey, String columnType, View view) {
        focusedPosition(holder.getAdapterPosition());
        int columnTypeDef = column.getTypeDef();
        boolean hasEditRights = accessLevel >= 2L;
        try {
            if (columnTypeDef == 0) {
                startSpeechRecognition(columnKey);
            } else if (hasEditRights) {
                showQuickSheet(tableKey, column, null, null, false, columnType, holder.getAdapterPosition(), null, null, null, false);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("activateSpeech");
            Toast.makeText(getActivity(), R.string.error_7777, Toast.LENGTH_SHORT).show();
        }
    }

    // negative positions (no adapter position) are ignored
    private void focusedPosition(int adapterPosition) {
        if (adapterPosition > -1) {
            focusedPosition = adapterPosition;
        }
    }

    /**
     * Columns are saved through AppUtils.saveColumns before either activity starts. An unlinked
     * column can only be linked by an admin; others get a toast. A linked column opens the picker
     * for a result, handled under RC_ADD_REFERENCE.
     */
    private void showLinkSelector(Column column, String selectedKey) {
        AppUtils.saveColumns(getActivity(), (ArrayList) columns, tableKey);
        if (column.getLinkedTable() == null) {
            if (isAdmin) {
                Intent i = new Intent(getActivity(), TableLinkSelectorActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("currColumnKey", column.getKey());
                i.putExtra("currTableKey", tableKey);
                startActivity(i);
            } else {
                Toast.makeText(getActivity(), getString(R.string.not_linked_error_msg), Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent i = new Intent(getActivity(), LinkPickerActivity.class);
            i.putExtra("access", accessLevel);
            i.putExtra("currTableKey", tableKey);
            i.putExtra("currColumn", column);
            i.putExtra("linkedMap", column.getLinkedMap());
            startActivityForResult(i, RC_ADD_REFERENCE);
        }
    }

    /**
     * One row per entry in columns. A row's position is its column index, which getFieldViewAt,
     * the line's entry in cellValues and submitNewRow rely on.
     */
    public class RowAdapter extends RecyclerView.Adapter {
        Context context;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((RowViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRowHolder(parent, viewType);
        }

        RowAdapter(Context context) {
            this.context = context;
        }

        public RowViewHolder createRowHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = layoutInflater.inflate(R.layout.editor_text_layout, parent, false);
            return new RowViewHolder(rowView);
        }

        /**
         * prepareView picks the flipper child first so configureInputView works on the right view.
         * The cell value is bound last, after input type and filters are in place.
         */
        public void bindRow(RowViewHolder holder, int position) {
            Log.d(LOG_TAG, "onBindViewHolder: ");
            Column col = columns.get(position);
            String columnType = col.getType();
            String columnName = col.getName();
            String columnKey = col.getKey();
            // Setting up the views re-sets the text they held before; only the bound value counts.
            holder.binding = true;
            holder.hintText.setText(columnName);
            holder.clickableText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            holder.clickableText.setTypeface(Typeface.DEFAULT);
            // A recycled holder drops the number watcher and row tap of the column it showed before.
            holder.editText.removeTextChangedListener(holder.numberWatcher);
            holder.itemView.setOnClickListener(null);
            View inputView = holder.prepareView(holder);
            inputView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            configureInputView(col, holder, inputView);
            Log.d(LOG_TAG, "onBindViewHolder: positionInFocus : "+focusedPosition);
            Log.d(LOG_TAG, "onBindViewHolder: adapter position : "+position);
            // The row that held focus gets it back when it is bound.
            if (position == focusedPosition) {
                focusAndShowKeyboard(inputView, columnType, false);
            }
            bindCellView(inputView, holder, col);
            holder.binding = false;
        }

        @Override
        public int getItemCount() {
            return columns.size();
        }

        public class RowViewHolder extends RecyclerView.ViewHolder {
            GabrielleViewFlipper viewFlipper;
            TextView clickableText;
            EditText editText;
            TextView hintText;
            ImageButton speechButton;
            ImageView imageView;
            ImageView galleryIcon;
            // True while bindRow sets the line up; the text keeper ignores those changes.
            private boolean binding;
            // The number watcher an INTEGER column put on editText; bindRow takes it off again.
            TextWatcher numberWatcher;

            RowViewHolder(View inflatedView) {
                super(inflatedView);
                viewFlipper = inflatedView.findViewById(R.id.edit_fragment_switcher_id);
                editText = inflatedView.findViewById(R.id.edit_text_id);
                clickableText = inflatedView.findViewById(R.id.clickable_text_id);
                hintText = inflatedView.findViewById(R.id.hint_text_id);
                speechButton = inflatedView.findViewById(R.id.edit_speech_toggle_id);
                imageView = inflatedView.findViewById(R.id.edit_image_edit_frag_id);
                galleryIcon = inflatedView.findViewById(R.id.imageview_gallery_icon);
                editText.addTextChangedListener(cellKeeper);
                clickableText.addTextChangedListener(cellKeeper);
            }

            /** Keeps what the line shows, typed or put in by a picker or the calculator, in its entry of cellValues. */
            private final TextWatcher cellKeeper = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    if (!binding && position >= 0 && position < cellValues.size())
                        cellValues.get(position).setCellValue(s.toString());
                }
            };

            /**
             * Must classify types exactly like prepareView, because every reader uses this to find
             * the view holding the value. && binds tighter than ||, so only a STRING column with
             * typeDef 0 uses the EditText; other STRING columns use clickableText.
             */
            public View getActiveView() {
                if (columns.get(getLayoutPosition()).getType().equals("STRING") && columns.get(getLayoutPosition()).getTypeDef() == 0 ||
                        columns.get(getLayoutPosition()).getType().equals("INTEGER")||
                        columns.get(getLayoutPosition()).getType().equals("BARCODE")||
                        columns.get(getLayoutPosition()).getType().equals("PHONE"))
                    return editText;
                else if (columns.get(getLayoutPosition()).getType().equals("IMAGE") ||
                        columns.get(getLayoutPosition()).getType().equals("DRAW")||
                        columns.get(getLayoutPosition()).getType().equals("AUDIO")) {
                    return imageView;
                } else {
                    return clickableText;
                }
            }

            /**
             * Flipper children are 0 for clickable text, 1 for the edit text and 2 for the image.
             */
            View prepareView(RowViewHolder holder) {
                if (columns.get(getAdapterPosition()).getType().equals("STRING") && columns.get(getAdapterPosition()).getTypeDef() == 0 ||
                        columns.get(getAdapterPosition()).getType().equals("INTEGER")||
                        columns.get(getAdapterPosition()).getType().equals("BARCODE")||
                        columns.get(getAdapterPosition()).getType().equals("PHONE")) {
                    viewFlipper.setDisplayedChild(1);
                    return holder.editText;
                } else if (columns.get(getLayoutPosition()).getType().equals("IMAGE") ||
                        columns.get(getLayoutPosition()).getType().equals("DRAW")||
                        columns.get(getLayoutPosition()).getType().equals("AUDIO")) {
                    viewFlipper.setDisplayedChild(2);
                    return holder.imageView;
                } else {
                    viewFlipper.setDisplayedChild(0);
                    return holder.clickableText;
                }
            }
        }
    }

    private void onPlayAudioClicked(String audioPath, View v) {
        editCallbacks.onPlayAudio(audioPath);
    }

    /**
     * The chosen value is written to the field looked up by column key, not by focusedPosition.
     * The tag check prevents a second dialog.
     */
    private void openCalculator(String currentVal, final String colKey) {
        try {
            if (getActivity() != null &&
                    !getActivity().isFinishing() &&
                    getActivity().getSupportFragmentManager().findFragmentByTag("cal_selectable") == null) {
                CalculatorDialog calculatorDialog = CalculatorDialog.newInstance(currentVal, new CalculatorDialog.Callback() {
                    @Override
                    public void onResult(String value) {
                        TextView fieldView = findFieldView(colKey);
                        if (fieldView != null) {
                            fieldView.setText(value);
                        }
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });
                calculatorDialog.show(getActivity().getSupportFragmentManager(), "cal_selectable");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("open calculator");
            Toast.makeText(getActivity(), R.string.error_1010, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty path, or one containing the text "null", starts a new recording. Otherwise the
     * stored file is played.
     */
    void showAttachment(String columnKey, String columnType) {
        String fileUrl = getCellValueFor(columnKey, columnType);
        if (fileUrl == null || fileUrl.contains("null") || fileUrl.equals("")) {
            editCallbacks.onRecordRequested();
        } else {
            editCallbacks.onPlayAudio(fileUrl);
        }
    }

    void showAttachmentOrRetry(String columnKey, String columnType) {
        String fileUrl = getCellValueFor(columnKey, columnType);
        if (fileUrl != null && !fileUrl.contains("null") && !fileUrl.equals("")) {
            try {
                editCallbacks.onDrawRequested(fileUrl);
            } catch (Exception e) {
                editCallbacks.onDrawRequested(null);
            }
        } else {
            editCallbacks.onDrawRequested(null);
        }
    }

    /**
     * A null selection becomes "". Every " • " sequence is removed from the text before it is
     * handed to the dialog. The target fragment is set so the dialog can report back here.
     */
    void openSelectableDialog(Column column, String selected) {
        String selectedText = selected != null ? selected : "";
        try {
            if (getActivity() != null &&
                    !getActivity().isFinishing() &&
                    getFragmentManager().findFragmentByTag("dialog_selectable") == null) {
                SelectableDialogFragment selectableDialog = SelectableDialogFragment.newInstance(hasEditAccess, accessLevel, tableKey, column, null, 0, null, selectedText.replaceAll(" \u2022 ", ""));
                selectableDialog.setTargetFragment(EditRowFragment.this, 0);
                selectableDialog.show(getFragmentManager(), "dialog_selectable");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("dialog_selectable");
            Toast.makeText(getActivity(), R.string.error_1010, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Text-entry types get the keyboard, forced when expandKeyboard is true and toggled implicitly
     * otherwise. Every other type hides it, because its value comes from a picker or a tap.
     */
    private void focusAndShowKeyboard(View newFocus, String columnType, boolean expandKeyboard) {
        View oldFocus = getActivity().getCurrentFocus();
        if (oldFocus != null) {
            oldFocus.clearFocus();
        }
        newFocus.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (columnType.equals("STRING") || columnType.equals("INTEGER") || columnType.equals("BARCODE") || columnType.equals("PHONE")) {
            if (imm != null) {
                if (expandKeyboard) {
                    imm.showSoftInput(newFocus, InputMethodManager.SHOW_FORCED);
                } else {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                }
            }
        } else {
            if (imm != null) {
                imm.hideSoftInputFromWindow(newFocus.getWindowToken(), 0);
            }
        }
    }

    private static void onFocusIgnored(View v, boolean hasFocus) {

    }

    /**
     * forceFullList turns true on the first INTEGER or FORMULA column, or on reaching a second
     * DATEONLY or a second TIME column. For example, DATEONLY, STRING, DATEONLY sets it at the
     * third column and stops the scan there.
     */
    private void showQuickSheet(String tableKey, Column column, RowModel rowModel, TextView scannerView, boolean scanValidated, String columnType, int adapterPosition, String flowType, Map<String, Object> flowData, String updateKey, boolean isFlow) {
        int dateColumnsCount = 0;
        int timeColumnsCount = 0;
        boolean forceFullList = false;
        for (int i = 0; i < columns.size(); i++) {
            String colType = columns.get(i).getType();
            if (colType.equals("DATEONLY")) {
                dateColumnsCount++;
            } else if (colType.equals("TIME")) {
                timeColumnsCount++;
            }
            if (colType.equals("INTEGER") || colType.equals("FORMULA") || dateColumnsCount >= 2 || timeColumnsCount >= 2) {
                forceFullList = true;
                break;
            }
        }
        boolean advancedEnabled = AppUtils.checkColumns(columns) || App.isFirstRun || App.isDebugMode;
        if (!getActivity().isFinishing() && getChildFragmentManager().findFragmentByTag("quick_sheet_dialog") == null) {
            QuickSheetDialog quickSheetDialog = QuickSheetDialog.newInstance(AppUtils.copyColumns(columns), column, rowModel, scanValidated, focusedPosition, flowType, flowData, updateKey, isFlow, forceFullList, true, advancedEnabled, tableKey, false);
            quickSheetDialog.show(getChildFragmentManager(), "quick_sheet_dialog");
        }
    }

    /**
     * Storage and camera must both be granted; otherwise both are requested together and onResume
     * retries after the grant. photoFile is created before launch because the camera writes to
     * EXTRA_OUTPUT, and the result handler reads that file.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(),
                        CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                photoFile = AppUtils.createImageFile();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "quadelia.playwithdb.provider", photoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    Uri photoURI = Uri.fromFile(photoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                }
                startActivityForResult(cameraIntent, RC_IMAGE_TAKE_CAMERA);
            }
        } else {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, RC_IMAGE_TAKE_CAMERA);
        }
    }

    /**
     * Builds one chooser: the MediaStore ACTION_PICK intent, plus every app answering image
     * GET_CONTENT as initial intents. Without storage permission it asks first, and onResume
     * reopens the gallery after a grant.
     */
    private void openGallery() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, RC_IMAGE_LOAD);
        } else {
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            List<Intent> allIntents = new ArrayList<>();
            getIntent.setType("image/*");
            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> listGall = packageManager.queryIntentActivities(getIntent, 0);
            for (ResolveInfo res : listGall) {
                Intent intent = new Intent(getIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(res.activityInfo.packageName);
                allIntents.add(intent);
            }
            Intent homeIntentWrapper = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Select image source");
            homeIntentWrapper.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
            Log.d(LOG_TAG, "openGallery: no of intent activities =  "+allIntents.size());
            startActivityForResult(homeIntentWrapper, RC_IMAGE_LOAD);
        }
    }

    //region PICKERS
    public void openDatePicker(int position, String date, String header, final String colKey) {
        // Starts at today. If the field's text parses with AppUtils.dateFormat, that date is shown
        // instead; on a parse failure today is kept. Months are 0-based here and in onDateSet,
        // which passes the picker's month straight to Calendar.set.
        try {
            int yr = Calendar.getInstance().get(Calendar.YEAR);
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int month = Calendar.getInstance().get(Calendar.MONTH);
            try {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UK"));
                cal.setTime(AppUtils.dateFormat.parse(date));
                yr = cal.get(Calendar.YEAR);
                day = cal.get(Calendar.DAY_OF_MONTH);
                month = cal.get(Calendar.MONTH);
            } catch (Exception ignored) { }
            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    (dialog, year, monthOfYear, dayOfMonth) -> onDateSet(colKey, position, dialog, year, monthOfYear, dayOfMonth),
                    yr,
                    month,
                    day
            );
            if (getActivity() != null &&
                    !getActivity().isFinishing() &&
                    getActivity().getSupportFragmentManager().findFragmentByTag("dialog_date_only") == null) {
                dpd.autoDismiss(true);
                dpd.dismissOnPause(true);
                dpd.setTitle(header);
                dpd.show(getActivity().getSupportFragmentManager(), "dialog_date_only");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("open date dialog");
            Toast.makeText(getActivity(), R.string.error_1010, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The text uses the "userDateFormat" setting (default MM-dd-yyyy). submitNewRow converts with
     * AppUtils.dateFormat, so when the two patterns differ the parse fails and the text is stored
     * as shown.
     */
    private void onDateSet(String colKey, int currPosition, DatePickerDialog view, int y, int m, int d) {
        Calendar cal = Calendar.getInstance();
        cal.set(y, m, d);
        Date date = cal.getTime();
        SharedPreferences prefsMine = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String dateFormat = prefsMine.getString("userDateFormat", "MM-dd-yyyy");
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        String formattedDate = sdf.format(date);
        TextView editText = findFieldView(colKey);
        if (editText != null) {
            editText.setText(formattedDate);
        }
        onPositionHint(currPosition);
    }

    /**
     * The picker is in 24-hour mode only when the time format setting is exactly "HH:mm". If
     * parsing fails, the current time is kept.
     */
    public void openTimePicker(int position, String columnKey, String header, String timeStr) {
        if (getActivity().getFragmentManager().findFragmentByTag("dialog_time") == null) {
            int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            try {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UK"));
                cal.setTime(AppUtils.timeFormat.parse(timeStr));
                hr = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
            } catch (Exception e) {
                Log.d(LOG_TAG, "openTimeDialog: " + e.toString());
            }
            SharedPreferences prefsMine = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String timeFormat = prefsMine.getString("userTimeFormat", "HH:mm");
            boolean is24hrsMode = timeFormat.equals("HH:mm");
            TimePickerDialog dpd = TimePickerDialog.newInstance(
                    (view, hourOfDay, minute1, second) -> onTimeSet(columnKey, position, view, hourOfDay, minute1, second),
                    hr,
                    minute,
                    is24hrsMode
            );
            if (getActivity() != null &&
                    !getActivity().isFinishing() &&
                    getFragmentManager().findFragmentByTag("dialog_time") == null) {
                dpd.dismissOnPause(true);
                dpd.setTitle(header);
                dpd.setLocale(Locale.getDefault());
                dpd.show(getActivity().getSupportFragmentManager(), "dialog_time");
            }
        }
    }

    /**
     * Seconds are dropped, the date part is today, and the text uses "userTimeFormat".
     */
    private void onTimeSet(String columnKey, int currPosition, TimePickerDialog view, int hr, int m, int sec) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hr);
        cal.set(Calendar.MINUTE, m);
        Date date = cal.getTime();
        SharedPreferences prefsMine = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String timeFormat = prefsMine.getString("userTimeFormat", "HH:mm");
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        final String formattedTime = sdf.format(date);
        TextView editText = findFieldView(columnKey);
        if (editText != null) {
            editText.setText(formattedTime);
        }
        onPositionHint(currPosition);
    }

    void openLocationPicker(String locationString) {
        Intent i = new Intent(getActivity(), LocationPickerActivity.class);
        i.putExtra("address", locationString);
        startActivityForResult(i, RC_LOCATION_PICKER);
    }

    /**
     * Runtime permission exists only from Android M; older versions go straight to the picker. A
     * grant is picked up in onResume.
     */
    private void pickContact() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{READ_CONTACTS}, 19);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                            RC_PICK_CONTACT);
                }
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                        RC_PICK_CONTACT);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getActivity(), R.string.error_1010, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // cellValues is put in step with the columns first so the bundle holds what the form
        // shows now. The keys below must match those read in onCreate and onActivityCreated.
        collectCellValues();
        outState.putParcelableArrayList("textArray", cellValues);
        outState.putParcelable("layout", layoutManager.onSaveInstanceState());
        outState.putString("reminder", reminderText.getText().toString());
        outState.putLong("repeatNodeGlobal", repeatType);
        outState.putLong("repeatNumberGlobal", repeatNumber);
        outState.putLong("reminderTimeGlobal", reminderTime);
        outState.putInt("positionInFocus", focusedPosition);
        if (photoFile != null)
            outState.putString("path", photoFile.getPath());
    }

    /**
     * Rebuilds cellValues with one entry per column, in column order. Each column keeps the entry
     * held under its key (the last one if several share it), whether its row is on screen or not;
     * a column without one gets an entry with "".
     */
    private void collectCellValues() {
        ArrayList<Cell> keptValues = cellValues;
        cellValues = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            String columnKey = columns.get(i).getKey();
            Cell textObject = new Cell();
            textObject.setCellValue("");
            textObject.setKey(columnKey);
            for (Cell kept : keptValues) {
                if (columnKey.equals(kept.getKey())) textObject = kept;
            }
            cellValues.add(textObject);
        }
    }

    /**
     * The network is checked first. INTERNET and ACCESS_NETWORK_STATE are requested alongside
     * RECORD_AUDIO, but only RECORD_AUDIO decides whether to ask. Any exception shows a toast and
     * opens the store listing.
     */
    private void startSpeechRecognition(String columnKey) {
        try {
            if (!UiUtils.isNetworkAvailable(getActivity())) {
                Toast toast = Toast.makeText(getActivity(), R.string.switch_internet, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 250);
                toast.show();
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{RECORD_AUDIO, INTERNET, ACCESS_NETWORK_STATE}, RC_PERMISSION_MIC);
                } else {
                    if (getActivity() != null &&
                            !getActivity().isFinishing() &&
                            getActivity().getSupportFragmentManager().findFragmentByTag("speech_dialog") == null) {
                        SpeechDialog speechDialog = SpeechDialog.newInstance(new SpeechDialog.SpeechListener() {
                            @Override
                            public void onSpeechResult(Bundle voiceData) {
                                applySpeechResult(voiceData, columnKey);
                            }

                            @Override
                            public int describeContents() {
                                return 0;
                            }

                            @Override
                            public void writeToParcel(Parcel dest, int flags) {

                            }
                        });
                        speechDialog.show(getActivity().getSupportFragmentManager(), "speech_dialog");
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("activateSpeech");
            Toast.makeText(getActivity(), R.string.download_voice_search_app, Toast.LENGTH_SHORT).show();
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=" + "APP_PACKAGE_NAME"));
            startActivity(marketIntent);
        }
    }

    /**
     * Returns the text view for a non-media column key. It gives null when the key is unknown, the
     * column is IMAGE, DRAW or AUDIO, or the row has no holder.
     */
    TextView findFieldView(String columnKey) {
        for (int i = 0; i < columns.size(); i++) {
            String currColumnKey = columns.get(i).getKey();
            String currColumnType = columns.get(i).getType();
            if (currColumnKey.equals(columnKey) && !currColumnType.equals("IMAGE") && !currColumnType.equals("DRAW") && !currColumnType.equals("AUDIO")) {
                return (TextView) getFieldViewAt(i);
            }
        }
        return null;
    }

    /**
     * Looks up by layout position, so index must equal the column index. Returns null for a row
     * that has no holder.
     */
    View getFieldViewAt(int index) {
        RecyclerView.ViewHolder rowViewHolder = recyclerView.findViewHolderForLayoutPosition(index);
        if (rowViewHolder != null)
            return ((RowAdapter.RowViewHolder) rowViewHolder).getActiveView();
        else
            return null;
    }

    /**
     * Writes the cell value into the active view. For media columns the path is also kept in the
     * view tag, which submitNewRow reads back. A value that is empty or
     * contains "null" shows no image. Exceptions are only logged.
     */
    private void bindCellView(@NonNull View editCellView, RowAdapter.RowViewHolder holder, Column colItem) {
        try {
            String columnKey = colItem.getKey();
            String columnType = colItem.getType();
            String cellText = getCellValueFor(columnKey, columnType);
            if (editCellView instanceof TextView) {
                ((TextView) editCellView).setText(cellText);
                holder.imageView.getLayoutParams().height = 0;
                if (columnType.equals("CHECKBOX") && cellText.equals("")) {
                    ((TextView) editCellView).setText(getString(R.string.checkbox_false));
                } else if (columnType.equals("DATEONLY") && cellText.equals("")) {
                } else if (columnType.equals("TIME") && cellText.equals("")) {
                }
            }
            if (editCellView instanceof EditText) {
                ((EditText) editCellView).setText(cellText);
            } else if (editCellView instanceof ImageView && (columnType.equals("IMAGE") || columnType.equals("DRAW"))) {
                if (!cellText.contains("null") && !cellText.equals("")) {
                    ((ImageView) editCellView).setImageBitmap(BitmapFactory.decodeFile(cellText));
                } else {
                    ((ImageView) editCellView).setImageResource(0);
                }
                editCellView.setTag(cellText);
            } else if (editCellView instanceof ImageView && columnType.equals("AUDIO")) {
                if (!cellText.contains("null") && !cellText.equals("")) {
                    ((ImageView) editCellView).setImageResource(R.drawable.ic_play_arrow_black_24dp);
                } else {
                    ((ImageView) editCellView).setImageResource(0);
                }
                editCellView.setTag(cellText);
            }
            if (editCellView instanceof EditText) {
                ((EditText) editCellView).setSelection(((EditText) editCellView).getText().length());
            }
            Log.d(LOG_TAG, "onBindViewHolder: text input :" + cellText);
        } catch (Exception e) {
            Log.d(LOG_TAG, "onBindViewHolder: text array = " + cellValues.toString());
        }
    }

    /**
     * Media columns read imageValue and all others read cellValue. If several cells share the key,
     * the last one wins; when none matches the result is "".
     */
    String getCellValueFor(String columnKey, String columnType) {
        String cellText = "";
        for (int j = 0; j < cellValues.size(); j++) {
            if (columnKey.equals(cellValues.get(j).getKey())) {
                if (columnType.equals("IMAGE") || columnType.equals("DRAW")|| columnType.equals("AUDIO")) {
                    cellText = cellValues.get(j).getImageValue();
                } else {
                    cellText = cellValues.get(j).getCellValue();
                }
            }
        }
        return cellText;
    }

    private void onPositionHint(int position) {
    }

    /**
     * The text of column i: its view's while the row is on screen, else the one kept in cellValues.
     * Media columns have no text.
     */
    private String fieldTextAt(int i) {
        View view = getFieldViewAt(i);
        String type = columns.get(i).getType();
        if (view != null || type.equals("IMAGE") || type.equals("DRAW") || type.equals("AUDIO"))
            return view instanceof TextView ? ((TextView) view).getText().toString() : "";
        String text = getCellValueFor(columns.get(i).getKey(), type);
        return text == null ? "" : text;
    }

    /** The file path of media column i: its view's tag while on screen, else the one in cellValues. */
    private String mediaPathAt(int i) {
        View view = getFieldViewAt(i);
        if (view != null) return (String) view.getTag();
        return getCellValueFor(columns.get(i).getKey(), columns.get(i).getType());
    }

    /**
     * Reads every column's value, converts it to stored form and saves one row. It returns
     * isShortcut when there are no columns and true otherwise, including after a failure, which is
     * shown as a toast.
     */
    public boolean submitNewRow(View button, boolean isShortcut) {
        try {
            if (columns.size() == 0) {
                Toast.makeText(getActivity(), R.string.add_columns, Toast.LENGTH_LONG).show();
                return isShortcut;
            }
            int blankFieldsCount = 0;
            // Every column counts: a row on screen is read from its view, one scrolled off from
            // cellValues.
            int count = columns.size();
            for (int i = 0; i < count; i++) {
                String type = columns.get(i).getType();
                boolean isMedia = type.equals("IMAGE") || type.equals("DRAW") || type.equals("AUDIO");
                String text = isMedia ? mediaPathAt(i) : fieldTextAt(i);
                // An unchecked checkbox counts as blank, and so does a media row without a file. A
                // row where every counted field is blank is still saved, with its own toast and
                // event.
                if (text == null || text.trim().equals("") || text.equals(getString(R.string.checkbox_false)))
                    blankFieldsCount++;
            }
            boolean isEmptyRow = blankFieldsCount == count;
            RowModel rowModel = new RowModel();
            HashMap<String, Object> fbValuesMap = new HashMap<>();
            // i serves as both the layout position and the column index.
            for (int i = 0; i < count; i++) {
                String cellText = fieldTextAt(i);
                String imgPath = mediaPathAt(i);
                Column col = columns.get(i);
                String firebaseValue = cellText;
                // DATEONLY and TIME text is stored as epoch milliseconds when it parses with
                // the AppUtils formats; otherwise the text is stored as it is.
                if (col.getType().equals("DATEONLY")) {
                    try {
                        Date date = AppUtils.dateFormat.parse(firebaseValue);
                        firebaseValue = String.valueOf(date.getTime());
                    } catch (Exception ignored) { }
                }
                // The locale decimal separator becomes '.'; for example, "3,5" typed under a
                // comma locale is stored as "3.5".
                if (col.getType().equals("INTEGER")) {
                    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                    if (nf instanceof DecimalFormat) {
                        char decimalSeparator = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();
                        firebaseValue = firebaseValue.replace(decimalSeparator, '.');
                    }
                }
                // Checked becomes "true". Unchecked becomes null, so no "values" entry is
                // written.
                if (col.getType().equals("CHECKBOX")) {
                    if (cellText.equals(getString(R.string.checkbox_true))) {
                         firebaseValue = "true";
                    } else {
                         firebaseValue = null;
                    }
                }
                if (col.getType().equals("TIME")) {
                    try {
                        Date date = AppUtils.timeFormat.parse(firebaseValue);
                        firebaseValue = String.valueOf(date.getTime());
                    } catch (Exception ignored) { }
                }
                Map<String, Object> valuesMap = new HashMap<>();
                // Empty strings are left out as well.
                if (firebaseValue != null && !firebaseValue.isEmpty()) valuesMap.put("values", firebaseValue);
                if (col.getType().equals("IMAGE") || col.getType().equals("DRAW")||col.getType().equals("AUDIO")) {
                    // push() creates the key locally, and the file name is that key plus the
                    // file's extension. "is_uploaded" starts at "0", and "type" is set only
                    // for audio. A media row without a path keeps only its "values" entry, if
                    // any.
                    DatabaseReference imageRef = FirebaseDatabase.getInstance().getReference().child("image").push();
                    if (imgPath != null && !imgPath.isEmpty()) {
                        String imageName = imageRef.getKey() + "." + AppUtils.getFileExtension(new File(imgPath).getName());
                        valuesMap.put("localPath", imgPath);
                        valuesMap.put("image", imageName);
                        valuesMap.put("users", App.userRef.getKey());
                        valuesMap.put("is_uploaded", "0");
                        if (col.getType().equals("AUDIO")) {
                            valuesMap.put("type", "AUDIO");
                        }
                    }
                }
                fbValuesMap.put(col.getKey(), valuesMap);
                rowModel.setValues(fbValuesMap);
            }
            // A reminders key is pushed under the user for every row, whether or not a reminder
            // time is set.
            String notificationKey = App.userRef.child("reminders").push().getKey();
            rowModel.setReminders(reminderTime, notificationKey, repeatType, repeatNumber);
            AppUtils.saveRow(rowModel, tableKey, notificationKey, columns);
            if (isEmptyRow) {
                UiUtils.showToast(getActivity(), getString(R.string.note_is_blank));
                AppUtils.logEvent(getActivity(), "ROW ADDED", "blank");
            } else {
                UiUtils.showToast(getActivity(), getString(R.string.new_note_added));
            }
            // The form is reset only after the save call has been made.
            resetForm();
            if (button.getId() == R.id.create_editor_btn_id) {
                if (isShortcut) {
                    AppUtils.logEvent(getActivity(), "ROW ADDED", "shortcut close");
                } else {
                    AppUtils.logEvent(getActivity(), "ROW ADDED", "save and view");
                }
            } else {
                if (isShortcut) {
                    AppUtils.logEvent(getActivity(), "ROW ADDED", "shortcut next");
                } else {
                    AppUtils.logEvent(getActivity(), "ROW ADDED", "save");
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error_1006, Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("On click Add Row");
        }
        // cellValues is blanked even when the save failed.
        cellValues.clear();
        collectCellValues();
        return true;
    }

}
