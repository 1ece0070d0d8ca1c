/*
 * Lists the kinds of page, each paired with a lowercase string set once when the constant is
 * built.
 */
package de.galdebex.app.android.apptitan.app.common;

public enum PageType {
	
	/**
	 * Each string is the constant name in lowercase, for example HTML_VIEW with "html_view", so
	 * uppercasing the string gives back the name.
	 */
	POI                        ("poi"),
	GALLERY                    ("gallery"),
	WEB            		       ("web"),
	REMOTE_UI                  ("remote_ui"),
	MENU                       ("menu"),
	NEWS                       ("news"),
	CONTACT                    ("contact"),
	EVENT                      ("event"),
	FORM                       ("form"),
	TWITTER                    ("twitter"),
	HTML_VIEW				   ("html_view"),
	CHAT                        ("chat"),
	PDF                        ("pdf"),
	ROUTE					   ("route"),
	WEATHER                    ("weather"),
	LEGAL					   ("legal"),	
	FAQ					       ("faq"),
	CUSTOM                     ("custom"),
	CONTACT_EXT                ("contact_ext"),
	QRCODE                     ("qrcode"),
	AUDIO                      ("audio"),	
	YOUTUBE                    ("youtube"),
	VOUCHER                           ("voucher"),
	GARBAGE                           ("garbage");


	private String value;
	
	/**
	 * Enum constructors are private, so only the constants above call it, each passing its string.
	 */
	PageType(String value) {
		this.value = value;
	}

}
