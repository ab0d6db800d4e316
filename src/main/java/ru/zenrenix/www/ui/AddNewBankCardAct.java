/*
 * Collects contact details and, for some gateway settings, card details, then stores them as a new
 * BankCard. A WebForm registration type hides the card rows so only phone and e-mail are read, and
 * an agreement flag shows a consent row whose checkbox gates the add button. setControl wires
 * listeners and hides rows, update recomputes the button and agreement row, and setResult builds
 * the card and hands it to BankCardStorage.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.PayGate.ConfirmationTypeEnum;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.PayGate.PayGateSettings;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.misc.CardNumberInputWatcher;

public class AddNewBankCardAct extends CommonAct implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_bank_card);
        setControl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setControl runs again here, so the card rows are hidden if the registration type became
        // WebForm while this screen was in the background; update then refreshes the agreement
        // state.
        setControl();
        update();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_new_card:
                setResult();
                break;
            case R.id.cb_assent_agreement:
                update();
                break;
            // The label toggles the checkbox by hand because it is a separate view, and update
            // must follow so the add button tracks the new state.
            case R.id.tv_assent_agreement:
                changeCheckBoxAssentOffer();
                update();
                break;
            case R.id.tv_goto_agreement:
                AgreementTextAct.showCardAgreementText(AddNewBankCardAct.this);
                break;
        }
    }

    private void setControl() {

        ((EditText) findViewById(R.id.et_card)).addTextChangedListener(new CardNumberInputWatcher());

        if (PayGateAPI.getSettings().getRegisterCardType().equals(ConfirmationTypeEnum.WebForm)) {
            setViewVisibility(R.id.tr_owner, false);
            setViewVisibility(R.id.tr_date, false);
            setViewVisibility(R.id.tr_card, false);
            setViewVisibility(R.id.tr_cvv, false);
        }

        findViewById(R.id.btn_add_new_card).setOnClickListener(this);
        findViewById(R.id.cb_assent_agreement).setOnClickListener(this);
        findViewById(R.id.tv_assent_agreement).setOnClickListener(this);
        findViewById(R.id.tv_goto_agreement).setOnClickListener(this);
    }

    private void changeCheckBoxAssentOffer() {
        CheckBox cb_offer = findViewById(R.id.cb_assent_agreement);
        cb_offer.setChecked(!cb_offer.isChecked());
    }

    private void update() {
        PayGateSettings settings = PayGateAPI.getSettings();
        boolean useAgreement = settings.isUseAgreement();
        CheckBox cb_offer = findViewById(R.id.cb_assent_agreement);

        // Enabled when no agreement is required, or when one is and the box is ticked; with
        // useAgreement true and the box unticked, the button is disabled.
        findViewById(R.id.btn_add_new_card).setEnabled(!useAgreement || cb_offer.isChecked());
        setViewVisibility(R.id.tr_agreement, useAgreement);

        if (useAgreement) {
            TextView tv_go_to_offer = findViewById(R.id.tv_goto_agreement);
            String text = settings.getAgreementName();
            SpannableString spanString = new SpannableString(text);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            // The underline spans the whole agreement name, from 0 to its length, so the text
            // reads as a link to the agreement.
            spanString.setSpan(underlineSpan, 0, text.length(), 0);
            tv_go_to_offer.setText(spanString);
        }
    }

    private void setResult() {

        EditText et_phone = findViewById(R.id.et_phone);
        EditText et_email = findViewById(R.id.et_email);

        EditText et_card = findViewById(R.id.et_card);
        EditText et_owner = findViewById(R.id.et_owner);
        EditText et_date = findViewById(R.id.et_date);
        EditText et_cvv = findViewById(R.id.et_cvv);

        BankCard card;

        // WebForm uses the two-argument BankCard with phone and e-mail only; any other type also
        // passes card number, owner, date and CVV from their fields, which are hidden under
        // WebForm.
        if (PayGateAPI.getSettings().getRegisterCardType().equals(ConfirmationTypeEnum.WebForm))
            card = new BankCard(et_phone.getText(), et_email.getText());
        else
            card = new BankCard(et_phone.getText(), et_email.getText(), et_card.getText(),
                    et_owner.getText(), et_date.getText(), et_cvv.getText());

        // Storing the card is the whole effect of this method; it does not finish the activity.
        BankCardStorage.getInstance().addBankCards(card);
    }

    /**
     * Returns false instead of throwing when no matching activity can be found, for example if it
     * is not declared in the manifest.
     */
    public static boolean show(Activity activity) {
        try {
            Intent newIntent = new Intent(activity, AddNewBankCardAct.class);
            activity.startActivity(newIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
