// Shared by the support-v13 pager adapter replacements: moves the visible hint to the new primary page.
package android.support.v13.app;

import android.app.Fragment;

final class PagerFragments {
    private PagerFragments() {
    }

    static void setPrimary(Fragment current, Fragment next) {
        if (next == current) {
            return;
        }
        if (current != null) {
            current.setMenuVisibility(false);
            current.setUserVisibleHint(false);
        }
        if (next != null) {
            next.setMenuVisibility(true);
            next.setUserVisibleHint(true);
        }
    }
}
