package quadelia.playwithdb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

/**
 * Plays an audio file inside a dialog. The play state and position are saved and restored so a
 * rotation does not restart playback.
 */
public class AudioPlayerDialog extends DialogFragment {
    private SeekBar seekBar;
    private ImageView playButton;
    /**
     * Starts as true, so playback begins automatically the first time the dialog opens.
     */
    private boolean isPlaying = true;
    private MediaPlayer mediaPlayer = null;

    public static AudioPlayerDialog newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("filepath", path);
        AudioPlayerDialog fragment = new AudioPlayerDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String filePath = getArguments().getString("filepath");
        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws.
        final Uri audioUri = FileProvider.getUriForFile(getContext(), "quadelia.playwithdb.provider", new File(filePath));

        MaterialDialog dialog =
                new MaterialDialog.Builder(getActivity())
                        .customView(R.layout.record_dialog, false)
                        .show();

        View view = dialog.getCustomView();
        playButton = view.findViewById(R.id.recording_button);
        seekBar = view.findViewById(R.id.recording_seekbar);

        // create returns null if the file cannot be played; every later use checks for that.
        mediaPlayer = MediaPlayer.create(getContext(), audioUri);

        if (mediaPlayer != null) {
            seekBar.setMax(mediaPlayer.getDuration());
        } else {
            Toast.makeText(getActivity(), getString(R.string.file_not_downloaded), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }

        if (savedInstanceState != null) {
            int progress = savedInstanceState.getInt("progress");
            isPlaying = savedInstanceState.getBoolean("audioRecordFlag");
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(progress);
            }
            // The saved position is restored on the seek bar even when there is no player.
            seekBar.setProgress(progress);
        }
        updateProgress();

        if (isPlaying) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                    // Only resumes if the position is not at the very end, so dragging to the end
                    // does not restart playback.
                    if (!mediaPlayer.isPlaying()
                            && mediaPlayer.getCurrentPosition() != mediaPlayer.getDuration()) {
                        mediaPlayer.start();
                        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
                        isPlaying = true;
                    }
                }
            }
        });
        playButton.setOnClickListener(v -> togglePlayback(v));

        return dialog;
    }

    private void togglePlayback(View view) {
        if (mediaPlayer != null) {
            if (isPlaying) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                isPlaying = false;
            } else {
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
                isPlaying = true;
            }
        }
    }

    Runnable progressUpdater = this::updateProgress;

    Handler handler = new Handler();

    /**
     * Reschedules itself every second until the dialog is dismissed.
     */
    private void updateProgress() {
        if (mediaPlayer != null) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
        }
        // Reaching the maximum means playback has finished, so the button goes back to play.
        if (seekBar.getProgress() == seekBar.getMax()) {
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            isPlaying = false;
        }
        handler.postDelayed(progressUpdater, 1000L);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isPlaying = false;
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("progress", seekBar.getProgress());
        outState.putBoolean("audioRecordFlag", this.isPlaying);
    }
}
