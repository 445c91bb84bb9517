// Stand-in for lollipin's AppLockActivity (com.github.omadahealth.lollipin), a plain PIN screen built in code (see README).
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * PIN entry screen: a message (android.R.id.message), a numeric password field
 * (android.R.id.edit) and an OK button (android.R.id.button1). With extra
 * {@link AppLock#EXTRA_TYPE} = {@link AppLock#ENABLE_PINLOCK} it asks for a new PIN twice and
 * stores it; otherwise it asks for the PIN and finishes with RESULT_OK when it matches. The app
 * subclasses it (registered in its manifest with an AppCompat theme) and hands that class to
 * {@link LockManager#enableAppLock}.
 */
public abstract class AppLockActivity extends AppCompatActivity {
    /** Shortest PIN accepted when one is set. */
    private static final int MIN_PIN_LENGTH = 4;

    private int type;
    private String firstEntry;
    private int attempts;
    private TextView message;
    private EditText pinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad * 2, pad, pad);

        message = new TextView(this);
        message.setId(android.R.id.message);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18);
        root.addView(message);

        pinField = new EditText(this);
        pinField.setId(android.R.id.edit);
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setGravity(Gravity.CENTER);
        pinField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pinField.setOnEditorActionListener((v, actionId, event) -> { submit(); return true; });
        root.addView(pinField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> submit());
        root.addView(ok);

        setContentView(root);
        message.setText(type == AppLock.ENABLE_PINLOCK ? "Choose a PIN" : "Enter your PIN");
    }

    private void submit() {
        String pin = pinField.getText().toString();
        pinField.setText("");
        AppLock lock = LockManager.getInstance().getAppLock();
        if (lock == null) { finish(); return; }
        if (type == AppLock.ENABLE_PINLOCK) {
            if (firstEntry == null) {
                // This stub takes any PIN of four or more digits and waits for OK. lollipin's pad
                // asks for exactly getPinLength() digits, which is four by default.
                if (pin.length() < MIN_PIN_LENGTH) {
                    message.setText("The PIN needs at least " + MIN_PIN_LENGTH + " digits");
                } else {
                    firstEntry = pin;
                    message.setText("Confirm the PIN");
                }
            } else if (firstEntry.equals(pin)) {
                lock.setPasscode(pin);
                setResult(RESULT_OK);
                finish();
            } else {
                firstEntry = null;
                message.setText("The PINs differ. Choose a PIN");
            }
        } else if (lock.checkPasscode(pin)) {
            lock.unlock();
            setResult(RESULT_OK);
            finish();
        } else {
            attempts++;
            message.setText("Wrong PIN (" + attempts + ")");
        }
    }

    @Override
    public void onBackPressed() {
        if (type == AppLock.ENABLE_PINLOCK) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // The locked screen below must stay hidden: leave the app instead.
            moveTaskToBack(true);
        }
    }
}
