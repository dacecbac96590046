/*
 * Declares an empty abstract type with no fields, methods or behaviour.
 */
package com.adjust.sdk;

public abstract class XArbkKFZipC {
}
