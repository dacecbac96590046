/*
 * Declares an empty abstract type with no fields, methods or behaviour.
 */
package com.google.android.gms.common.api.internal;

public abstract class EjcuOaSfZNYFlBVJ {
}
