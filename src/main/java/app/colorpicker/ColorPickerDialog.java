/*
 * Builds a four-column grid of round colour swatches inside an AlertDialog each time show() runs;
 * the constructor only keeps the context, the starting colour and the listener. Each swatch's
 * click handler captures its own colour and the dialog. A tap reports that colour to the listener
 * when one was given, then dismisses the dialog. Cancel closes the dialog without a report.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;

import kr.co.erin.videoplayer.R;

/**
 * A dialog of colour swatches. The swatch of the initial colour is outlined; tapping a swatch hands
 * its colour to the listener and closes the dialog.
 */
public class ColorPickerDialog {

    public interface ColorSelectListener {
        void onColorSelected(int color);
    }

    /**
     * Sixteen entries, so with COLUMNS at 4 the grid fills exactly four rows. A swatch is outlined
     * only when initialColor equals an entry exactly, so a colour missing from this table gets no
     * outline.
     */
    private static final int[] COLORS = {
            Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK,
            Color.YELLOW, 0xFFFF9800, Color.RED, 0xFFE91E63,
            Color.MAGENTA, 0xFF9C27B0, Color.BLUE, Color.CYAN,
            Color.GREEN, 0xFF8BC34A, 0xFF795548, 0xFF607D8B,
    };
    private static final int COLUMNS = 4;

    private final Context context;
    private final int initialColor;
    private final ColorSelectListener listener;

    public ColorPickerDialog(Context context, int initialColor, ColorSelectListener listener) {
        this.context = context;
        this.initialColor = initialColor;
        this.listener = listener;
    }

    public void show() {
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled to pixels: at density 2.0 a swatch is 96 px square, with 12 px
        // margins and 24 px grid padding.
        int size = (int) (48 * density);
        int margin = (int) (6 * density);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);

        // The dialog is created before the loop so that each swatch's click handler can capture it
        // and dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                .setView(grid)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        for (final int color : COLORS) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            // Every swatch gets a 2 dp stroke, but it is transparent on all except the one
            // matching initialColor, so only that one shows a ring.
            swatch.setStroke((int) (2 * density), color == initialColor ? Color.DKGRAY : Color.TRANSPARENT);

            View view = new View(context);
            view.setBackground(swatch);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onColorSelected(color);
                }
                dialog.dismiss();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(view, params);
        }
        dialog.show();
    }
}
