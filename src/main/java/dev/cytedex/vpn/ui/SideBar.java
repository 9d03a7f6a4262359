/*
 * Draws the shared letters as evenly spaced rows down the view's height and maps a touch's y
 * position back onto those rows. A down or move landing on a new row makes it the chosen row,
 * redraws it highlighted and reports its letter to the listener. An up or cancel clears the choice
 * and reports that no letter is chosen. Letters live in a static list, so every SideBar shows the
 * same ones.
 */
package dev.cytedex.vpn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The letter index beside a channel list: draws letters top to bottom and reports the letter under
 * a touch or drag, and none once the finger lifts.
 */
public class SideBar extends View {

    /**
     * Filled by ItemList.parse and parse2, from their worker threads.
     */
    public static List<String> letters = new CopyOnWriteArrayList<String>();

    private OnChooseLetterChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The index into letters of the highlighted row, or -1 while no finger is down.
     */
    private int chosen = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12sp is converted to pixels so the letters follow the user's font scale.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchingLetterChangedListener(OnChooseLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) return;
        // Each letter gets an equal slice: 12 letters on a 600 px view make rows 50 px high.
        float rowHeight = (float) getHeight() / letters.size();
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == chosen ? Color.rgb(25, 118, 210) : Color.DKGRAY);
            // ascent is negative, so subtracting the mean of ascent and descent centres each glyph
            // on its row's middle, rowHeight * i + rowHeight / 2.
            canvas.drawText(letters.get(i), getWidth() / 2f, rowHeight * i + rowHeight / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no letters or no height the touch is left to other views, and the index below never
        // divides by a zero height.
        if (letters.isEmpty() || getHeight() == 0) return false;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (listener != null) listener.onNoChooseLetter();
        } else {
            // For example, y = 130 on a 600 px view with 12 letters gives 130 / 600 * 12 = 2.6,
            // which truncates to row 2. An index below 0 or at least the letter count is ignored.
            int index = (int) (event.getY() / getHeight() * letters.size());
            // Moves that stay within the chosen row report nothing, so the listener hears each
            // letter once per entry.
            if (index >= 0 && index < letters.size() && index != chosen) {
                chosen = index;
                if (listener != null) listener.onChooseLetter(letters.get(index));
            }
        }
        // Every handled event redraws, so the highlight follows chosen, including its removal on
        // up.
        invalidate();
        return true;
    }

    public interface OnChooseLetterChangedListener {
        void onChooseLetter(String letter);

        void onNoChooseLetter();
    }
}
