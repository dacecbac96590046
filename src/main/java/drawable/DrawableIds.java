/*
 * Holds one public, non-final static int that any caller can read or overwrite.
 */
package drawable;

public abstract class DrawableIds {
    public static int abc_vector_test = 2131165268;
}
