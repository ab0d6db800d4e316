/*
 * Registration form for a purse: phone and email fields, a registration button and an agreement
 * line whose tail is a tappable link. A tap on the button checks that both fields are non-blank;
 * if so PurseManager creates the purse and the hosting MainActivity moves on with more(),
 * otherwise a toast asks for both fields. onResume calls update(), which shows or hides a hint
 * taken from PurseManager.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;

public class NewPurseFragment extends CommonFragment implements View.OnClickListener {
    /**
     * Bound in onViewCreated; null until then, so onClick and checkFields rely on the view having
     * been created.
     */
    Button btnRegistration;
    EditText phone, email;

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the registration button is handled; this fragment listens to no other view.
        if (id == R.id.btn_registration) {
            if (checkFields()) {
                // The text is passed as typed, untrimmed; trimming is used only for the check.
                String phoneStr = phone.getText().toString();
                String emailStr = email.getText().toString();
                PurseManager.getInstance().create(phoneStr, emailStr);
                ((MainActivity) getActivity()).more();
            } else {
                Core.showToast(R.string.set_both_fields);
            }
        }
    }

    /**
     * Both fields must have a non-space character: a phone of "   " fails, " 123 " passes.
     */
    private boolean checkFields() {
        String phoneStr = phone.getText().toString();
        String emailStr = email.getText().toString();
        return phoneStr.trim().length() > 0 && emailStr.trim().length() > 0;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_purse, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnRegistration = view.findViewById(R.id.btn_registration);
        phone = view.findViewById(R.id.et_phone);
        email = view.findViewById(R.id.et_email);
        btnRegistration.setOnClickListener(this);

        TextView tWAssentAgreement = view.findViewById(R.id.tv_assent_agreement);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan below.
        tWAssentAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        // Tapping the linked words opens the purse agreement text in the current activity.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                AgreementTextAct.showPurseAgreementText(getActivity());
            }
        };
        String agreementText = getString(R.string.registration_agreement);
        String readString = getString(R.string.contract_offer);
        // A single space separates the agreement sentence from the linked words.
        String fullText = agreementText + " " + readString;

        SpannableStringBuilder ssb = new SpannableStringBuilder(fullText);
        // readString is appended after agreementText, so index is never -1. If agreementText itself
        // contains readString, the link lands on that earlier match.
        int index = fullText.indexOf(readString);
        // Example: if agreementText has 10 characters, the link covers characters 11 up to 11 +
        // readString.length().
        ssb.setSpan(span, index, index + readString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The TextView gets the spannable, so the span set above stays attached to the shown text.
        tWAssentAgreement.setText(ssb);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("onResume ");
        update();
    }

    @Override
    public void update() {
        // The hint text is replaced only when the hint is shown; a hidden hint keeps whatever text
        // it had before.
        setViewVisibility(R.id.tv_hint, PurseManager.getInstance().isUseHint());
        if (PurseManager.getInstance().isUseHint()) {
            setTextInTextView(R.id.tv_hint, PurseManager.getInstance().getHint());
        }
    }
}
