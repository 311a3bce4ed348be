/*
 * Keeps a StateListener and a start and end index that both begin at -1, and declares callbacks
 * for rotation, drag position and border changes.
 */
package net.torvonia.app.xstapp.messagelist.imageedit;

public class EditStateHolder {
    private StateListener listener;
    private int startIndex;
    private int endIndex;

    public EditStateHolder(StateListener listener) {
        this.listener = listener;
        startIndex = -1;
        endIndex = -1;
    }

    public interface StateListener {
        void onRotateChanged(float rotation);

        void onDrag(float newX, float newY);

        void onBorderChanged(boolean hasBorder);
    }
}
