/*
 * Feeds a RecyclerView of favourite newspapers with banner ad rows placed at fixed adapter
 * positions. While the owning NewspaperActivity has an action mode open, only newspaper rows are
 * shown and they can be dragged. getItemCount, getItemViewType/isAdPosition and getCursorPosition
 * share mNewspapers and mAdPositions and must agree. Each adapter position is either an ad row or
 * maps to an index into mNewspapers by subtracting the ad rows before it. Drags swap entries in
 * that list directly, and persistChanges then writes the resulting order to NewspaperFavoriteDb as
 * consecutive sort ids on a background task.
 */
package se.welriro.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ads.BannerAdView;

import se.welriro.NewspaperActivity;
import se.welriro.NewspaperApplication;
import se.welriro.R;
import se.welriro.common.view.GripView;
import se.welriro.data.Newspaper;
import se.welriro.database.NewspaperFavoriteDb;
import se.welriro.handler.PreferenceHandler;
import se.welriro.itemtouchhelper.ItemTouchHelperAdapter;
import se.welriro.itemtouchhelper.ItemTouchHelperViewHolder;
import se.welriro.itemtouchhelper.OnStartDragListener;
import se.welriro.util.GlobalConstants;

public class NewspaperFavoriteAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    /**
     * View types returned by getItemViewType; onCreateViewHolder builds a BannerAdViewHolder for
     * AD_TYPE and a NewspaperHolder for anything else.
     */
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 2;

    private List<Newspaper> mNewspapers = new ArrayList<Newspaper>();
    private List<BannerAdView> mBannerAds = new ArrayList<BannerAdView>();
    private ItemClickListener mClickListener;
    private Context mContext;
    /**
     * Parallel lists: the code at index i of mUSStateValues is displayed as the name at index i of
     * mUSStateNames.
     */
    private List<String> mUSStateNames;
    private List<String> mUSStateValues;
    private String mStateSelected;
    private boolean mShowFlags;
    private final OnStartDragListener mDragStartListener;
    /**
     * Zero-width, zero-height params shared by every holder whose flag is hidden, so the flag
     * takes no space in the row.
     */
    private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, 0);
    /**
     * Ad positions are used 1-based by isAdPosition (row position + 1 must match). The loops that
     * stop at the first larger entry assume ascending order, and isAdPosition reads the first
     * entry, so the list must not be empty.
     */
    private List<Integer> mAdPositions;

    public NewspaperFavoriteAdapter(Context context, OnStartDragListener dragStartListener, List<String> usStateNames, List<String> usStateValues, String stateSelected) {
        mContext = context;
        mDragStartListener = dragStartListener;
        mUSStateNames = usStateNames;
        mUSStateValues = usStateValues;
        mStateSelected = stateSelected;
        // The flag preference is read only here, so a later change takes effect only with a new
        // adapter.
        mShowFlags = PreferenceHandler.showFlags(null, context);
        mAdPositions = Arrays.asList(GlobalConstants.BANNER_AD_POSITIONS);
    }

    /**
     * Subtracts the number of ad positions not greater than the given position; in action mode no
     * ads exist, so the position is returned unchanged. With ad positions 3 and 10, row 2 (an ad)
     * maps to 2, row 3 to 2 and row 10 to 8. mContext must be a NewspaperActivity for this cast to
     * succeed.
     */
    public int getCursorPosition(int position) {
        int adjustedPosition = 0;
        if (((NewspaperActivity) mContext).mActionMode != null) {
            // we don't show ads
            adjustedPosition = position;
        } else {
            int counter = 0;
            for (Integer adPosition : mAdPositions) {
                if (position >= adPosition) {
                    ++counter;
                } else {
                    // no need to continue
                    break;
                }
            }
            adjustedPosition = position - counter;
        }
        return adjustedPosition;
    }

    /**
     * Returns null when the mapped index is outside the list. Ad rows are not filtered out: an ad
     * row yields the newspaper that the following content row maps to.
     */
    public Newspaper getItem(int position) {
        Newspaper newspaper;
        try {
            newspaper = mNewspapers.get(getCursorPosition(position));
        } catch (IndexOutOfBoundsException e) {
            newspaper = null;
        }
        return newspaper;
    }

    /**
     * Counts content rows plus the ad rows placed among them. With ad positions 3 and 10, 5
     * favourites give 6 rows (ad at 2) and 9 give 11 (ads at 2 and 9). 8 give only 9, because the
     * second ad would have no favourite after it.
     */
    @Override
    public int getItemCount() {
        if (((NewspaperActivity) mContext).mActionMode != null) {
            // we don't show ads
            return mNewspapers.size();
        }
        int counter = 0;
        int itemCount = mNewspapers.size();
        for (Integer adPosition : mAdPositions) {
            // A list shorter than the first ad position still gets one ad after its last
            // favourite, e.g. 1 favourite with a first position of 3 gives 2 rows. An empty list
            // gets no ad.
            if (counter == 0 && itemCount > 0 && itemCount < adPosition) {
                return mNewspapers.size() + 1;
            }
            // A later ad row is counted only when favourites follow it.
            if (itemCount + counter < adPosition) {
                // no need to continue
                break;
            }
            ++counter;
        }
        return itemCount + counter;
    }

    /**
     * In action mode every row is content, matching the plain list size that getItemCount returns
     * then.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = CONTENT_TYPE;

        if (((NewspaperActivity) mContext).mActionMode != null) {
            // we don't show ads
            viewType = CONTENT_TYPE;
        } else {
            viewType = isAdPosition(position) ? AD_TYPE : CONTENT_TYPE;
        }
        return viewType;
    }

    /**
     * Ignores action mode; getItemViewType checks that before calling this.
     */
    public boolean isAdPosition(int position) {
        boolean isAd = false;

        int itemCount = mNewspapers.size();
        // Mirrors the short-list case in getItemCount: with 1 favourite and a first ad position of
        // 3, row 1 is the ad.
        if (itemCount > 0 && itemCount < mAdPositions.get(0) && itemCount == position) {
            // check for 1st ad
            isAd = true;
        } else {
            // Row 2 is an ad when 3 is in the list, because stored positions are 1-based.
            isAd = mAdPositions.contains(position + 1);
        }
        return isAd;
    }

    /**
     * Content rows are filled from mNewspapers through getCursorPosition. An ad row takes the
     * banner whose index equals the number of ad rows before it.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // decide Newspaper or Ad holder
        if (viewType == CONTENT_TYPE) {
            NewspaperHolder newspaperHolder = (NewspaperHolder) holder;
            // Newspaper
            final Newspaper newspaper = mNewspapers.get(getCursorPosition(position));
            // A state subtitle is shown only when the newspaper has a US state value and the
            // selected filter equals the all-states or top string resource. In every other case
            // the name goes in the one-row title.
            if (newspaper.getUsState() != null && newspaper.getUsState().length() > 0 && mStateSelected != null && (mStateSelected.equals(mContext.getString(R.string.states_all)) || mStateSelected.equals(mContext.getString(R.string.states_top)))) {
                String displayState = "";
                boolean firstOccurrence = true;
                // Splits on commas together with any surrounding whitespace, so "NY , CA" yields
                // "NY" and "CA".
                for (String state : Arrays.asList(newspaper.getUsState().split("\\s*,\\s*"))) {
                    // Only two-character parts are kept. A code that is missing from
                    // mUSStateValues is shown as the code itself.
                    if (state.length() == 2) {
                        int index = mUSStateValues.indexOf(state);
                        if (index != -1) {
                            state = mUSStateNames.get(index);
                        }
                        if (firstOccurrence) {
                            displayState += state;
                            firstOccurrence = false;
                        } else {
                            displayState += ", " + state;
                        }
                    }
                }
                // If no part qualified, the row falls back to the one-row title layout.
                if (displayState.length() > 0) {
                    newspaperHolder.titleOneRowView.setText("");
                    newspaperHolder.titleTwoRowsView.setText(newspaper.getName());
                    newspaperHolder.subtitleView.setText(displayState);
                } else {
                    newspaperHolder.titleOneRowView.setText(newspaper.getName());
                    newspaperHolder.titleTwoRowsView.setText("");
                    newspaperHolder.subtitleView.setText("");
                }
            } else {
                newspaperHolder.titleOneRowView.setText(newspaper.getName());
                newspaperHolder.titleTwoRowsView.setText("");
                newspaperHolder.subtitleView.setText("");
            }

            if (((NewspaperApplication) mContext.getApplicationContext()).isWorldNewspaperVersion()) {
                if (mShowFlags) {
                    // The drawable is looked up by the name flag_ plus the lower-cased country
                    // code; Locale.ENGLISH keeps the lower-casing independent of the device
                    // language. getIdentifier returns 0 when no such drawable exists, which
                    // selects flag_empty.
                    int imgResourceId = mContext.getResources().getIdentifier("flag_" + newspaper.getCountry().toLowerCase(Locale.ENGLISH), "drawable", mContext.getPackageName());
                    if (imgResourceId > 0) {
                        newspaperHolder.flagView.setImageResource(imgResourceId);
                    } else {
                        newspaperHolder.flagView.setImageResource(R.drawable.flag_empty);
                    }
                } else {
                    newspaperHolder.flagView.setLayoutParams(mLayoutParams);
                    newspaperHolder.flagView.setImageResource(0);
                }
            } else {
                newspaperHolder.flagView.setLayoutParams(mLayoutParams);
                newspaperHolder.flagView.setImageResource(0);
            }

            // A new listener replaces the previous one on each bind. Pressing the grip starts the
            // drag through mDragStartListener, release calls performClick, and returning false
            // leaves the event unconsumed.
            newspaperHolder.dragView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(newspaperHolder);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    return false;
                }
            });
            if (((NewspaperActivity) mContext).mActionMode != null) {
                // the drag handle is only shown in selection mode
                newspaperHolder.dragView.setVisibility(View.VISIBLE);
            } else {
                newspaperHolder.dragView.setVisibility(View.GONE);
            }
        } else if (getItemViewType(position) == AD_TYPE) {
            // decide no-of-ad
            BannerAdViewHolder bannerAdViewHolder = (BannerAdViewHolder) holder;
            boolean adIsShown = false;
            ViewGroup viewGroup = bannerAdViewHolder.adCardView;
            // Number of ad rows before this one, used as the banner index: with ad positions 3 and
            // 10, row 9 gives 9 - 8 = 1, the second banner.
            int bannerAdIndex = position - getCursorPosition(position);
            if (!mBannerAds.isEmpty() && mBannerAds.size() > bannerAdIndex) {
                try {
                    BannerAdView bannerAd = mBannerAds.get(bannerAdIndex);
                    viewGroup.setVisibility(View.VISIBLE);
                    if (viewGroup.getChildCount() > 0) {
                        viewGroup.removeAllViews();
                    }
                    // A view can have only one parent, and a banner may still sit in another
                    // holder's card. addView would throw IllegalStateException if it were not
                    // detached first.
                    if (bannerAd.getParent() != null) {
                        ((ViewGroup)bannerAd.getParent()).removeView(bannerAd);
                    }
                    viewGroup.addView(bannerAd);
                    adIsShown = true;
                } catch (IndexOutOfBoundsException e) {

                }
            }
            // With no banner for this index (none set, or fewer banners than ad rows) the card is
            // hidden.
            if (!adIsShown) {
                viewGroup.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == AD_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_ad, parent, false);
            viewHolder = new BannerAdViewHolder(view);
        } else {
            // Content rows are inflated without a parent, so layout params from the row's root
            // element are not applied. Ad rows use the parent with attachToRoot false.
            View view = View.inflate(parent.getContext(), R.layout.list_item, null);
            viewHolder = new NewspaperHolder(view);
        }
        return viewHolder;
    }

    /**
     * The grip is visible only in action mode, where no ads are shown, so adapter positions equal
     * list indices and can be swapped directly.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(mNewspapers, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Swipe dismissal leaves the list unchanged.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Drags change the order only in memory; this writes it to the database off the main thread.
     * The cast holds because mNewspapers starts as an ArrayList and setListContent only accepts
     * one.
     */
    public void persistChanges() {
        new PersistSortOrderTask().execute((ArrayList<Newspaper>) mNewspapers);
    }

    /**
     * Does not notify the adapter; the banners appear when ad rows are next bound. The banner at
     * index i fills the (i+1)-th ad row.
     */
    public void setBannerAds(List<BannerAdView> ads) {
        mBannerAds = ads;
    }

    public void setClickListener(ItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    // wrapper for data set changed for which i call notify data set changed
    public void setListContent(ArrayList<Newspaper> data) {
        mNewspapers = data;
        notifyDataSetChanged();
    }

    // Listener for the recycler view cell ui, aka listener for ViewHolder
    public interface ItemClickListener {
        /**
         * The positions passed are adapter positions, which include ad rows outside action mode;
         * getItem maps them to newspapers.
         */
        void onClick(View v, int position);
        void onLongClick(View v, int position);
    }

    /**
     * Holds the views of one newspaper row and forwards clicks and long clicks to the adapter's
     * ItemClickListener.
     */
    class NewspaperHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener, ItemTouchHelperViewHolder {
        ImageView flagView;
        TextView titleOneRowView;
        TextView titleTwoRowsView;
        TextView subtitleView;
        GripView dragView;

        NewspaperHolder(View itemView) {
            super(itemView);
            flagView = (ImageView) itemView.findViewById(R.id.flag);
            titleOneRowView = (TextView) itemView.findViewById(R.id.title_one_row);
            titleTwoRowsView = (TextView) itemView.findViewById(R.id.title_two_rows);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            dragView = (GripView) itemView.findViewById(R.id.drag);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the layout is updating;
                // that value is passed on unchanged.
                mClickListener.onClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mClickListener != null) {
                mClickListener.onLongClick(v, getAdapterPosition());
            }
            // Returns true even without a listener, so a long press is always consumed.
            return true;
        }

        /**
         * These drag hooks are empty, so a row looks the same while it is being dragged.
         */
        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }

    /**
     * Holds the card into which onBindViewHolder places a banner view.
     */
    class BannerAdViewHolder extends RecyclerView.ViewHolder {
        ViewGroup adCardView;

        BannerAdViewHolder(View bannerAdView) {
            super(bannerAdView);
            adCardView = bannerAdView.findViewById(R.id.ad_card_view);
        }
    }

    /**
     * Assigns sort ids 0, 1, 2 and so on in list order. Null entries are skipped without using up
     * an id, so the ids stay consecutive.
     */
    private class PersistSortOrderTask extends AsyncTask<ArrayList<Newspaper>, Void, String> {
        @Override
        protected String doInBackground(ArrayList<Newspaper>... params) {
            int sortId = 0;
            for (Newspaper newspaper : params[0]) {
                if (newspaper != null) {
                    NewspaperFavoriteDb.updateSortId(mContext, newspaper.getId(), sortId);
                    ++sortId;
                }
            }
            return "OK";
        }
    }
}
