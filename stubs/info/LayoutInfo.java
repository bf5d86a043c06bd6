// Stand-in for the window library's layout info: the display features (folds, hinges) of a window.
package info;

import java.util.List;

public final class LayoutInfo {
    public final List displayFeatures;

    public LayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
