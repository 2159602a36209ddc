/*
 * Turns a list of newspapers into list rows showing the name, an optional line of US state names
 * and an optional country flag. The constructor reads the state code and name arrays and two
 * preferences once. getView applies them when it fills each row and reuses the holder stored on
 * recycled rows.
 */
package se.welriro.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import se.welriro.NewspaperApplication;
import se.welriro.R;
import se.welriro.data.Newspaper;
import se.welriro.handler.PreferenceHandler;

@SuppressLint("UseSparseArrays")
public class NewspaperEntryAdapter extends ArrayAdapter<Newspaper> {
	Context context;
	int layoutResourceId;
	List<Newspaper> newspapers = new ArrayList<>();
	HashMap<Integer, Boolean> selected = new HashMap<>();
	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, 0);
	private boolean mFavoriteList;
	private String savedUsState;
	List<String> usStateValues;
	List<String> usStateNames;
	private boolean mShowFlags;

	public NewspaperEntryAdapter(Context context, int layoutResourceId, List<Newspaper> newspapers, boolean isFavoriteList) {
		super(context, layoutResourceId, newspapers);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.newspapers = newspapers;
		this.mFavoriteList = isFavoriteList;
		// The values and names arrays are paired by index: the code at index i is shown as the
		// name at index i.
		this.usStateValues = Arrays.asList(context.getResources().getStringArray(R.array.us_state_array_values));
		this.usStateNames = Arrays.asList(context.getResources().getStringArray(R.array.us_state_array));
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Both preferences are read only here, so rows keep the old state choice and flag setting
		// until a new adapter is made.
		savedUsState = mPreferences.getString("savedUSState", "ALL");
		mShowFlags = PreferenceHandler.showFlags(mPreferences, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewspaperEntryHolder holder;
		View row = convertView;
		
		if (row == null) {
			// The context must be an Activity for this cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new NewspaperEntryHolder();
			holder.titleOneRowView = (TextView)row.findViewById(R.id.title_one_row);
			holder.titleTwoRowsView = (TextView)row.findViewById(R.id.title_two_rows);
			holder.subtitleView = (TextView)row.findViewById(R.id.subtitle);
			holder.flagView = (ImageView)row.findViewById(R.id.flag);
			row.setTag(holder);
		} else
			holder = (NewspaperEntryHolder)row.getTag();
		
		Newspaper newspaper = newspapers.get(position);

		// Favorite lists always get state subtitles; other lists get them only when the saved
		// state matches the all or top string, ignoring case.
		if (newspaper.getUsState() != null && newspaper.getUsState().length() > 0 && (mFavoriteList || savedUsState.equalsIgnoreCase(context.getString(R.string.states_all)) || savedUsState.equalsIgnoreCase(context.getString(R.string.states_top)))) {
			
			String subtitle = "";
			boolean first = true;
			// Pieces are split on commas with any surrounding spaces, and only two-character codes
			// are kept. Unknown codes are shown unchanged, and all pieces are joined by comma and
			// space.
			for (String s : Arrays.asList(newspaper.getUsState().split("\\s*,\\s*"))) {
				if (s.length() == 2) {
					int usStateIndex = usStateValues.indexOf(s);
					if (usStateIndex != -1)
						s = usStateNames.get(usStateIndex);
					subtitle = (first ? "" : subtitle + ", ") + s;
					first = false;
				}
			}
			// When no piece is two characters long, the subtitle stays empty and the name falls
			// back to the one-row title.
			if (subtitle.length() > 0) {
				holder.titleOneRowView.setText("");
				holder.titleTwoRowsView.setText(newspaper.getName());
				holder.subtitleView.setText(subtitle);

			} else {
				holder.titleOneRowView.setText(newspaper.getName());
				holder.titleTwoRowsView.setText("");
				holder.subtitleView.setText("");
			}
		} else {
			holder.titleOneRowView.setText(newspaper.getName());
			holder.titleTwoRowsView.setText("");
			holder.subtitleView.setText("");
		}

		// Flags show only in the world build with the flag setting on; otherwise the image is
		// shrunk to zero size and cleared.
		if (((NewspaperApplication) context.getApplicationContext()).isWorldNewspaperVersion() && mShowFlags) {
			// Looks up the drawable by name, so country code "SE" gives flag_se, and the empty
			// flag is used when none is found.
			int resourceId = context.getResources().getIdentifier("flag_" + newspaper.getCountry().toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
			if (resourceId > 0) {
				holder.flagView.setImageResource(resourceId);
			} else {
				holder.flagView.setImageResource(R.drawable.flag_empty);
			}
		} else {
			holder.flagView.setLayoutParams(mLayoutParams);
			holder.flagView.setImageResource(0);
		}

		return row;
	}

	static class NewspaperEntryHolder {
		TextView titleOneRowView;
		TextView titleTwoRowsView;
		TextView subtitleView;
		ImageView flagView;
	}
}
