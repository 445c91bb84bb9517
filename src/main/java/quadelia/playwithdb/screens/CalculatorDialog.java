package quadelia.playwithdb.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import quadelia.playwithdb.R;
import quadelia.playwithdb.utilities.FormulaEvaluator;

/**
 * A small calculator: digit, operator, clear and equals buttons over an expression line. OK
 * evaluates the expression and hands the result to the callback carried in the arguments as a
 * Parcelable, as plain number text with a '.' decimal ("12.5", "3").
 */
public class CalculatorDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Used only through indexOf, so the order of the characters does not matter.
     */
    private static final String OPERATORS = "+-*/";

    private TextView expressionText;
    private String expression = "";
    // True right after '=', so the next digit starts a new number instead of extending the result.
    private boolean showingResult;
    private Callback callback;
    private final FormulaEvaluator evaluator = new FormulaEvaluator();

    public static CalculatorDialog newInstance(String value, Callback callback) {
        Bundle args = new Bundle();
        args.putString("value", value);
        // The callback must be Parcelable so it can travel in the fragment's arguments.
        args.putParcelable("callback", callback);
        CalculatorDialog calculatorDialog = new CalculatorDialog();
        calculatorDialog.setArguments(args);
        return calculatorDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.calculator_dialog, null);
        // Read on every creation, including after recreation, because the arguments survive but
        // the field does not.
        callback = (Callback) getArguments().getParcelable("callback");
        // Saved state takes priority over the "value" argument, so a rotation keeps what was typed
        // and whether a result is showing.
        if (savedInstanceState != null) {
            expression = savedInstanceState.getString("expression", "");
            showingResult = savedInstanceState.getBoolean("showingResult");
        }
        else {
            expression = startExpression(getArguments().getString("value"));
        }

        expressionText = view.findViewById(R.id.calculator_expression_id);
        int[] buttonIds = {R.id.calculator_0_id, R.id.calculator_1_id, R.id.calculator_2_id,
                R.id.calculator_3_id, R.id.calculator_4_id, R.id.calculator_5_id, R.id.calculator_6_id,
                R.id.calculator_7_id, R.id.calculator_8_id, R.id.calculator_9_id, R.id.calculator_dot_id,
                R.id.calculator_plus_id, R.id.calculator_minus_id, R.id.calculator_multiply_id,
                R.id.calculator_divide_id, R.id.calculator_clear_id, R.id.calculator_equals_id,
                R.id.calculator_ok_id};
        for (int id : buttonIds) {
            view.findViewById(id).setOnClickListener(this);
        }
        expressionText.setText(expression);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("expression", expression);
        outState.putBoolean("showingResult", showingResult);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.calculator_clear_id) {
            expression = "";
            showingResult = false;
        }
        else if (id == R.id.calculator_equals_id) {
            String result = evaluateExpression();
            if (result != null) {
                expression = result;
                showingResult = true;
            }
        }
        else if (id == R.id.calculator_ok_id) {
            // OK returns without redrawing the line. An invalid expression keeps the dialog open
            // after the toast, and "" (nothing typed) is still handed to the callback.
            String result = evaluateExpression();
            if (result != null) {
                if (callback != null) {
                    callback.onResult(result);
                }
                dismiss();
            }
            return;
        }
        else if (id == R.id.calculator_dot_id) {
            appendDot();
        }
        else if (id == R.id.calculator_plus_id) {
            appendOperator('+');
        }
        else if (id == R.id.calculator_minus_id) {
            appendOperator('-');
        }
        else if (id == R.id.calculator_multiply_id) {
            appendOperator('*');
        }
        else if (id == R.id.calculator_divide_id) {
            appendOperator('/');
        }
        else {
            // A digit button: its text is the digit.
            appendDigit(((TextView) view).getText().toString());
        }
        expressionText.setText(expression);
    }

    private void appendDigit(String digit) {
        if (showingResult) {
            expression = "";
            showingResult = false;
        }
        expression += digit;
    }

    private void appendDot() {
        if (showingResult) {
            expression = "";
            showingResult = false;
        }
        // Only one '.' per number: the number is the text after the last operator.
        int start = 0;
        // Scans back to the last operator. For "12+3.4" the number is "3.4" and no dot is added;
        // for "12+" the number is empty and the text becomes "12+0.".
        for (int i = expression.length() - 1; i >= 0; i--) {
            if (OPERATORS.indexOf(expression.charAt(i)) >= 0) {
                start = i + 1;
                break;
            }
        }
        String number = expression.substring(start);
        if (number.contains(".")) {
            return;
        }
        expression += number.isEmpty() ? "0." : ".";
    }

    private void appendOperator(char operator) {
        // Any operator continues from a shown result, so "=" followed by "+" builds on it.
        showingResult = false;
        if (expression.isEmpty()) {
            // Only a minus may start an expression.
            if (operator == '-') {
                expression = "-";
            }
            return;
        }
        char last = expression.charAt(expression.length() - 1);
        // Only a single unary minus is allowed. "3*-" plus '-' falls through to the trimming below
        // and becomes "3-".
        if (operator == '-' && (last == '*' || last == '/')) {
            // A unary minus after * or /, as in "3*-2".
            expression += operator;
            return;
        }
        if (OPERATORS.indexOf(last) >= 0) {
            // A new operator replaces the trailing one(s).
            String trimmed = expression;
            // Strips every trailing operator, so "3*-" plus '+' becomes "3+".
            while (!trimmed.isEmpty() && OPERATORS.indexOf(trimmed.charAt(trimmed.length() - 1)) >= 0) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }
            if (trimmed.isEmpty()) {
                // Nothing is left but operators. "-" plus '*' empties the line, while "-" plus '-'
                // stays "-".
                expression = operator == '-' ? "-" : "";
                return;
            }
            expression = trimmed;
        }
        expression += operator;
    }

    /**
     * Returns the value of the expression as plain number text, "" for an empty expression, or
     * null (after telling the user) when it cannot be evaluated.
     */
    private String evaluateExpression() {
        // Empty or whitespace-only input is not an error. It yields "", which OK passes to the
        // callback.
        if (expression.trim().isEmpty()) {
            return "";
        }
        try {
            return formatResult(evaluator.evaluate(expression));
        }
        catch (IllegalArgumentException e) {
            Toast.makeText(getActivity(), R.string.calculator_invalid_expression, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Plain digits with a '.' decimal and no exponent; rounded to 16 significant digits so
     * floating-point noise (0.1+0.2) does not show, and without a trailing ".0" for whole numbers.
     */
    private static String formatResult(double value) {
        // DECIMAL64 keeps 16 significant digits. For 0.1+0.2, 0.30000000000000004 rounds to
        // 0.3000000000000000 and is stripped to 0.3.
        BigDecimal decimal = BigDecimal.valueOf(value).round(MathContext.DECIMAL64).stripTrailingZeros();
        // Zero is returned directly so that a zero of any scale prints as "0".
        if (decimal.signum() == 0) {
            return "0";
        }
        // Plain text avoids the exponent that stripping can produce. 1000 strips to 1E+3 but
        // prints as "1000".
        return decimal.toPlainString();
    }

    /**
     * The starting expression from the field's text: the locale's decimal separator becomes '.',
     * and text that is not a valid expression starts the calculator empty.
     */
    private String startExpression(String value) {
        if (value == null) {
            return "";
        }
        // With ',' as the decimal separator, "12,5" becomes "12.5". Grouping characters are not
        // removed, so "1.234,5" becomes "1.234.5", fails the check and starts empty.
        char separator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        String text = value.trim().replace(separator, '.');
        try {
            // Run only as a check; the value is discarded and the text itself is kept.
            evaluator.evaluate(text);
            return text;
        }
        catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Parcelable so an implementation can travel in the fragment arguments.
     */
    public interface Callback extends Parcelable {
        void onResult(String value);
    }
}
