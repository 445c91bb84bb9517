package quadelia.playwithdb.utilities;

/**
 * Evaluates an arithmetic expression such as "(2 + 3.5) * -4 / 2": numbers with '.' decimals (an
 * exponent as in "1.5E3" is accepted too), + - * /, parentheses and unary minus or plus. Spaces
 * are ignored. Used by the calculator and for formula columns.
 *
 * Grammar: expression = term {('+'|'-') term}; term = factor {('*'|'/') factor};
 * factor = ('+'|'-') factor | number | '(' expression ')'.
 */
public class FormulaEvaluator {

    /**
     * Parse state of the current evaluate call. One instance cannot evaluate two expressions at
     * once, because they would share pos.
     */
    private String input;
    private int pos;

    public FormulaEvaluator() {
    }

    /**
     * Returns the value of the expression. Throws IllegalArgumentException for an empty or
     * malformed expression, a division by zero, or a result that is not a finite number.
     */
    public double evaluate(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty expression");
        }
        input = expression;
        pos = 0;
        double value = parseExpression();
        skipSpaces();
        // Leftover input fails: "2 3" gives "Unexpected '3' at 2".
        if (pos < input.length()) {
            throw new IllegalArgumentException("Unexpected '" + input.charAt(pos) + "' at " + pos + " in: " + expression);
        }
        // e.g. "1E308 * 10" overflows to Infinity and is rejected here.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Result is not a finite number: " + expression);
        }
        return value;
    }

    private double parseExpression() {
        double value = parseTerm();
        while (true) {
            if (eat('+')) {
                // The loop makes operators left-associative: "8 - 3 - 2" is 3, not 7.
                value += parseTerm();
            }
            else if (eat('-')) {
                value -= parseTerm();
            }
            else {
                return value;
            }
        }
    }

    private double parseTerm() {
        double value = parseFactor();
        while (true) {
            if (eat('*')) {
                // Left-associative as well: "8 / 4 / 2" is 1.
                value *= parseFactor();
            }
            else if (eat('/')) {
                double divisor = parseFactor();
                // Only a divisor of exactly zero is caught here; a tiny divisor that overflows is
                // caught in evaluate.
                if (divisor == 0) {
                    throw new IllegalArgumentException("Division by zero in: " + input);
                }
                value /= divisor;
            }
            else {
                return value;
            }
        }
    }

    private double parseFactor() {
        // Unary signs bind tighter than * and / and can nest: "--3" is 3, "-2 * 3" is -6.
        if (eat('-')) {
            return -parseFactor();
        }
        if (eat('+')) {
            return parseFactor();
        }
        if (eat('(')) {
            double value = parseExpression();
            if (!eat(')')) {
                throw new IllegalArgumentException("Missing ')' at " + pos + " in: " + input);
            }
            return value;
        }
        return parseNumber();
    }

    private double parseNumber() {
        skipSpaces();
        int start = pos;
        int digits = 0;
        while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
            pos++;
            digits++;
        }
        // "5." and ".5" are accepted, since one digit on either side is enough; a lone "." has no
        // digits and fails.
        if (pos < input.length() && input.charAt(pos) == '.') {
            pos++;
            while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
                pos++;
                digits++;
            }
        }
        if (digits == 0) {
            // Resets to the start so the message names the character that began the bad number.
            pos = start;
            if (pos >= input.length()) {
                throw new IllegalArgumentException("Unexpected end of expression: " + input);
            }
            throw new IllegalArgumentException("Unexpected '" + input.charAt(pos) + "' at " + pos + " in: " + input);
        }
        // An optional exponent, as Double.toString writes large and small numbers.
        if (pos < input.length() && (input.charAt(pos) == 'e' || input.charAt(pos) == 'E')) {
            int mark = pos;
            pos++;
            if (pos < input.length() && (input.charAt(pos) == '+' || input.charAt(pos) == '-')) {
                pos++;
            }
            int expDigits = 0;
            while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
                pos++;
                expDigits++;
            }
            // An 'e' without digits is left unread: "2e" parses 2, then evaluate reports
            // "Unexpected 'e' at 1".
            if (expDigits == 0) {
                pos = mark;
            }
        }
        // The text never includes a sign, because a leading '-' or '+' was taken as unary.
        return Double.parseDouble(input.substring(start, pos));
    }

    /**
     * Skips spaces and consumes the given character when it comes next.
     */
    private boolean eat(char c) {
        skipSpaces();
        if (pos < input.length() && input.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
            pos++;
        }
    }
}
