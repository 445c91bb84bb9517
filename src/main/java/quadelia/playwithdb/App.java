package quadelia.playwithdb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDexApplication;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import quadelia.playwithdb.billing.Billing;
import quadelia.playwithdb.models.ColumnTemplate;
import quadelia.playwithdb.screens.VerifyOtpActivity;
import quadelia.playwithdb.service.MyDownloadService;
import quadelia.playwithdb.service.MyUploadService;
import quadelia.playwithdb.utilities.LocaleHelper;

public class App extends MultiDexApplication {

    private  SharedPreferences settings;
    public static boolean isFirstRun;
    public static boolean isDebugMode;
    public static long lastUpdateCheck = -1;
    public static long lastSyncTime = -1;
    public static long lastBackupTime;
    public static long lastExportTime;
    public static long lastReminderTime;
    public static long lastImageTime;
    public static long lastAudioTime;
    public static DatabaseReference userRef;
    public static DatabaseReference tablesRef;
    public static boolean isSyncing;
    public static boolean isOnline;
    public static long pendingCount;
    public static boolean isPro;
    public static boolean isDownloading;
    public static boolean isBackupRunning;
    public static String supportUrl;
    public static String proStartText;

    /**
     * The list is static and onCreate appends to it, so it holds one set of templates per process
     * start. The last argument is the width factor: 1 for most columns, 0.6 for checkbox, 1.4 for
     * barcode, image and draw, 1.6 for phone and location.
     */
    public static List<ColumnTemplate> columnTemplates= new ArrayList<>();
    @Override
    public void onCreate() {
        super.onCreate();

        // Persistence is only enabled when a FirebaseApp is already set up. It is done first
        // because the database setting has to come before any reference is used.
        List<FirebaseApp> apps = FirebaseApp.getApps(App.this);
        if (!apps.isEmpty()) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The listeners and user references are only wired for a signed-in user. With no user,
        // userRef stays null, and the listeners' path building depends on it.
        if (firebaseUser != null) {
            String userId = firebaseUser.getUid();
            userRef = FirebaseDatabase.getInstance().getReference("users").child(userId);
            tablesRef = FirebaseDatabase.getInstance().getReference("tables");
            AppUtils.setupPersistence();
            userRef.child("image").addChildEventListener(imageListener);
            userRef.child("reminders").addChildEventListener(reminderListener);
        }

        AppUtils.setupAuth(App.this, FirebaseAuth.getInstance());

        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.text_column),
                R.drawable.ic_add_text_column,
                "STRING",
                getString(R.string.notes_col), "1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.number_column),
                R.drawable.ic_add_number_column,
                "INTEGER",
                getString(R.string.number),"1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.amount_column),
                R.drawable.ic_dollar_black,
                "AMOUNT",
                getString(R.string.amount), "1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.formula_column),
                R.drawable.ic_function,
                "FORMULA",
                getString(R.string.formula),"1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.date_column),
                R.drawable.ic_calendar,
                "DATEONLY",
                getString(R.string.date_col),"1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.time_column),
                R.drawable.ic_access_time_black_24dp,
                "TIME",
                getString(R.string.time_col_name),"1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.select_column),
                R.drawable.ic_selectable,
                "SELECT",
                getString(R.string.select_col_name), "1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.checkbox_column),
                R.drawable.ic_check_box_black_24dp,
                "CHECKBOX",
                getString(R.string.check_column), "0.6"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.link_column),
                R.drawable.ic_link,
                "LINK",
                getString(R.string.link_col_name),"1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.barcode_column),
                R.drawable.ic_barcode_scan,
                "BARCODE",
                getString(R.string.barcode_col_name),"1.4"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.image_column),
                R.drawable.ic_add_image_column,
                "IMAGE",
                getString(R.string.image_col_name),"1.4"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.draw_column),
                R.drawable.ic_action_color_new,
                "DRAW",
                getString(R.string.draw),"1.4"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.audio_column),
                R.drawable.ic_audiotrack_black_24dp,
                "AUDIO",
                getString(R.string.audio),"1"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.phone_column),
                R.drawable.ic_contact_phone_black,
                "PHONE",
                getString(R.string.phone_col),"1.6"));

        columnTemplates.add(new ColumnTemplate(
                getString(R.string.location_column),
                R.drawable.ic_map_pin,
                "MAP",
                getString(R.string.location),"1.6"));

        SimpleDateFormat sdf = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(getApplicationContext());
        AppUtils.dateFormatPattern = sdf.toLocalizedPattern();/* System wide date format of the locale.*/
        AppUtils.dateTimeFormat = new SimpleDateFormat("EEE, d MMM, hh:mm a", Locale.getDefault());

        String userSetTimeFormat = settings.getString("userTimeFormat", "HH:mm");
        AppUtils.timeFormat = new SimpleDateFormat(userSetTimeFormat, Locale.getDefault());
        // Times and dates are formatted in the fixed "UK" zone instead of the device zone, so
        // stored values read the same on every device.
        AppUtils.timeFormat.setTimeZone(TimeZone.getTimeZone("UK"));
        String userDateFormat = settings.getString("userDateFormat", null);
        // On the first run the locale's pattern is saved both as the current format and as the
        // default, so a later reset can return to it.
        if(userDateFormat == null) {
            userDateFormat = sdf.toLocalizedPattern();
            settings.edit().putString("userDateFormat", userDateFormat).apply();
            settings.edit().putString("userDateFormatDefault", userDateFormat).apply();
        }
        AppUtils.dateFormat = new SimpleDateFormat(userDateFormat, Locale.getDefault());
        AppUtils.dateFormat.setTimeZone(TimeZone.getTimeZone("UK"));
        try {
            long installed = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .firstInstallTime;
            Date installedTime = new Date(installed);
            Date today = Calendar.getInstance().getTime();
            // The install time is compared with the current time, so the setup runs on every
            // launch after install.
            if (installedTime.before(today))
                runFirstLaunchSetup();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("First installed package date failed");
            // When the install time cannot be read, the setup still runs, so the date functions
            // are never left uninitialised.
            runFirstLaunchSetup();/*If getting date fail run setup in any case.*/
        }
        try {/* set overflow menu*/
            ViewConfiguration config = ViewConfiguration.get(this);
            // The private sHasPermanentMenuKey flag is cleared by reflection so the action bar
            // shows the overflow menu even on devices with a hardware menu key. Any failure leaves
            // the default behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // These properties point POI's StAX lookup at the Aalto factories, since Android ships no
        // javax.xml.stream implementation. They must be set before any spreadsheet is read or
        // written.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        // Set debug region to EEA
        quadelia.playwithdb.consent.RegionConfig.getInstance(getApplicationContext()).setRegion(quadelia.playwithdb.consent.RegionCode.DEBUG_GEOGRAPHY_EEA);

        LockManager pinLock = LockManager.getInstance();
        // Set Pin Activity.
        pinLock.enableAppLock(App.this, CustomPinActivity.class);
        pinLock.getAppLock().addIgnoredActivity(VerifyOtpActivity.class);
        // 30000L is in milliseconds, that is 30 seconds.
        pinLock.getAppLock().setTimeout(30000L);
        pinLock.getAppLock().setOnlyBackgroundTimeout(true);

        // Purchase flags the pricing pages and pro gates read, from the billing stand-in's owned
        // plans alone. Premium: isFirstRun (owned), lastReminderTime (1 active), lastUpdateCheck
        // (plan). Pro: isDebugMode, lastImageTime, lastSyncTime. Plan: 0 monthly, 2 yearly, 1 lifetime.
        List<String> ownedPlans = Billing.ownedPlans();
        lastUpdateCheck = ownedPlan(ownedPlans, Billing.PREMIUM_MONTHLY, Billing.PREMIUM_YEARLY, Billing.PREMIUM_LIFETIME);
        isFirstRun = lastUpdateCheck != -1;
        lastReminderTime = isFirstRun ? 1 : 0;
        lastSyncTime = ownedPlan(ownedPlans, Billing.PRO_MONTHLY, Billing.PRO_YEARLY, Billing.PRO_LIFETIME);
        isDebugMode = lastSyncTime != -1;
        lastImageTime = isDebugMode ? 1 : 0;

        FirebaseDatabase.getInstance().getReference().child("pro_start").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                proStartText = dataSnapshot.getValue(String.class);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        String languageCode =  LocaleHelper.getLanguage(getApplicationContext());
        String[] languageArray = getResources().getStringArray(R.array.languages_code_array);
        List<String> languageList = new ArrayList<>(Arrays.asList(languageArray));
        // English, and any code missing from languages_code_array, fall back to the base support
        // address with no language prefix.
        if (languageList.contains(languageCode) && !languageCode.equals("en")) {
            supportUrl = "https://" + languageCode + ".support.demo-app.example/";
        } else {
            supportUrl = "https://support.demo-app.example/";
        }
        Log.d("AppLogs", "onCreateURL : "+ supportUrl);
    }
    @Override
    protected void attachBaseContext(Context base) {
        // The default locale's language is applied before the base context is attached, so every
        // resource lookup in onCreate already uses it.
        super.attachBaseContext(LocaleHelper.setLocale(base, Locale.getDefault().getLanguage(), Locale.getDefault().getDisplayLanguage()));
    }
    /** The best owned plan of one page: 1 lifetime, 2 yearly, 0 monthly, -1 none. */
    private static long ownedPlan(List<String> ownedPlans, String monthly, String yearly, String lifetime) {
        return ownedPlans.contains(lifetime) ? 1 : ownedPlans.contains(yearly) ? 2 : ownedPlans.contains(monthly) ? 0 : -1;
    }
    void runFirstLaunchSetup(){
        // The date functions are set up while this flag is still true; it is cleared after the
        // setup, so later launches skip it.
        boolean isFirstRunDateFn = settings.getBoolean("isFirstRunDateFn", true);

        if(isFirstRunDateFn) {
            // "MM-dd-yyyy" is only a fallback; onCreate has normally stored userDateFormat already
            // by the time this runs.
            String userDateFormatPref = settings.getString("userDateFormat", "MM-dd-yyyy");
            DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
                AppUtils.initDateFunctions("new launch", writableDatabase, userDateFormatPref, AppUtils.dateFormatPattern);
                settings.edit().putBoolean("isFirstRunDateFn", false).apply();
            }

    }
    private void downloadImageUrlIfMissing(String serverPath, String imageKey) {
        SharedPreferences downloadUrls = getApplicationContext().getSharedPreferences("shared_url", Context.MODE_PRIVATE);
        String downloadUrl = downloadUrls.getString(imageKey, null);
        // The storage lookup is only made when no URL is cached for this key and the server path
        // is non-empty. Cached keys are just logged.
        if(downloadUrl == null){
            if(serverPath != null && !serverPath.isEmpty())
            FirebaseStorage.getInstance().getReference().child("image").child(serverPath).getDownloadUrl()
                  .addOnSuccessListener(uri -> {  storeDownloadUrl(downloadUrls,imageKey,uri);
                    });
        }else{Log.d("AppLogs", "appDownloadUrl added Exists: " +imageKey);}
    }

    private static void storeDownloadUrl(SharedPreferences downloadUrls,  String imageKey, Uri uri) {
        // Failures to store the URL are sent to Crashlytics instead of being thrown from the
        // success callback.
        try{String downloadUrl = uri.toString();/* Storing the download URL for file*/
            downloadUrls.edit().putString(imageKey, downloadUrl).apply();
            Log.d("AppLogs", "appDownloadUrl added NotExists: " +imageKey);}
        catch (Exception e){FirebaseCrashlytics.getInstance().recordException(e);}
    }

    /*Caches the download url of a changed image when none is stored yet.*/
    private void refreshImageUrl(String serverPath, String imageKey) {
        SharedPreferences downloadUrls = getApplicationContext().getSharedPreferences("shared_url", Context.MODE_PRIVATE);
        String downloadUrl = downloadUrls.getString(imageKey, null);
        if(downloadUrl == null){
            // Unlike the added handler, an empty non-null server path still triggers a lookup.
            if(serverPath != null)
            FirebaseStorage.getInstance().getReference().child("image").child(serverPath).getDownloadUrl()
                    .addOnSuccessListener(uri -> {  storeChangedDownloadUrl(downloadUrls,imageKey,uri);
                    });
        }else{Log.d("AppLogs", "appDownloadUrl changed Exists: " +imageKey);}
    }

    private static void storeChangedDownloadUrl(SharedPreferences downloadUrls, String imageKey, Uri uri) {
        try{
            String downloadUrl = uri.toString();/* Storing the download URL for file*/
        downloadUrls.edit().putString(imageKey, downloadUrl).apply();
        Log.d("AppLogs", "appDownloadUrl changed NotExists: url"+imageKey+":"+downloadUrl);}
        catch (Exception e){}
    }

    /*Whether the file at path, built as folder + fileName, lies inside that folder.*/
    private static boolean isInFolder(String path, String fileName) {
        // The folder is recovered by cutting fileName off the end of path, so path must end with
        // fileName exactly, as the image listener builds it. Canonical paths resolve "..", so a
        // fileName such as "../x.jpg" gives a canonical path outside the folder and the check
        // returns false.
        String folderPath = path.substring(0, path.length() - fileName.length());
        try {
            // The separator is appended so that a sibling folder sharing the same prefix, such as
            // "image2" next to "image", does not pass the startsWith test.
            String folder = new File(folderPath).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(folder);
        } catch (IOException e) {
            // When the canonical path cannot be resolved, the file is treated as outside the
            // folder, so callers skip the upload, download or delete.
            return false;
        }
    }

    private void removeDownloadUrl(String imageKey) {
        SharedPreferences downloadUrls = getApplicationContext().getSharedPreferences("shared_url", Context.MODE_PRIVATE);
        // The cached URL is removed even when the local file is kept, for example when the path
        // check fails.
        downloadUrls.edit().remove(imageKey).apply();
        Log.d("AppLogs", "appDownloadUrl removed: " +imageKey);
    }

    public ChildEventListener imageListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
            Log.d("AppLogs", "onImageAdded: " + snapshot.getKey());
            String path="";String tables;String rows;String columns;
            String localPath;String users;String isUploaded;String type;
            Map map = (Map) snapshot.getValue();
            if (map != null) {
                tables = (String) map.get("tables");
                rows = (String) map.get("rows");
                columns = (String) map.get("columns");
                localPath = (String) map.get("localPath");
                users = (String) map.get("users");
                isUploaded = (String) map.get("is_uploaded");
                path = (String) map.get("path");
                type = (String) map.get("type");
                downloadImageUrlIfMissing(path, snapshot.getKey());/*Download url for image*/
                String fileName = (String) map.get("image");
                String downloadPath;
                if(fileName == null){fileName = snapshot.getKey()+".jpg";}/* Without a stored name the key is used*/
                // A null type is treated like IMAGE; any other non-null type goes to the audio
                // folder.
                if(type==null){downloadPath = AppUtils.baseDir +"/"+  App.userRef.getKey()+"/image/"+ fileName;
                }else{
                    if(type.equals("IMAGE")){
                        downloadPath = AppUtils.baseDir +"/"+  App.userRef.getKey()+"/image/"+ fileName;
                    }else {downloadPath = AppUtils.baseDir + "/" + App.userRef.getKey() + "/audio/" + fileName;}
                    }
                // Anything that resolves outside the image or audio folder is dropped here, before
                // any service is started for that path.
                if (!isInFolder(downloadPath, fileName)) {
                    return;
                }
                Log.d("AppLogs", "onChildAdded:local file exists at  " + downloadPath + "\ncreated by user  " +users+"\nis Uploaded = "+isUploaded+
                        "\nServer path "+path+"\nlocal path "+downloadPath
                );
                File localFile = new File(downloadPath);
               /*Upload file if not available in server.
                Else check if local file available, if not download from firebase storage.
                 */
                if (localFile.exists()) {
                    // An upload starts only when the local file exists, the entry was created by
                    // this user and is_uploaded is the string "0". Other users' pending files are
                    // left for their own devices.
                    if (users != null && users.equals(userRef.getKey())&&(isUploaded != null && isUploaded.equals("0"))) {
                        try {
                            // pending upload
                            Intent uploadIntent = new Intent(App.this, MyUploadService.class)
                                    .putExtra("extra_file_uri", downloadPath)
                                    .putExtra("rows", rows)
                                    .putExtra("tables", tables)
                                    .putExtra("columns", columns)
                                    .putExtra("temp", localPath)
                                    .putExtra("type", type)
                                    .setAction("action_upload");
                            // From Android O on, a background start needs startForegroundService.
                            // The catch still covers platforms that refuse the start while the app
                            // is in the background.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Log.d("AppLogs", "onChildAdded: upload service started");
                                startForegroundService(uploadIntent);
                            }else{startService(uploadIntent);}
                        } catch (Exception e) {/* The service is not accessible when app is in background*/
                            Log.e("AppLogs", "onChildChanged: startService app in background error", e);
                        }
                    }
                }else {
                    // A download needs a server path and is_uploaded equal to "1". A file that is
                    // neither local nor uploaded is left alone.
                    if (path != null && (isUploaded != null && isUploaded.equals("1"))) {/*Uploaded but missing locally, start downloading*/
                        try{/* Start download service*/
                        Intent downloadIntent = new Intent(App.this, MyDownloadService.class)
                                .putExtra("extra_download_path", path)
                                .putExtra("rows", rows)
                                .putExtra("tables", tables)
                                .putExtra("columns", columns)
                                .putExtra("localPath", downloadPath)
                                .putExtra("image", fileName)
                                .putExtra("type", type)
                                .setAction("action_download");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(downloadIntent);
                            }else{startService(downloadIntent);}
                        }catch (Exception ignored){}
                    }
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
            String path;
            Log.d("AppLogs", "onImageChanged: " + snapshot.getKey());
            path=  snapshot.child("path").getValue(String.class);
            String isUploaded = snapshot.child("is_uploaded").getValue(String.class);
            String fileName = snapshot.child("image").getValue(String.class);
            String type = snapshot.child("type").getValue(String.class);
            refreshImageUrl(path, snapshot.getKey());/*Refresh Download url for image*/
            if(fileName == null){fileName = snapshot.getKey()+".jpg";}/* Without a stored name the key is used*/
            String downloadPath;
            if(type==null){downloadPath = AppUtils.baseDir +"/"+  App.userRef.getKey()+"/image/"+ fileName;
            }else{
                if(type.equals("IMAGE")){
                    downloadPath = AppUtils.baseDir +"/"+  App.userRef.getKey()+"/image/"+ fileName;
                }else {downloadPath = AppUtils.baseDir + "/" + App.userRef.getKey() + "/audio/" + fileName;}
            }

            // Same containment check as in the added handler; a changed entry whose name escapes
            // the folder gets no download.
            if (!isInFolder(downloadPath, fileName)) {
                return;
            }
            Log.d("AppLogs", "checking file at path: " +downloadPath);
            File localFile = new File(downloadPath);
            if (isUploaded != null && isUploaded.equals("1") && !localFile.exists()) {/*Uploaded, but the local file is missing.*/
                Log.d("AppLogs", "File does not exist: ");
                if (path != null) {
                    Map map = (Map) snapshot.getValue();
                    if (map != null) {
                        String tables = (String) map.get("tables");
                        String rows = (String) map.get("rows");
                        String columns = (String) map.get("columns");
                        // The raw image value is sent, which can be null even though downloadPath
                        // fell back to the key with ".jpg".
                        String imageName = (String) map.get("image");
                        try {
                            // From Android O on, a background start needs startForegroundService.
                            Intent downloadIntent = new Intent(App.this, MyDownloadService.class)
                                    .putExtra("extra_download_path", path)
                                    .putExtra("rows", rows)
                                    .putExtra("tables", tables)
                                    .putExtra("columns", columns)
                                    .putExtra("localPath", downloadPath)
                                    .putExtra("image", imageName)
                                    .putExtra("type", type)
                                    .setAction("action_download");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(downloadIntent);
                            }else{startService(downloadIntent);}
                        } catch (Exception e) {/* The service is not accessible when app is in background*/
                            Log.e("AppLogs", "onChildChanged: startService app in background error", e);
                        }
                    }
                }
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) { }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            //noinspection ConstantConditions
            Log.d("AppLogs", "onImageRemoved: " + snapshot.getKey());
            String type = snapshot.child("type").getValue(String.class);
            String fileName = snapshot.child("image").getValue(String.class);
            removeDownloadUrl(snapshot.getKey());/*Remove cached download url for image*/
            String downloadPath;
            if(fileName == null){fileName = snapshot.getKey()+".jpg";}
            if(type==null){downloadPath = AppUtils.baseDir +"/"+ userRef.getKey()+"/image/"+ fileName;
            }else{
                if(type.equals("IMAGE")){
                    downloadPath = AppUtils.baseDir +"/"+  userRef.getKey()+"/image/"+ fileName;
                }else {downloadPath = AppUtils.baseDir + "/" + userRef.getKey() + "/audio/" + fileName;}
            }
            // Checked before deleting, so a removal event can only delete files inside the user's
            // image or audio folder.
            if (!isInFolder(downloadPath, fileName)) {
                return;
            }
            File file = new File(downloadPath);
            boolean deleted;
            // deleted stays false when the file is already gone, so the "not deleted" log also
            // covers files that were never present.
            if(file.exists()){
            deleted = file.delete();
            Log.d("AppLogs", "File exists: ");
            }else{deleted = false; }
                if (!deleted) {
                Log.d("AppLogs", "File /*" + downloadPath + " not deleted: ");
                } else {
                Log.d("AppLogs", "File /*" + downloadPath + " */ deleted: ");
                    AppUtils.deleteRecursively(file);
                }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) { }
    };
    public ChildEventListener reminderListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
            String tableKey, rowKey;
            // The time field must be present and a Long; a missing value or a value of another
            // type throws here.
            long time = (long) snapshot.child("time").getValue();
            tableKey = snapshot.child("tables").getValue(String.class);
            rowKey = snapshot.child("rows").getValue(String.class);
            Object position = snapshot.child(AppUtils.repeatPositionKey).getValue();
            long repeatPosition, repeatNumber;
            if( position != null){
                // Missing repeat fields default to 0 for both position and number.
                repeatPosition = (long) position;
            }else{repeatPosition=0;}
            Object number = snapshot.child(AppUtils.repeatNumberKey).getValue();
            if(number != null){
                repeatNumber = (long) number;
            }else{repeatNumber=0;}
            Log.d("AppLogs", "\nonReminderAdded:tableKey "+ tableKey);
            Log.d("AppLogs", "onReminderAdded:rowKey "+ rowKey);
            Log.d("AppLogs", "onReminderAdded: reminder key " + snapshot.getKey());
            Log.d("AppLogs", "onReminderAdded: Time " + new Date(time).toString());
            Log.d("AppLogs", "repeat : position:  " + repeatPosition);
            Log.d("AppLogs", "repeat : number:  " + repeatNumber);
            // The same time is passed twice, so the first trigger and the base time for repeats
            // are equal.
            AppUtils.scheduleReminder(App.this.getApplicationContext(), time, time, rowKey, snapshot.getKey(), repeatPosition, repeatNumber, tableKey);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
            String tableKey, rowKey;
            long time = (long) snapshot.child("time").getValue();
            tableKey = snapshot.child("tables").getValue(String.class);
            rowKey = snapshot.child("rows").getValue(String.class);
            Object position = snapshot.child(AppUtils.repeatPositionKey).getValue();
            long repeatPosition, repeatNumber;
            if( position != null){
                repeatPosition = (long) position;
            }else{repeatPosition=0;}
            Object number = snapshot.child(AppUtils.repeatNumberKey).getValue();
            if(number != null){
                repeatNumber = (long) number;
            }else{repeatNumber=0;}
            Log.d("AppLogs", "\nonReminderChanged:tableKey "+ tableKey);
            Log.d("AppLogs", "onReminderChanged:rowKey "+ rowKey);
            Log.d("AppLogs", "onReminderChanged: reminder key " + snapshot.getKey());
            Log.d("AppLogs", "repeat : position:  " + repeatPosition);
            Log.d("AppLogs", "repeat : number:  " + repeatNumber);
            // A changed reminder is scheduled again with the same reminder key, so it must replace
            // the earlier alarm for that key instead of adding another.
            AppUtils.scheduleReminder(App.this.getApplicationContext(), time, time, rowKey, snapshot.getKey(), repeatPosition, repeatNumber, tableKey);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {
            Log.d("AppLogs", "\nonReminderMoved: " + snapshot.getKey());
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            String tableKey, rowKey;
            tableKey = snapshot.child("tables").getValue(String.class);
            rowKey = snapshot.child("rows").getValue(String.class);

            Log.d("AppLogs", "\nonReminderRemoved:tableKey "+ tableKey);
            Log.d("AppLogs", "onReminderRemoved:rowKey "+ rowKey);
            Log.d("AppLogs", "onReminderRemoved: reminder key " + snapshot.getKey());
            // Cancelling uses only the reminder key; the table and row keys are read just for
            // logging.
            AppUtils.cancelReminder(App.this.getApplicationContext(), snapshot.getKey());
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d("AppLogs", "\nonReminderCancelled: " + databaseError);
        }
    };

    }
