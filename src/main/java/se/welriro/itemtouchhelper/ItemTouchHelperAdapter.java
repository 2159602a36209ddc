package se.welriro.itemtouchhelper;

/**
 * An adapter whose rows an ItemTouchHelper moves.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
