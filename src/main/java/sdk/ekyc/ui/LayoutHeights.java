package sdk.ekyc.ui;

/**
 * Pixel heights of the oval screen's three rows, measured from the laid-out camera preview.
 */
public class LayoutHeights {
    public final int topHeight;
    public final int middleHeight;
    public final int bottomHeight;

    public LayoutHeights(int topHeight, int middleHeight, int bottomHeight) {
        this.topHeight = topHeight;
        this.middleHeight = middleHeight;
        this.bottomHeight = bottomHeight;
    }
}
