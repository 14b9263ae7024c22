/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.ralronia.aegis.core.request;

public abstract class ComponentBase {
}
