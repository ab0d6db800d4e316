/*
 * Opened only through the two static helpers, which read the pay gateway settings and pass the
 * title and text as intent extras. onCreate then builds a scrolling TextView from those extras in
 * code, with no layout resource.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.PayGate.PayGateSettings;
import ru.zenrenix.www.R;

/**
 * Shows the text of an agreement given in the intent: the bank card agreement or the purse offer
 * of the pay gateway.
 */
public class AgreementTextAct extends CommonAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        TextView text = new TextView(this);
        // Turns 16 dp into pixels, so at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getIntent().getStringExtra("text"));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }

    public static void showCardAgreementText(Activity activity) {
        PayGateSettings settings = PayGateAPI.getSettings();
        // While the settings are null, the screen opens with an empty title and empty text.
        show(activity, settings != null ? settings.getAgreementName() : "", settings != null ? settings.getAgreementText() : "");
    }

    public static void showPurseAgreementText(Activity activity) {
        PayGateSettings settings = PayGateAPI.getSettings();
        // The title always comes from the purse string resource; only the text depends on the
        // settings.
        show(activity, activity.getString(R.string.purse), settings != null ? settings.getPurseAgreementText() : "");
    }

    private static void show(Activity activity, String title, String text) {
        Intent intent = new Intent(activity, AgreementTextAct.class);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        activity.startActivity(intent);
    }
}
