/*
 * Binds newspaper rows from a cursor into a RecyclerView and inserts banner ad rows at fixed
 * one-based positions taken from a shared constants array. Once an ad precedes a row, adapter
 * positions and cursor rows differ. getCursorPosition, getItemCount, isAdPosition and
 * getItemViewType therefore all derive from the same position list, and binding picks a newspaper
 * holder or an ad holder by view type. Ad views are handed in through setBannerAds and moved into
 * the ad card when bound. Clicks go to an optional listener with adapter positions, which still
 * count ad rows.
 */
package se.welriro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ads.BannerAdView;

import se.welriro.NewspaperApplication;
import se.welriro.R;
import se.welriro.data.Newspaper;
import se.welriro.database.NewspaperDb;
import se.welriro.handler.PreferenceHandler;
import se.welriro.util.GlobalConstants;

@SuppressWarnings("deprecation")
public class NewspaperCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 2;
    private ItemClickListener mClickListener;
    private List<BannerAdView> mBannerAds = new ArrayList<>();
    /**
     * A zero-by-zero size applied to the flag image to collapse it when flags are off.
     */
    private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, 0);
    /**
     * Positions are one-based. The counting loops stop at the first position that is too large, so
     * the list must be in ascending order.
     */
    private List<Integer> mAdPositions;
    private boolean mShowFlags;
    private List<String> mUSStateNames;
    private List<String> mUSStateValues;
    private String mStateSelected;

    public NewspaperCursorAdapter(Context context, Cursor cursor, List<String> usStateNames, List<String> usStateValues, String stateSelected) {
        super(context, cursor);
        this.mUSStateNames = usStateNames;
        this.mUSStateValues = usStateValues;
        this.mStateSelected = stateSelected;
        // The flag preference is read once, so later changes to it do not reach this adapter.
        this.mShowFlags = PreferenceHandler.showFlags(null, getContext());
        this.mAdPositions = Arrays.asList(GlobalConstants.BANNER_AD_POSITIONS);
    }

    /**
     * Sets the ad positions, but none of the state lists or the flag setting that binding reads.
     */
    public NewspaperCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.mAdPositions = Arrays.asList(GlobalConstants.BANNER_AD_POSITIONS);
    }

    public void setBannerAds(List<BannerAdView> bannerAds) {
        this.mBannerAds = bannerAds;
    }

    @Override
    public int getCursorPosition(int itemPosition) {
        // Counts the ad positions at or below this index. With positions 3 and 10, item 3 passes
        // one ad and maps to cursor row 2, while item 2, the ad row itself, also maps to row 2.
        int adSpace = 0;

        for (int adPosition : mAdPositions) {
            if (itemPosition >= adPosition) {
                adSpace = adSpace + 1;
            } else {
                break;
            }
        }

        return itemPosition - adSpace;
    }

    public Cursor getItem(int position) {
        // The cursor is moved only while it is open; a null or closed cursor is returned as is, so
        // callers must check it.
        if (getCursor() != null && !getCursor().isClosed()) {
            int cursorPosition = getCursorPosition(position);
            getCursor().moveToPosition(cursorPosition);
        }
        return getCursor();
    }

    @Override
    public int getItemCount() {
        int contentCount = super.getItemCount();

        // Adds an ad each time the rows plus the ads already counted reach the slot just before
        // it, so an ad can end the list. With positions 3 and 10 and two rows, 2 >= 2 adds one ad
        // and 3 >= 9 fails, giving 3 items; with one row, no ad is shown.
        int adSpace = 0;
        for (int adPosition : mAdPositions) {
            if (contentCount + adSpace >= adPosition - 1) {
                adSpace = adSpace + 1;
            } else {
                break;
            }
        }

        return contentCount + adSpace;
    }

    @Override
    public int getItemViewType(int position) {
        if (isAdPosition(position)) {
            return AD_TYPE;
        } else {
            return CONTENT_TYPE;
        }
    }

    @Override
    public boolean isAdPosition(int position) {
        // The position list is one-based while adapter positions start at zero, hence the plus
        // one.
        return mAdPositions.contains(position + 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {

        if (getItemViewType(position) == CONTENT_TYPE) {
            NewspaperHolder newspaperHolder = (NewspaperHolder) holder;

            Newspaper newspaper = NewspaperDb.cursorToNewspaper(cursor);

            // State subtitles appear only when the chosen state is the all-states or top choice.
            // The two-argument constructor leaves the choice null, so its rows never get one.
            if (newspaper.getUsState() != null && newspaper.getUsState().length() > 0 && mStateSelected != null &&
                    (mStateSelected.equals(getContext().getString(R.string.states_all)) || mStateSelected.equals(getContext().getString(R.string.states_top)))) {
                String subtitle = "";
                boolean first = true;
                // Splits on commas with any surrounding spaces and keeps only two-character
                // pieces. A code found in the values list is replaced by the name at the same
                // index, and an unknown code is shown as is. For "AB , xyz,CD" the subtitle is
                // built from AB and CD only.
                for (String s : Arrays.asList(newspaper.getUsState().split("\\s*,\\s*"))) {
                    if (s.length() == 2) {
                        int usStateIndex = mUSStateValues.indexOf(s);
                        if (usStateIndex != -1)
                            s = mUSStateNames.get(usStateIndex);
                        subtitle = (first ? "" : subtitle + ", ") + s;
                        first = false;
                    }
                }
                // With a subtitle, the name moves to the two-row title and the one-row title is
                // blanked. Every branch sets all three texts, so recycled holders keep no stale
                // text.
                if (subtitle.length() > 0) {
                    newspaperHolder.titleOneRowView.setText("");
                    newspaperHolder.titleTwoRowsView.setText(newspaper.getName());
                    newspaperHolder.subtitleView.setText(subtitle);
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

            if (((NewspaperApplication) getContext().getApplicationContext()).isWorldNewspaperVersion() && mShowFlags) {
                // Looks up a drawable named flag_ plus the lowercased country code, and falls back
                // to the empty flag when getIdentifier returns 0.
                int resourceId = getContext().getResources().getIdentifier("flag_" + newspaper.getCountry().toLowerCase(Locale.ENGLISH), "drawable", getContext().getPackageName());
                newspaperHolder.flagView.setImageResource((resourceId > 0) ? resourceId : R.drawable.flag_empty);
            } else {
                // Without flags, the image is collapsed to zero size and cleared.
                newspaperHolder.flagView.setLayoutParams(mLayoutParams);
                newspaperHolder.flagView.setImageResource(0);
            }
        } else if (getItemViewType(position) == AD_TYPE) {
            BannerAdViewHolder bannerAdViewHolder = (BannerAdViewHolder) holder;
            // The number of ads before this row serves as the ad's index. With positions 3 and 10,
            // adapter position 9 maps to cursor row 8, giving ad index 1, while position 2 gives
            // index 0.
            int bannerAdIndex = position - getCursorPosition(position);
            ViewGroup adCardView = bannerAdViewHolder.adCardView;
            boolean adLoaded = false;
            if (!mBannerAds.isEmpty() && mBannerAds.size() > bannerAdIndex) {
                try {
                    BannerAdView ad = mBannerAds.get(bannerAdIndex);

                    adCardView.setVisibility(View.VISIBLE);
                    // The card is emptied first so a recycled holder never shows two ads.
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }

                    // A View can have only one parent, so an ad still attached to an earlier card
                    // is detached before it is added here.
                    if (ad.getParent() != null) {
                        ((ViewGroup) ad.getParent()).removeView(ad);
                    }

                    adCardView.addView(ad);
                    adLoaded = true;
                } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                }
            }
            // When there is no ad for this index, the card is hidden.
            if (!adLoaded) {
                adCardView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AD_TYPE) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_banner_ad, parent, false);

            return new BannerAdViewHolder(view);
        } else {
            // Content rows are inflated without a parent, so the layout parameters of the layout's
            // root are not applied.
            View view = View.inflate(parent.getContext(), R.layout.list_item, null);
            return new NewspaperHolder(view);
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    class NewspaperHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView titleOneRowView;
        TextView titleTwoRowsView;
        TextView subtitleView;
        ImageView flagView;

        NewspaperHolder(View itemView) {
            super(itemView);
            flagView = (ImageView) itemView.findViewById(R.id.flag);
            titleOneRowView = (TextView) itemView.findViewById(R.id.title_one_row);
            titleTwoRowsView = (TextView) itemView.findViewById(R.id.title_two_rows);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition counts ad rows, so the listener must map it through
            // getCursorPosition or getItem to reach the cursor row.
            if (mClickListener != null) mClickListener.onClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (mClickListener != null)
                mClickListener.onLongClick(view, getAdapterPosition());

            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    class BannerAdViewHolder extends RecyclerView.ViewHolder {

        ViewGroup adCardView;

        BannerAdViewHolder(View itemView) {
            super(itemView);
            adCardView = (ViewGroup) itemView.findViewById(R.id.ad_card_view);
        }
    }
}
