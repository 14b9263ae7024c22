/*
 * Holds raw key bytes with a name and type string, readable both as public final fields and
 * through getters.
 */
package com.ralronia.aegis.core.offline;

public final class ContentKey {

    public final byte[] bytes;
    public final String name;
    public final String type;

    public ContentKey(byte[] bytes, String name, String type, long p, long n) {
        this.bytes = bytes;
        this.name = name;
        this.type = type;
    }

    public final String getName() {
        return name;
    }

    public final byte[] getBytes() {
        return bytes;
    }

    public final String getType() {
        return type;
    }
}
