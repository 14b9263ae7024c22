/*
 * Shared, publicly mutable map from tag string to integer id; getLayoutId reads it.
 */
package com.ralronia.aegis;

import java.util.HashMap;

public abstract class LayoutIdTable {
    public final static HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
}
