package de.galdebex.app.android.apptitan.app.modules.content.model;

/**
 * One page of the gallery pager: the image's src, its description and whether it may be shared.
 */
public class GalleryImage
{

    private String src;

    private String description;

    private boolean sharingAllowed;

    public GalleryImage(String src, String description, boolean sharingAllowed)
    {
        this.src = src;
        this.description = description;
        this.sharingAllowed = sharingAllowed;
    }

    public String getSrc()
    {
        return src;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isSharingAllowed()
    {
        return sharingAllowed;
    }

}
