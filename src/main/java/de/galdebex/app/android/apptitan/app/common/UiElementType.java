/*
 * Lists the UI element kinds with their lowercase strings and turns such a string back into a
 * constant by name.
 */
package de.galdebex.app.android.apptitan.app.common;

public enum UiElementType {


	LIST          ("list"),
	SEPARATOR     ("separator"),
	LABEL         ("label"),
	IMAGE         ("image"),
	BUTTON        ("button");
	
	private String value;
	
	UiElementType(String value) {
		this.value = value;
	}
	
		
	/**
	 * Uppercasing makes "label" match LABEL; any other text returns null instead of throwing.
	 */
	public static UiElementType fromString(String s) {
		
		UiElementType idelem = null;

	    s = s.toUpperCase();
	    
	    try {
	    	idelem = UiElementType.valueOf(UiElementType.class, s);
	    }
	    catch(IllegalArgumentException ex){
	    	
	    }

	    return idelem;
	}
}
