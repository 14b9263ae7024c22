/*
 * Plain data holder for one language's code, display name, message path, version and description,
 * set through the constructor or by direct field access.
 */
package com.ralronia.aegis.core.meta;

/**
 * Language specific error message path, language code and name
 */
public class LanguageInfo {

    public String code;
    public String name;
    public String path;
    public int version;
    public String description;

    /**
     * Leaves every field null or zero, so the getters return null or 0 until the fields are
     * assigned.
     */
    public LanguageInfo() {}

    public LanguageInfo(String code, String name, String path, int version, String description) {
        this.code = code;
        this.name = name;
        this.path = path;
        this.version = version;
        this.description = description;
    }

    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
