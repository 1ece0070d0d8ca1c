/*
 * Holds one named multipart form field whose value may be any type, such as a String or a File,
 * plus its content type, which defaults to application/octet-stream.
 */
package de.galdebex.android.lunamas.request.multipart;

public class FormPart<T> {
    private String name;
    private T value;
    private String contentType;

    public FormPart(String name, T value)
    {
        this(name, value, "application/octet-stream");
    }

    public FormPart(String name, T value, String contentType)
    {
        this.name = name;
        this.value = value;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    protected void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public String getContentType(){
        return this.contentType;
    }

}
