package se.welriro.itemtouchhelper;

/**
 * A row that is told when an ItemTouchHelper picks it up and puts it down.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
