/*
 * Stand-in for the data-binding library's android.databinding.ViewDataBinding, which no registry
 * here serves: the base of a hand-written binding that holds the root view of a bound layout.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(final View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
