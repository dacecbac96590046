package viewutil;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewFinder {
    /**
     * Finds the view with the id among the children of the root (not the root itself), or null.
     */
    public static View findChildView(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            View view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
