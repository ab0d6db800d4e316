/*
 * Shows the about screen from the about_app layout, where one button opens the privacy policy
 * address kept in a string resource and another opens the market page through Utils. The static
 * show hands this class to the inherited CommonAct helper and returns its result.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

public class AboutApplicationAct extends CommonAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app);

        findViewById(R.id.btn_confpolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.openUri(AboutApplicationAct.this, getString(R.string.privacy_policy));
            }
        });
        findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openMarket(AboutApplicationAct.this);
            }
        });
    }

    public static boolean show(Activity activity) {
        return show(activity, AboutApplicationAct.class);
    }

}
