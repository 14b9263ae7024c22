/*
 * Holds mutable descriptive fields for one stream (label, language, codec, MIME type and a
 * selected flag), each with a plain getter and setter and no checks.
 */
package com.ralronia.aegis.core.metadata;

public class StreamInfo {

    public String label;
    public String language;
    public String codec;
    /**
     * False until setSelected is called.
     */
    public boolean selected;
    public String mimeType;

    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }

    public String getCodec() {
        return codec;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
