package de.galdebex.app.android.apptitan.app.uielements.titanList;

/**
 *
 * A container class that holds any object and the view type of this object.
 *
 */
public class TitanListItem {

    public boolean header = false;
    public Object data;
    public int viewType;

    /**
     * viewType must match a registered ViewHolderType. data is passed unchanged to that holder's
     * bind.
     */
    public TitanListItem(Object data, int viewType) {

        this.data = data;
        this.viewType = viewType;
        this.header = false;
    }

    /**
     * Leaves data null and viewType 0. The adapter renders such items with the empty view type.
     */
    public TitanListItem(boolean header) {
        this.header = header;
    }
}
