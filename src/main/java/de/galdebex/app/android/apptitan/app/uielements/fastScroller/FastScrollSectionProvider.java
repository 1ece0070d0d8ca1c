package de.galdebex.app.android.apptitan.app.uielements.fastScroller;

/**
 * Implemented by a RecyclerView adapter whose FastScroller bubble shows a text for a position.
 */
public interface FastScrollSectionProvider {

    String getSectionText(int position);
}
