package quadelia.playwithdb.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.R;

/**
 * A plain drawing screen: strokes drawn with a finger are saved as a PNG to the "path" extra (a
 * new file in temp/ when it is empty), whose path is returned as "path".
 */
public class DrawActivity extends PinCompatActivity {
    private DrawingView drawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        drawingView = new DrawingView(this);
        ((FrameLayout) findViewById(R.id.draw_canvas_id)).addView(drawingView);
        findViewById(R.id.draw_clear_id).setOnClickListener(v -> drawingView.clear());
        findViewById(R.id.draw_save_id).setOnClickListener(v -> save());
    }

    private void save() {
        String path = getIntent().getStringExtra("path");
        // Without a target path, the current time in milliseconds gives the new file its name.
        if (path == null || path.isEmpty()) {
            File dir = new File(AppUtils.baseDir, "temp");
            // The result is ignored; a directory that cannot be made shows up as the IOException
            // below.
            dir.mkdirs();
            path = new File(dir, "draw_" + System.currentTimeMillis() + ".png").getPath();
        }
        // createBitmap throws on a zero width or height, so a view not yet laid out still gives a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawingView.getWidth()), Math.max(1, drawingView.getHeight()),
                Bitmap.Config.ARGB_8888);
        // draw() includes the white background, so the PNG is white rather than transparent.
        drawingView.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.try_again, Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is returned even when it came in as an extra, so the caller always reads the
        // saved file from the result.
        setResult(RESULT_OK, new Intent().putExtra("path", path));
        finish();
    }

    /** White paper with black strokes following the finger. */
    static class DrawingView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DrawingView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // 8 dp converted to pixels, so the stroke looks the same on every screen density.
            paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setBackgroundColor(Color.WHITE);
        }

        void clear() {
            path.reset();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // All strokes share one Path until clear(). Every action other than DOWN, including
            // MOVE, UP and CANCEL, extends the current line.
            if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
            else path.lineTo(event.getX(), event.getY());
            invalidate();
            // Returning true claims the gesture, so the MOVE and UP events that follow are
            // delivered here.
            return true;
        }
    }
}
