/*
 * Renders a view once into an off-screen bitmap and records, in drawing order, the strings and
 * circles passed to the overridden drawing calls. Tests use this to read content a view paints
 * itself instead of holding it in child views. All recording happens in the constructor through
 * view.draw. Each override first stores the call's text or geometry, then hands the same call to
 * Canvas so the bitmap is still painted. Tests then read the two lists directly, or look texts up
 * with strings and find.
 */
package app.studente.android.home.diary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A canvas that keeps the texts and circles a view draws, to read what the view puts on screen
 * (the month days and their dots, the list's date headers, which are drawn and not views).
 */
class DrawRecorder extends Canvas {

    static class Text {
        String text;
        float x;
        float y;
    }

    static class Circle {
        float x;
        float y;
        float radius;
    }

    final List<Text> texts = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();

    DrawRecorder(View view) {
        // The size is raised to at least 1 by 1 because Bitmap.createBitmap throws for a zero
        // width or height, which a view that has not been laid out has. Calls are recorded before
        // super, whether or not they land inside the bitmap.
        super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        // This runs after the field initialisers, so both lists exist when the view's draw calls
        // arrive; a recorder reflects the view only as it was at construction.
        view.draw(this);
    }

    List<String> strings() {
        List<String> strings = new ArrayList<>();
        for (Text text : texts) {
            strings.add(text.text);
        }
        return strings;
    }

    /**
     * Returns the first recorded text equal to string, or null when none matches; when the same
     * string is drawn twice, the earliest one wins.
     */
    Text find(String string) {
        for (Text text : texts) {
            if (text.text.equals(string)) {
                return text;
            }
        }
        return null;
    }

    /**
     * Keeps only the start..end slice, e.g. start 2 and end 5 of "Monday" store "nda", together
     * with the x and y passed to the call.
     */
    private void text(CharSequence text, int start, int end, float x, float y) {
        Text drawn = new Text();
        drawn.text = text.subSequence(start, end).toString();
        drawn.x = x;
        drawn.y = y;
        texts.add(drawn);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        text(text, 0, text.length(), x, y);
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        text(text, start, end, x, y);
        super.drawText(text, start, end, x, y, paint);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        text(text, start, end, x, y);
        super.drawText(text, start, end, x, y, paint);
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        // Converts the index/count form to start/end over the whole array: index 3 and count 2
        // record characters 3 and 4.
        text(new String(text), index, index + count, x, y);
        super.drawText(text, index, count, x, y, paint);
    }

    @Override
    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        text(text, start, end, x, y);
        super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
        text(new String(text), index, index + count, x, y);
        super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        Circle circle = new Circle();
        circle.x = cx;
        circle.y = cy;
        circle.radius = radius;
        circles.add(circle);
        super.drawCircle(cx, cy, radius, paint);
    }
}
