package quadelia.playwithdb.utilities;

/**
 * The adapter side of {@link ItemTouchCallback}: told about each step of a drag, a swipe, and the
 * end of a drag.
 */
public interface ItemTouchAdapter {

    /**
     * Called for each step of a drag; returns true when the item was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * ItemTouchCallback turns swiping off, so it does not call this method in practice.
     */
    void onItemDismissed(int position);

    /**
     * Called once when a drag that moved the item ends: from is where the drag started, to where
     * the item was dropped.
     */
    void onDragFinished(Integer from, Integer to);
}
