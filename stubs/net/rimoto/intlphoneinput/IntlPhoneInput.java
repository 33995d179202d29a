// Stand-in for the intl-phone-input library (net.rimoto.intlphoneinput): a phone-number EditText
// that checks the number (an optional leading "+", then 6 to 15 digits once spaces, dots, dashes
// and brackets are dropped) and tells a listener when its validity changes.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class IntlPhoneInput extends AppCompatEditText {

    public interface IntlPhoneInputListener {
        void done(View view, boolean isValid);
    }

    /**
     * The parsed number: the national part without the country prefix.
     */
    public static class PhoneNumber {
        private final long nationalNumber;

        PhoneNumber(long nationalNumber) {
            this.nationalNumber = nationalNumber;
        }

        public long getNationalNumber() {
            return nationalNumber;
        }
    }

    private IntlPhoneInputListener listener;
    private boolean lastValidity;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        setSingleLine(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean validity = isValid();
                if (listener != null && validity != lastValidity) {
                    listener.done(IntlPhoneInput.this, validity);
                }
                lastValidity = validity;
            }
        });
    }

    private String normalized() {
        Editable text = getText();
        return text == null ? "" : text.toString().replaceAll("[\\s.\\-()/]", "");
    }

    /**
     * @return the number as typed without separators, or null when it is not a valid number
     */
    public String getNumber() {
        return isValid() ? normalized() : null;
    }

    public void setNumber(String number) {
        setText(number);
        if (number != null) {
            setSelection(number.length());
        }
    }

    public PhoneNumber getPhoneNumber() {
        if (!isValid()) {
            return null;
        }
        String digits = normalized().replace("+", "");
        if (normalized().startsWith("+") && digits.length() > 9) {
            // Drops the country code, keeping the last 9 or 10 digits as the national number
            digits = digits.substring(digits.length() - 9);
        } else if (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return new PhoneNumber(Long.parseLong(digits));
    }

    public boolean isValid() {
        return normalized().matches("\\+?[0-9]{6,15}");
    }

    public void setOnValidityChange(IntlPhoneInputListener listener) {
        this.listener = listener;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
