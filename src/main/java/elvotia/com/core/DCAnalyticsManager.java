/*
 * Sends custom events to Crashlytics Answers for four known event names and ignores any other
 * name. Each event carries attributes taken from Settings and, for some events, from the varargs.
 */
package elvotia.com.core;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.settings.Settings;

public final class DCAnalyticsManager {
	public static final String ANALYTICS_GOOGLE_MAPS_CREATED = "ANALYTICS_GOOGLE_MAPS_CREATED";
	public static final String ANALYTICS_JSON_EXPORT = "ANALYTICS_JSON_EXPORT";
	public static final String ANALYTICS_JSON_IMPORT = "ANALYTICS_JSON_IMPORT";
	public static final String ANALYTICS_ENABLE_FULL_SYNCHRO = "ANALYTICS_ENABLE_FULL_SYNCHRO";


	private DCAnalyticsManager() {
		throw new AssertionError();
	}

	/**
	 * params must match the event: the Google Maps event reads params[0] as Origin, and the
	 * full-sync event reads params[0] as choice and params[1] as user. If fewer are passed, an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void sendEvent(String event, String... params) {
		if (ANALYTICS_GOOGLE_MAPS_CREATED.equals(event)) {
			LocalUser user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());

			// The Google Maps event is logged only when the connected user is found locally,
			// because it reports that user's id.
			if (user != null) {
				Answers.getInstance().logCustom(new CustomEvent("Google Maps created")
						.putCustomAttribute("Vertical métier", Settings.getInstance().getVerticalMetier().getShortName())
						.putCustomAttribute("Platform", Settings.getInstance().getPlatformURL())
						.putCustomAttribute("User", user.getElvotiaId().toString())
						.putCustomAttribute("Origin", params[0])
				);
			}
		} else if (ANALYTICS_JSON_EXPORT.equals(event)) {
			Answers.getInstance().logCustom(new CustomEvent("Json exported")
				.putCustomAttribute("Vertical métier", Settings.getInstance().getVerticalMetier().getShortName())
				.putCustomAttribute("Platform", Settings.getInstance().getPlatformURL())
			);
		} else if (ANALYTICS_JSON_IMPORT.equals(event)) {
			Answers.getInstance().logCustom(new CustomEvent("Json imported")
				.putCustomAttribute("Vertical métier", Settings.getInstance().getVerticalMetier().getShortName())
				.putCustomAttribute("Platform", Settings.getInstance().getPlatformURL())
			);
		} else if (ANALYTICS_ENABLE_FULL_SYNCHRO.equals(event)) {
			Answers.getInstance().logCustom(new CustomEvent("Activer synchro complète")
				.putCustomAttribute("choice", params[0])
				.putCustomAttribute("user", params[1])
				.putCustomAttribute("Vertical métier", Settings.getInstance().getVerticalMetier().getShortName())
			);
		}
	}
}
