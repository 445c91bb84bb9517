package quadelia.playwithdb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import quadelia.playwithdb.ProgressCallback;

/**
 * A 0-10 score bar: a touch picks the score under the finger, the bar fills up to it in the
 * selected colour, and each change is reported as onProgress(previous score, new score).
 */
public class RatingBar extends View {
    private static final int MAX_SCORE = 10;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ProgressCallback listener;
    /**
     * -1 means no score yet: nothing is filled, and the first change reports -1 as the previous
     * score.
     */
    private int selectedScore = -1;
    private int selectedColor = Color.GRAY;

    public RatingBar(Context context) {
        super(context);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScoreChangedListener(ProgressCallback listener) {
        this.listener = listener;
    }

    public void setSelectedScore(int score) {
        int previous = selectedScore;
        // Clamped to 0-10, so a touch past either end gives 0 or 10.
        selectedScore = Math.max(0, Math.min(MAX_SCORE, score));
        invalidate();
        // Reported even when unchanged: setting 4 on 4 reports (4, 4).
        if (listener != null) {
            listener.onProgress(previous, selectedScore);
        }
    }

    public int getSelectedScore() {
        return selectedScore;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout the width is 0, and the division below would fail.
        if (getWidth() == 0) {
            return false;
        }
        // The width splits into 11 cells, one per score. On a 440 px bar, x = 130 gives 130 * 11 /
        // 440 = 3.25, so the score is 3.
        int score = (int) (event.getX() * (MAX_SCORE + 1) / getWidth());
        // DOWN sets nothing, but returning true keeps the gesture's MOVE and UP events coming.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setSelectedScore(score);
            performClick();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && score != selectedScore) {
            setSelectedScore(score);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Score s fills s + 1 cells, so 0 still shows one cell and 10 fills the full width.
        float segment = getWidth() / (float) (MAX_SCORE + 1);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(selectedColor);
        canvas.drawRect(0, 0, segment * (selectedScore + 1), getHeight(), paint);
    }
}
