package quadelia.playwithdb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;

public class DownloadFragment extends Fragment {
    private ProgressDialog progressDialog;
    private DownloadListener listener;
    private DownloadTask downloadTask;
    private static SharedPreferences preferences;

    public void cancelTask(){
        if (downloadTask != null) downloadTask.cancel(true);
    }

    /**
     * The tag lets a recreated Activity find the existing retained fragment instead of adding a
     * second one.
     */
    public static DownloadFragment getInstance(FragmentManager fragmentManager) {
        DownloadFragment downloadFragment = (DownloadFragment) fragmentManager.findFragmentByTag("downloadfragment");
        if (downloadFragment == null) {
            Bundle bundle = new Bundle();
            downloadFragment = new DownloadFragment();
            downloadFragment.setArguments(bundle);
            fragmentManager.beginTransaction().add(downloadFragment, "downloadfragment").commit();
        }
        return downloadFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (DownloadListener) context;
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the task and dialog survive rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        // Cleared so callbacks after detach do not reach the old Activity.
        super.onDetach();
        listener = null;
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        cancelTask();
        super.onDestroy();
    }

    interface DownloadListener {
        void onDownloadStart();

        void onDownloadFinish(Boolean success);

        void onDownloadCancel();
    }

    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private Context context = getActivity();
        private String tableName;

        DownloadFragment fragment = DownloadFragment.this;

