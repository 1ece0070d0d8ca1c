package de.galdebex.app.android.apptitan.app.uielements.titanList;

/**
 *
 * A container class, that holds (tightly packed) information about
 * a regular viewType.
 * This is used to create the recyclerview adapter.
 */
public class ViewHolderType<T extends ListViewHolder> {
    /**
     * The adapter creates instances via the class's View constructor. viewType should be unique
     * and differ from -100 and -200.
     */
    public Class viewHolderClass;
    public int layoutRes;
    public int viewType;

    public ViewHolderType(Class<T> viewHolderClass, int layoutRes, int viewType) {
        this.viewHolderClass = viewHolderClass;
        this.layoutRes = layoutRes;
        this.viewType = viewType;
    }
}
