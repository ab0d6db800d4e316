/*
 * Fills the profile screen once, at creation, with the text that the taximeter's driver info
 * builds for it; show returns what CommonAct.show reports.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * The driver's profile: name, crew, car and payment accounts.
 */
public class ProfileAct extends CommonAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        setCaption(R.string.s_profile_title);
        // Without a taximeter or driver info in Core, the text view keeps the layout's own text.
        if (Core.isTaximeterNotNull() && Core.getTaximeterData().getDrvInfo() != null) {
            setTextInTextView(R.id.tv_text, Core.getTaximeterData().getDrvInfo().getInfoForDriverInfoAct());
        }
    }

    public static boolean show(Activity activity) {
        return show(activity, ProfileAct.class);
    }
}
