/*
 * Wraps a context in the language stored under Preferences.LANG and also makes that locale the JVM
 * default; with "default" the base context comes back untouched and the default locale is not
 * changed.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The language chosen in the settings ("lang"; "default" = the system's). */
public class LocaleManager {

	/** base, or a context over it in the chosen language. */
	public static Context setLocale(Context base) {
		String lang = Preferences.getString(Preferences.LANG, "default");
		if ("default".equals(lang)) return base;
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration(base.getResources().getConfiguration());
		config.setLocale(locale);
		return base.createConfigurationContext(config);
	}
}
