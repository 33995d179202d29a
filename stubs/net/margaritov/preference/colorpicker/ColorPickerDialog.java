// Stand-in for the ColorPickerPreference library's ColorPickerDialog
// (net.margaritov.preference.colorpicker): a plain dialog with red/green/blue (and optional alpha)
// sliders, a preview swatch, an optional hex field and an OK button that reports the colour.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * The colour comes from four 0 to 255 sliders and an OK button here, whereas the library's dialog
 * picks it on a hue and saturation square and reports it when the new-colour panel is tapped.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final SeekBar alphaBar;
    private final SeekBar redBar;
    private final SeekBar greenBar;
    private final SeekBar blueBar;
    private final View preview;
    private final EditText hexValue;
    private OnColorChangedListener listener;
    private boolean updatingHex;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));
        alphaBar = addBar(layout, Color.alpha(initialColor));
        redBar = addBar(layout, Color.red(initialColor));
        greenBar = addBar(layout, Color.green(initialColor));
        blueBar = addBar(layout, Color.blue(initialColor));
        alphaBar.setVisibility(View.GONE);

        hexValue = new EditText(context);
        hexValue.setSingleLine(true);
        hexValue.setVisibility(View.GONE);
        hexValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingHex) {
                    return;
                }
                try {
                    int color = Color.parseColor(s.toString().startsWith("#") ? s.toString() : "#" + s);
                    setBars(color);
                } catch (IllegalArgumentException e) {
                    // Not a colour yet: keep the sliders as they are
                }
            }
        });
        layout.addView(hexValue, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(getColor());
                }
                dismiss();
            }
        });
        layout.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
        updatePreview();
    }

    private SeekBar addBar(LinearLayout layout, int value) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(this);
        layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private void setBars(int color) {
        alphaBar.setProgress(Color.alpha(color));
        redBar.setProgress(Color.red(color));
        greenBar.setProgress(Color.green(color));
        blueBar.setProgress(Color.blue(color));
    }

    public int getColor() {
        int alpha = alphaBar.getVisibility() == View.VISIBLE ? alphaBar.getProgress() : 255;
        return Color.argb(alpha, redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
    }

    private void updatePreview() {
        int color = getColor();
        preview.setBackgroundColor(color);
        if (hexValue != null && !hexValue.hasFocus()) {
            updatingHex = true;
            hexValue.setText(String.format("#%08X", color));
            updatingHex = false;
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        updatePreview();
    }

    public void setHexValueEnabled(boolean enable) {
        hexValue.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (preview != null && hexValue != null) {
            updatePreview();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
