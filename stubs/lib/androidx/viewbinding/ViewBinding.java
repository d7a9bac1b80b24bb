/* Stand-in for androidx.viewbinding, which Maven Central does not serve: the member the bindings call. */
package androidx.viewbinding;

import android.view.View;

/** A generated binding: holds the views of one layout. */
public interface ViewBinding {
  View getRoot();
}
