package quadelia.playwithdb;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Listens through Android's SpeechRecognizer while shown and hands the results bundle (texts
 * under "results_recognition") to the listener, then closes.
 */
public class SpeechDialog extends DialogFragment implements RecognitionListener {
    private SpeechRecognizer recognizer;

    /**
     * The listener travels in the fragment arguments, so it has to be Parcelable. It is read back
     * from them on each result.
     */
    public interface SpeechListener extends Parcelable {
        void onSpeechResult(Bundle voiceData);
    }

    public static SpeechDialog newInstance(SpeechListener listener) {
        Bundle args = new Bundle();
        args.putParcelable("listener", listener);
        SpeechDialog dialog = new SpeechDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each dialog creation makes a recognizer and starts listening, so recognition runs only
        // while this dialog exists.
        recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        recognizer.setRecognitionListener(this);
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.speak_now)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recognizer is null if no dialog was ever created.
        if (recognizer != null) recognizer.destroy();
    }

    @Override
    public void onResults(Bundle results) {
        ((SpeechListener) getArguments().getParcelable("listener")).onSpeechResult(results);
        // Results can arrive after the host has saved its state, and this dismiss does not throw
        // then.
        dismissAllowingStateLoss();
    }

    @Override
    public void onError(int error) {
        // The activity may be gone when the error arrives. The toast is then skipped, but the
        // dialog still closes.
        if (getActivity() != null) Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
        dismissAllowingStateLoss();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
