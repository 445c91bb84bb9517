package quadelia.playwithdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    /**
     * Uses the application context so the single shared instance never holds an Activity.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if(instance == null) instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    public DatabaseHelper(Context context) {
        super(context, "DATABASE", null, 1);
        Log.i("logs sqlitehelper", "DatabaseHelper1 instantiated, version 1");
    }
    /**
     * Opens a database by the given name instead of the fixed "DATABASE".
     */
    public DatabaseHelper(Context context, String filepath){
        super(context, filepath, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("logs sqlitehelper", "onCreate TABLE created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("logs sqlitehelper", "onUpgrade , old version="+oldVersion+"  new version"+newVersion+"db ="+db.toString());
        Log.i("logs sqlitehelper", "onUpgrade TABLE upgraded");
    }

}
