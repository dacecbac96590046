/*
 * Declares an empty abstract type with no fields, methods or behaviour.
 */
package com.cocos.game;

public abstract class CocosGamePlaceholder {
}
