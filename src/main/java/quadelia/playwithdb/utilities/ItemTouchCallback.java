package quadelia.playwithdb.utilities;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical drag-to-reorder for a RecyclerView. Drags start from a handle
 * (ItemTouchHelper.startDrag), not from a long press; swiping is off.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    // Positions of the drag in progress; -1 while no move has happened.
    private int dragFrom = -1;
    private int dragTo = -1;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up and down only; the swipe flags are 0.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // NO_POSITION shows up while a holder is being removed or the adapter is changing; such a
        // step is refused.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        boolean moved = adapter.onItemMove(from, to);
        if (moved) {
            // The start is kept from the first step, the end follows the latest one.
            if (dragFrom == -1) {
                dragFrom = from;
            }
            dragTo = to;
        }
        // Returning false tells ItemTouchHelper the item did not move.
        return moved;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView runs once when the dragged item is let go; only a drag that moved it reports.
        if (dragFrom != -1 && dragTo != -1) {
            int from = dragFrom;
            int to = dragTo;
            // Reset before the callback, so the next drag starts clean even if onDragFinished
            // throws.
            dragFrom = -1;
            dragTo = -1;
            adapter.onDragFinished(from, to);
        }
    }
}
