// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves: only what
// ActivityMainBinding uses.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
