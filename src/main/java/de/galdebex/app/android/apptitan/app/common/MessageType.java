/*
 * Holds the message types, each paired with its lowercase string, and turns such a string back
 * into a constant by its name.
 */
package de.galdebex.app.android.apptitan.app.common;

public enum MessageType {

	
	REQUEST		  ("request"),
	PUSH_TAGS_REGISTER	("push_tags_register"),
	PUSH_TAGS_UNREGISTER	("push_tags_unregister");
	
	private String value;
	
	MessageType(String value) {
		this.value = value;
	}
	
	
	/**
	 * Uppercases s, so "push_tags_register" finds PUSH_TAGS_REGISTER; an unknown name gives null,
	 * and a null s throws.
	 */
	public static MessageType fromString(String s) {
	    MessageType idelem = null;

	    s = s.toUpperCase();
	    
	    try {
	    	idelem = MessageType.valueOf(MessageType.class, s);
	    }
	    catch(IllegalArgumentException ex){
	    	
	    }

	    return idelem;
	}
	
		
}
