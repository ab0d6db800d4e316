/*
 * Shows one news item whose header, body and date come from intent extras. onNewIntent applies the
 * extras again when an open instance is reused. A special extra turns the screen into an entry
 * point: a start button then calls Core.startAppAndConnect(), and Back also closes the whole
 * application. show() never sets special, so this method cannot turn that mode on.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * Set from each bundle in setControl() and read by onKeyDown().
 */
public class NewsAct extends CommonAct {

    private boolean isSpecialAct = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);

        setControl(getIntent()!= null? getIntent().getExtras(): null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here: the screen finishes, the app also closes in special mode, and
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if (isSpecialAct) Core.closeApplication();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without extras is ignored, so the news already on screen stays.
        if ((intent != null) && (intent.getExtras() != null))
            setControl(intent.getExtras());
    }

    private void setControl(final Bundle bundle) {
        // With no extras at creation there is nothing to show, so the screen closes.
        if (bundle == null) finish();
        else {
            setTitle(bundle.getString("header"));
            setTextInTextView(R.id.headTxt, bundle.getString("header"));
            setTextInTextView(R.id.bodyTxt, bundle.getString("body"));
            // The date row is visible whenever the key exists, even if its value is null; show()
            // always puts the date key.
            setViewVisibility(R.id.date, bundle.containsKey("date"));
            setTextInTextView(R.id.date, bundle.getString("date"));

            isSpecialAct = bundle.getBoolean("special", false);
            setViewVisibility(R.id.btn_start_app, isSpecialAct);
            // The listener is attached only in special mode, and the button is hidden otherwise.
            if (isSpecialAct)
                findViewById(R.id.btn_start_app).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        Core.startAppAndConnect();
                    }
                });
        }
    }

    public static boolean show(final Context context, final String header, final String body, final String date) {
        try {
            Intent intent = new Intent(context, NewsAct.class);
            // Reuses an open news screen, whose content onNewIntent then replaces.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("header", header);
            intent.putExtra("body", body);
            intent.putExtra("date", date);
            context.startActivity(intent);
            return true;

        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }
}
