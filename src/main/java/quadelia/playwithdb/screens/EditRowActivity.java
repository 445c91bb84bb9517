package quadelia.playwithdb.screens;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import quadelia.playwithdb.AppHelper;
import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.AudioPlayerDialog;
import quadelia.playwithdb.QuickSheetDialog;
import quadelia.playwithdb.R;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;

/**
 * The add-row screen of a table (extra "tableKey"; "isShortcut" when a home-screen shortcut
 * opened it): the form of EditRowFragment and its two save buttons. It takes the photo, the
 * drawing and the recording the form asks for and hands the file back to it.
 */
public class EditRowActivity extends PinCompatActivity implements EditRowFragment.RowEditCallbacks,
        QuickSheetDialog.QuickSheetListener {
    /**
     * The four codes must differ from one another, because both result callbacks dispatch on them.
     */
    private static final int RC_CAMERA = 31;
    private static final int RC_DRAW = 32;
    private static final int RC_RECORD_PERMISSION = 33;
    private static final int RC_CAMERA_PERMISSION = 34;
    private EditRowFragment fragment;
    private boolean isShortcut;
    private File photoFile;
    private MediaRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_row);
        isShortcut = getIntent().getBooleanExtra("isShortcut", false);
        // The photo's path is kept across recreation, since the activity may be destroyed while
        // the camera app is in front. Without it, the capture could not be attached.
        if (savedInstanceState != null && savedInstanceState.getString("photo") != null) {
            photoFile = new File(savedInstanceState.getString("photo"));
        }
        // Looked up by tag first, so a recreated activity reuses the restored form instead of
        // adding a second one.
        fragment = (EditRowFragment) getSupportFragmentManager().findFragmentByTag("edit_row");
        if (fragment == null) {
            fragment = EditRowFragment.newInstance(getIntent().getStringExtra("tableKey"));
            // commitNow attaches the fragment before the button listeners below can call into it.
            getSupportFragmentManager().beginTransaction().add(R.id.edit_row_container_id, fragment, "edit_row").commitNow();
        }
        // "Save and view" closes the screen once the row is saved; "save" stays for the next row.
        findViewById(R.id.create_editor_btn_id).setOnClickListener(v -> {
            if (fragment.submitNewRow(v, isShortcut)) finish();
        });
        findViewById(R.id.save_editor_btn_id).setOnClickListener(v -> fragment.submitNewRow(v, isShortcut));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) outState.putString("photo", photoFile.getPath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a recorder left running when the screen goes away during a recording.
        if (recorder != null) recorder.release();
    }

    private boolean hasPermission(String permission, int requestCode) {
        // After asking, this returns false. A grant comes back through onRequestPermissionsResult,
        // which calls the same request method again.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or a cancelled request with empty results, only shows a toast.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.permission_provide, Toast.LENGTH_SHORT).show();
        } else if (requestCode == RC_CAMERA_PERMISSION) {
            onCameraRequested();
        } else if (requestCode == RC_RECORD_PERMISSION) {
            onRecordRequested();
        }
    }

    @Override
    public void onCameraRequested() {
        if (!hasPermission(Manifest.permission.CAMERA, RC_CAMERA_PERMISSION)) return;
        // A new file for each capture. The FileProvider authority must match the provider declared
        // for the app, and the flag lets the camera app write to it.
        photoFile = AppUtils.createImageFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "quadelia.playwithdb.provider", photoFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Without any app that can take a picture, nothing happens.
        if (intent.resolveActivity(getPackageManager()) != null) startActivityForResult(intent, RC_CAMERA);
    }

    @Override
    public void onRecordRequested() {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO, RC_RECORD_PERMISSION)) return;
        // A fixed name in the cache directory, so each recording overwrites the previous file at
        // the same path.
        File file = new File(getCacheDir(), "recording.m4a");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(file.getPath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | IllegalStateException e) {
            recorder.release();
            recorder = null;
            Toast.makeText(this, R.string.try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        // Not cancelable, so Stop is the only way out of the dialog and always reaches
        // stopRecording.
        new MaterialDialog.Builder(this).content(R.string.recording).positiveText(R.string.stop).cancelable(false)
                .onPositive((dialog, which) -> stopRecording(file)).show();
    }

    private void stopRecording(File file) {
        recorder.stop();
        recorder.release();
        // Nulled so onDestroy skips a recorder that was already released.
        recorder = null;
        fragment.attachAudio(file.getPath());
    }

    @Override
    public void onDrawRequested(String path) {
        startActivityForResult(new Intent(this, DrawActivity.class).putExtra("path", path), RC_DRAW);
    }

    @Override
    public void onPlayAudio(String path) {
        AudioPlayerDialog.newInstance(path).show(getSupportFragmentManager(), "audio_player");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture or drawing is ignored.
        if (resultCode != RESULT_OK) return;
        // The camera result carries no path; the file is the one from photoFile. The drawing
        // screen returns its path as "path".
        if (requestCode == RC_CAMERA && photoFile != null) {
            fragment.attachImage(photoFile.getPath());
        } else if (requestCode == RC_DRAW && data != null) {
            fragment.attachImage(data.getStringExtra("path"));
        }
    }

    /** A type a free user may not give a column: the premium offer; nothing is written. */
    @Override
    public void onSubscriptionRequired(int resId, Map<String, Object> map) {
        AppHelper.showPremiumDialog(this, getString(resId));
    }

    /** The quick sheet has typed the column; the form's table listener shows it anew. */
    @Override
    public void onColumnCreated(Column item, RowModel rowModel, boolean canCellEdit, int adapterPosition, String cellValue,
                                Map<String, Object> values, String columnId, boolean multiLine) {
    }
}
