/*
 * Stand-in for the ru.tinkoff.decoro input-mask library, which no registry serves: only the
 * members this app calls (the candidate's phone mask), written from those calls.
 */
package ru.tinkoff.decoro.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.tinkoff.decoro.MaskImpl;

/**
 * Keeps a text field in the form of its mask while the user types.
 */
public class MaskFormatWatcher implements TextWatcher {
    private final MaskImpl mask;
    private boolean formatting = false;

    public MaskFormatWatcher(MaskImpl mask) {
        this.mask = mask;
    }

    public void installOn(TextView textView) {
        textView.addTextChangedListener(this);
        textView.setText(mask.format(textView.getText()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String formatted = mask.format(s);
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
