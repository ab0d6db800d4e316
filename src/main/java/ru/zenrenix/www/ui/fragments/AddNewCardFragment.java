/*
 * Collects a payer's phone and email, plus card number, owner, expiry date and CVV unless the
 * settings register cards through a web form, then validates the input and stores a new BankCard.
 * onViewCreated binds the views and calls setControl, which wires listeners and shows or hides the
 * card fields by register card type. onResume repeats setControl, then calls update to build the
 * agreement link. A button click runs isErrorFields, which shows per-field error views, and only
 * an error-free form reaches setResult. A key event in a field hides that field's error view
 * through onKey.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.PayGate.ConfirmationTypeEnum;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.misc.CardDateInputWatcher;
import ru.zenrenix.www.misc.CardNumberInputWatcher;
import ru.zenrenix.www.ui.AgreementTextAct;

public class AddNewCardFragment extends CommonFragment implements View.OnClickListener, View.OnKeyListener {

    /**
     * These views are assigned only in onViewCreated, so setControl, onResume and validation all
     * rely on the view already existing.
     */
    EditText phone, email, card, owner, date, cvv;
    Button btnAddNewCard;
    TextView tvAssentAgreement;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_new_bank_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        phone = (EditText) view.findViewById(R.id.et_phone);
        email = (EditText) view.findViewById(R.id.et_email);
        card = (EditText) view.findViewById(R.id.et_card);
        owner = (EditText) view.findViewById(R.id.et_owner);
        date = (EditText) view.findViewById(R.id.et_date);
        cvv = (EditText) view.findViewById(R.id.et_cvv);
        btnAddNewCard = (Button) view.findViewById(R.id.btn_add_new_card);
        tvAssentAgreement = (TextView) view.findViewById(R.id.tv_assent_agreement);

        setControl();
    }

    @Override
    public void onResume() {
        super.onResume();
        setControl();
        update();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_new_card:
                // isErrorFields has already hidden every error view and re-shown the failing ones,
                // so a rejected click leaves exactly the current errors visible.
                if (!isErrorFields()) {
                    setResult();
                }
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (v.getId()) {
            case R.id.et_phone:
                setViewVisibility(R.id.phone_error, false);
                break;
            case R.id.et_email:
                setViewVisibility(R.id.email_error, false);
                break;
            case R.id.et_card:
                setViewVisibility(R.id.card_error, false);
                break;
            case R.id.et_owner:
                setViewVisibility(R.id.owner_error, false);
                break;
            case R.id.et_date:
                setViewVisibility(R.id.date_error, false);
                break;
            case R.id.et_cvv:
                setViewVisibility(R.id.cvv_error, false);
                break;
        }
        // Returning false leaves the key event unconsumed, so the EditText still handles the
        // keystroke; only the matching error view is hidden.
        return false;
    }

    @Override
    public void update() {
        // The agreement line is hidden when the settings object is null or the agreement is turned
        // off.
        if (isUseAgreement()) {
            setViewVisibility(tvAssentAgreement, true);
            //делаем из TextView гиперссылку
            tvAssentAgreement.setMovementMethod(LinkMovementMethod.getInstance());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AgreementTextAct.showCardAgreementText(getActivity());
                }
            };
            String agreementName = PayGateAPI.getSettings().getAgreementName();
            String fullText = getString(R.string.s_assent_to_offer) + " " + agreementName;
            SpannableStringBuilder str = new SpannableStringBuilder(fullText);
            int startsWith = fullText.indexOf(agreementName);
            str.setSpan(clickableSpan, startsWith, startsWith + agreementName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvAssentAgreement.setText(str);
        } else
            setViewVisibility(tvAssentAgreement, false);
    }

    private boolean isCorrectPhoneNumber(String phoneNumber) {
        // The length check counts every character, '+' included. A '+' passes only when the first
        // '+' is at index 0: "+7999123456" (11 characters) passes, while "7+9991234567" fails.
        return (!phoneNumber.contains("+") || phoneNumber.indexOf("+") == 0) && phoneNumber.length() >= 11;
    }

    private boolean isUseAgreement() {
        return PayGateAPI.getSettings() != null && PayGateAPI.getSettings().isUseAgreement();
    }

    private void setGoneErrorMessages() {
        setViewVisibility(R.id.phone_error, false);
        setViewVisibility(R.id.email_error, false);
        setViewVisibility(R.id.card_error, false);
        setViewVisibility(R.id.owner_error, false);
        setViewVisibility(R.id.date_error, false);
        setViewVisibility(R.id.cvv_error, false);
    }

    private boolean isErrorFields() {
        setGoneErrorMessages();

        boolean error = false;

        if (phone.getText().toString().trim().isEmpty() || !isCorrectPhoneNumber(phone.getText().toString().trim())) {
            error = true;
            setViewVisibility(R.id.phone_error, true);
        }

        // An email is accepted as soon as its trimmed text contains an '@'.
        if (email.getText().toString().trim().isEmpty() || !email.getText().toString().trim().contains("@")) {
            error = true;
            setViewVisibility(R.id.email_error, true);
        }

        // In web-form mode setControl hides the card fields, so validation stops after phone and
        // email.
        if (PayGateAPI.getSettings().getRegisterCardType().equals(ConfirmationTypeEnum.WebForm))
            return error;

        // The non-short-circuit '|' still calls isError when error is already true, so every
        // invalid card field shows its error view, not just the first one.
        error = error | isError(card, R.id.card_error, 19);

        error = error | isError(owner, R.id.owner_error, 1);

        error = error | isError(date, R.id.date_error, 5);

        error = error | isError(cvv, R.id.cvv_error, 3);

        return error;
    }

    /**
     * Trims the text and shows the error view resId when it is shorter than len, so a date "1234"
     * fails the minimum of 5. It never hides a view; clearing is left to setGoneErrorMessages.
     */
    private boolean isError(EditText editText, int resId, int len) {
        if (editText.getText().toString().trim().isEmpty() || editText.getText().toString().trim().length() < len) {
            setViewVisibility(resId, true);
            return true;
        }
        return false;
    }

    private void setControl() {
        phone.setOnKeyListener(this);
        email.setOnKeyListener(this);
        card.setOnKeyListener(this);
        owner.setOnKeyListener(this);
        date.setOnKeyListener(this);
        cvv.setOnKeyListener(this);
        btnAddNewCard.setOnClickListener(this);

        card.addTextChangedListener(new CardNumberInputWatcher());
        date.addTextChangedListener(new CardDateInputWatcher());

        // The card fields are shown or hidden on every call, so a change of register card type
        // takes effect on the next resume.
        if (PayGateAPI.getSettings().getRegisterCardType().equals(ConfirmationTypeEnum.WebForm)) {
            setViewVisibility(owner, false);
            setViewVisibility(date, false);
            setViewVisibility(card, false);
            setViewVisibility(cvv, false);
        } else {
            setViewVisibility(owner, true);
            setViewVisibility(date, true);
            setViewVisibility(card, true);
            setViewVisibility(cvv, true);
        }
        // Runs after the visibility changes, so a freshly shown or resumed form starts without
        // error messages.
        setGoneErrorMessages();
    }

    private void setResult() {
        // Web-form mode builds the card from phone and email only; otherwise all six fields are
        // passed as their Editable contents.
        BankCard bankCard = PayGateAPI.getSettings().getRegisterCardType().equals(ConfirmationTypeEnum.WebForm)
                ? new BankCard(phone.getText(), email.getText()) :
                new BankCard(phone.getText(), email.getText(), card.getText(), owner.getText(), date.getText(), cvv.getText());
        // The card goes into the shared BankCardStorage instance, so any screen reading that
        // storage can see it.
        BankCardStorage.getInstance().addBankCards(bankCard);
    }
}
