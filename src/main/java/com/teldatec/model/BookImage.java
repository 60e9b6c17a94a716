/*
 * Holds one image resource of a book as a plain mutable bean: its manifest identity, its bytes,
 * and the cover and alt-text flags set by whatever code reads or checks the book.
 */
package com.teldatec.model;

/**
 * An image resource of a book, identified by its manifest id and href.
 */
public class BookImage {

    private String id;
    private String href;
    private String mimeType;
    private String altText;
    /**
     * The array is stored and returned by reference, so a caller that changes it afterwards
     * changes this image's bytes too.
     */
    private byte[] data;
    /**
     * Kept apart from data: setting the bytes does not update this count.
     */
    private long sizeBytes;
    private boolean coverImage;
    private boolean hasMissingAltText;

    /**
     * Leaves every field null, zero or false.
     */
    public BookImage() {}

    public BookImage(String id, String href, String mimeType) {
        this.id = id;
        this.href = href;
        this.mimeType = mimeType;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getHref() { return href; }
    public void setHref(String href) { this.href = href; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public String getAltText() { return altText; }
    public void setAltText(String altText) { this.altText = altText; }

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }

    public long getSizeBytes() { return sizeBytes; }
    public void setSizeBytes(long sizeBytes) { this.sizeBytes = sizeBytes; }

    public boolean isCoverImage() { return coverImage; }
    public void setCoverImage(boolean coverImage) { this.coverImage = coverImage; }

    public boolean isHasMissingAltText() { return hasMissingAltText; }
    public void setHasMissingAltText(boolean hasMissingAltText) { this.hasMissingAltText = hasMissingAltText; }
}
