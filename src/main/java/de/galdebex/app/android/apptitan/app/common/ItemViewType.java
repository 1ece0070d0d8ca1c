package de.galdebex.app.android.apptitan.app.common;

/**
 * Enumeration of different view type.
 */
public enum ItemViewType {

    TYPE_HEADER,
    TYPE_ITEM,
    TYPE_SECTION,
    TYPE_CATEGORY,
    TYPE_EMPTY,
    TYPE_CHAT_USER,
    TYPE_CHAT_MODERATOR
}