        @Override
        protected void onPreExecute() {
            if (fragment.listener != null) fragment.listener.onDownloadStart();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadDatabase(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            finishDownload(success);
        }

        /**
         * Copies the imported file over the app's "INDATABASE" database. Only the first 10
         * characters of the URL suffix are parsed as yyyy-MM-dd; dates before 2017-02-26 get their
         * stored dates converted with the user's format. An error is printed and gives false; else
         * the result is that of the conversion.
         */
        protected Boolean downloadDatabase(String... filepaths) {
            SQLiteDatabase db;
            try {
                File dbFile = fragment.getActivity().getDatabasePath("INDATABASE");
                String updateDate = filepaths[0].replace("http://developer.backend.example/ws/db/", "");
                File importFile = new File(AppUtils.exportDirectory, "INDATABASE.db");
                try (FileChannel src = new FileInputStream(importFile).getChannel();
                     FileChannel dst = new FileOutputStream(dbFile).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date = dateFormat.parse(updateDate.substring(0, Math.min(updateDate.length(), 10)));
                if (dateFormat.parse("2017-02-26").after(date)) {
                    SharedPreferences settings = fragment.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String userDateFormat = settings.getString("userDateFormat", "MM-dd-yyyy");
                    db = new DatabaseHelper(fragment.getActivity(),"INDATABASE").getWritableDatabase();
                    AppUtils.convertDates(updateDate, db, userDateFormat, AppUtils.fallbackFormat);
                    db.close();
                }
                AppUtils.updateWidgets(fragment.getActivity());
                AppUtils.refreshTables(fragment.getActivity());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return fragment.convertDownload(context, tableName);
        }

        @Override
        protected void onCancelled() {
            if (fragment.progressDialog != null) fragment.progressDialog.dismiss();
            if (fragment.listener != null) fragment.listener.onDownloadCancel();
        }

        protected void finishDownload(Boolean success) {
            if (fragment.progressDialog != null) fragment.progressDialog.dismiss();
            if (fragment.listener != null) {
                fragment.cancelTask();
                fragment.listener.onDownloadFinish(success);
            }
        }
    }

    /**
     * Reads column metadata from meta_table, rebuilds the table remotely, then uploads every row.
     * An error is logged and gives false, leaving what was already sent.
     */
    private boolean convertDownload(Context context, String tableName){
        cancelTask();
        Log.d("Logs-downloadfragment", "convertDownload: entered");
        SQLiteDatabase db = new DatabaseHelper(context, "INDATABASE").getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("meta_table", null, "table_name=?", new String[]{tableName}, null, null, null);
            List<Map> columnMetas = new ArrayList<>();
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    Map<String, Object> columnMap = new HashMap<>();
                    String info = cursor.getString(cursor.getColumnIndex("info"));
                    columnMap.put("name", cursor.getString(cursor.getColumnIndex("column")));
                    columnMap.put("size", cursor.getString(cursor.getColumnIndex("description")));
                    List<String> select = AppUtils.parseSelectOptions(info);
                    columnMap.put("select", select);
                    columnMetas.add(columnMap);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cursor = db.query("\""+tableName+"\"", null, null, null, null, null, null);
            String[] cols = cursor.getColumnNames();
            List<Map> columns = new ArrayList<>();
            // Data columns come in pairs starting at index 1: a name, then a name-plus-type entry.
            // Example: cols[1]="Price", cols[2]="Price INTEGER" gives type "INTEGER". The i-th
            // pair uses the i-th meta_table row, so both must be in the same order.
            for(int pos=1, i=0; pos<cols.length; pos+=2, i++){
                String type = cols[pos+1].substring(cols[pos].trim().length(),cols[pos+1].length()).trim();
                String name = cols[pos];
                String size = (String) columnMetas.get(i).get("size");
                List<String> select = (List<String>) columnMetas.get(i).get("select");
                Map<String, Object> columnMap = new HashMap<>();
                columnMap.put("name", name);
                columnMap.put("type", type);
                columnMap.put("size", size);
                columnMap.put("select", select);
                columns.add(columnMap);
            }
            cursor.close();
            Map<String, Object> result = DownloadFragment.createDatabaseAndTable(columns, tableName);
            List<Column> colms = (List<Column>) result.get("columns");
            String tableKey = (String) result.get("key");
            cursor = db.query("\"" + tableName + "\"", null, null, null, null, null, null);
            // Rows are written only when the table has data, starting from cursor position 0.
            if (cursor.getCount() > 0) DownloadFragment.writeRows(colms, tableKey, db, (Activity) context, cursor, 0);
            cursor.close();
        }catch (Exception e){
            Log.d("Logs-downloadfragment", e.toString());
            if (cursor != null) cursor.close();
            db.close();
            return false;
        }
        db.close();
        return true;
    }

    private static void writeRows(List<Column> columns, String key, SQLiteDatabase db, final Activity activity, Cursor cursor, int init){
        String [] columnNames = cursor.getColumnNames();
        if (cursor.moveToPosition(init)) {
            while (!cursor.isAfterLast()) {
                try {
                    // Stores the next row index after each row as a progress marker.
                    preferences.edit().putInt("rowInit", (init + 1)).apply();
                    RowModel row = new RowModel();
                    HashMap<String, Object> vals = new HashMap<>();
                    for (int pos = 1, i = 0; pos < columnNames.length; pos += 2, i++) {
                        try {
                            String type = columnNames[pos + 1].substring(columnNames[pos].trim().length(), columnNames[pos + 1].length()).trim();
                            String value = cursor.getString(pos);
                            // DATEONLY and TIME values become epoch milliseconds; if parsing
                            // fails, the raw string is kept.
                            if (type.equals("DATEONLY")) {
                                try {
                                    Date date = AppUtils.dateFormat.parse(value);
                                    value = String.valueOf(date.getTime());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (type.equals("TIME")) {
                                try {
                                    Date date = AppUtils.timeFormat.parse(value);
                                    value = String.valueOf(date.getTime());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A failure in one column skips only that value, and a failure in a
                            // whole row skips only that row.
                            vals.put(columns.get(i).getKey(), value);
                        } catch (Exception e) {
                            Log.d("Logs-downloadfragment", "addrow: col skipped : "+pos);
                            Log.d("Logs-downloadfragment", e.toString());
                        }
                    }
                    row.setValues(vals);
                    FirebaseDatabase.getInstance().getReference().child("rows").child(key).push().setValue(row);
                    init++;
                } catch (Exception e) {
                    Log.d("Logs-downloadfragment", "convert: row skipped : "+cursor.getPosition());
                    Log.d("Logs-downloadfragment", e.toString());
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Builds the table, its columns and the user's access entry, then sends both paths together in
     * one update. Returns the Column list and the new table key.
     */
    public static Map<String, Object> createDatabaseAndTable(List<Map> columns, String tableName){
        DatabaseReference ref = App.tablesRef.push();
        String key;
        DatabaseReference columnRef;
        key = ref.getKey();
        Map<String, Object> table = new HashMap<>();
        Map<String, Object> users = new HashMap<>();
        // The creating user is recorded with access level 2, the same value stored under the
        // user's own table entry.
        users.put(App.userRef.getKey(), 2L);
        table.put("users", users);
        FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> temp = new HashMap<>();
        Map<String, Object> cols = new HashMap<>();
        Column col;
        List<Column> columnList = new ArrayList<>();
        for(int i=0; i<columns.size(); i++){
            Map<String, Object> column = new HashMap<>();
            columnRef = ref.child("columns").push();
            Object colType = columns.get(i).get("type");
            // DATE columns are stored remotely as STRING, but the returned Column keeps the
            // original type.
            if(columns.get(i).get("type").equals("DATE")) colType = "STRING";
            column.put("name",columns.get(i).get("name"));
            column.put("type",colType);
            column.put("size", columns.get(i).get("size"));
            try {
                if (columns.get(i).get("type").equals("SELECT")) {
                    List<String> items = (List<String>) columns.get(i).get("select");
                    Map<String, Object> selectList = new HashMap<>();
                    // Each select option gets its own generated child key under select/values.
                    for (int j = 0; j<items.size(); j++){
                        selectList.put(columnRef.child("select").child("values").push().getKey(), items.get(j));
                    }
                    Map<String, Object> selectMap = new HashMap<>();
                    selectMap.put("values", selectList);
                    column.put("select", selectMap);
                }
            } catch (Exception e){
                Log.d("Logs-downloadfragment", "createDatabaseAndTable: No select list");
            }
            //map for firebase column content
            cols.put(columnRef.getKey(), column);

            //column list returned to the caller
            col = new Column(
                    (String) columns.get(i).get("name"),
                    (String) columns.get(i).get("type"),
                    columnRef.getKey(), (String) columns.get(i).get("size"), null
            );
            columnList.add(col);
        }
        table.put("columns", cols);
        table.put("name", tableName);
        Map<String, Object> ref1 = new HashMap<>();
        ref1.put("access", 2L);
        ref1.put("name", tableName);
        temp.put("users/"+App.userRef.getKey()+"/tables/"+ key, ref1);
        temp.put("tables/"+ key, table);
        FirebaseDatabase.getInstance().getReference().updateChildren(temp);
        Map<String, Object> output = new HashMap<>();
        output.put("columns", columnList);
        output.put("key", key);
        return output;
    }

}
