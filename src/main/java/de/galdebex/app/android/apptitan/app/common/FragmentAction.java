package de.galdebex.app.android.apptitan.app.common;

/**
 * Help class for showing fragment.
 */
public enum FragmentAction {

    ADD,
    ADD_WITH_BACKSTACK,
    REPLACE,
    REPLACE_WITH_BACKSTACK
}
