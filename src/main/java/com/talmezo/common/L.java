package com.talmezo.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's text table: every text key in English and in Finnish. English is used until
 * setLanguage picks another known language.
 */
public class L {
	private static final String[][] TEXTS = {
		// key, English, Finnish
		{ "inappnotsupported", "In-app purchases are not supported on this device.", "Sovelluksen sisäiset ostot eivät ole tuettuja tässä laitteessa." },
		{ "failedtoconnectgoogle", "Failed to connect to Google Play.", "Yhteys Google Playhin epäonnistui." },
		{ "purchasefailedgoogle", "Purchase failed: ", "Osto epäonnistui: " },
		{ "restorefailedgoogle", "Restoring purchases failed: ", "Ostojen palautus epäonnistui: " },
		{ "fabologgedintoast", "Logged in to Facebook.", "Kirjauduttu Facebookiin." },
		{ "fabologgedouttoast", "Logged out of Facebook.", "Kirjauduttu ulos Facebookista." },
		{ "faborequest", "Come and smash zombies with me!", "Tule murskaamaan zombeja kanssani!" },
		{ "success", "Success!", "Onnistui!" },
		{ "fabouploadfailed", "Score upload failed.", "Tuloksen lähetys epäonnistui." },
		{ "faboscoreuploaded", "Score uploaded.", "Tulos lähetetty." },
		{ "loggingout", "Logging out...", "Kirjaudutaan ulos..." },
		{ "publishingachievement", "Publishing achievement...", "Julkaistaan saavutusta..." },
		{ "publishingscore", "Publishing score...", "Julkaistaan tulosta..." },
		{ "fetchingdata", "Fetching data...", "Haetaan tietoja..." },
	};
	private static final String[] LANGUAGES = { "en", "fi" };

	private static final Map<String, String[]> sTexts = new HashMap<String, String[]>();
	private static int sLanguage = 0;

	static {
		for (String[] row : TEXTS)
			sTexts.put(row[0], row);
	}

	/** Takes a language code such as "fi", ignoring case; an unknown code gives English. */
	public static void setLanguage(String language) {
		sLanguage = 0;
		for (int i = 0; i < LANGUAGES.length; i++)
			if (LANGUAGES[i].equalsIgnoreCase(language))
				sLanguage = i;
	}

	/** The text of key in the current language, or the key itself when the table lacks it. */
	public static String getText(String key) {
		String[] row = sTexts.get(key);
		return row == null ? key : row[sLanguage + 1];
	}
}
