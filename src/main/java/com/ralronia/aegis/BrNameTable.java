/*
 * Maps data-binding variable ids to names in a SparseArray, with id 0 registered as "_all".
 */
package com.ralronia.aegis;

import android.util.SparseArray;

public abstract class BrNameTable {
  public final static SparseArray<String> brNames = new SparseArray<String>(1);

  static {
     brNames.put(0, "_all"); 
  }
}
