/*
 * Supplies a list view with country rows, each showing a name and a flag image. The rows can be
 * narrowed to countries whose continent contains a given text, or to favorites only. The
 * constructor copies the passed countries and at once starts the nested filter. performFiltering
 * builds the list to show, and publishResults swaps it in, refreshes the list, writes the count
 * label and toggles the empty-favorites view. Until the first results are published, the shown
 * list is empty, so getCount returns zero.
 */
package se.welriro.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.welriro.R;
import se.welriro.data.Country;

public class CountryEntryAdapter extends BaseAdapter implements Filterable {
	private List<Country> allCountries = new ArrayList<>();
	/**
	 * Rows, getCount and getItem read only this list; after an empty filter text it is the very
	 * same list object as allCountries.
	 */
	private List<Country> filteredCountries = new ArrayList<>();
	private Context context;
	private int layoutResourceId = R.layout.country_list_item;
	private boolean mIsFavoriteList;
	private ContinentFilter filter;
	private TextView countryCountView;
	private TextView emptyFavoriteListView;
	/**
	 * Holds the last published filter text; publishResults compares each new text against it to
	 * choose between a plain change notice and an invalidation.
	 */
	private String mFilteredContintent = "";
	private class ContinentFilter extends Filter {
		  @Override
		  protected FilterResults performFiltering(CharSequence prefix) {
			  // Recorded while filtering, before publishResults runs, so isFavoriteList can change
			  // before the shown rows do.
			  mIsFavoriteList = prefix.equals(context.getString(R.string.fav));
		    FilterResults results = new FilterResults();

		    
		    // A text equal to the favorites string keeps only favorites; any other non-empty text
		    // keeps countries whose continent contains it as a substring, not only as a whole
		    // word.
		    if (prefix.toString().length() > 0) {
			    ArrayList<Country> fCountries = new ArrayList<>();
			    for (int i = 0, l = allCountries.size(); i < l; i++) {
			      Country country = allCountries.get(i);
			      if (prefix.equals(context.getString(R.string.fav))) {
			    	if (country.isFavorite())
			    		fCountries.add(country);
			      } else if (country.getContinent().contains(prefix))
			        fCountries.add(country);
			    }  
			    results.count = fCountries.size();
			    results.values = fCountries;
		    } else {
		      // An empty text shows every country by handing over allCountries itself rather than
		      // a copy.
		      synchronized(this) {
		        results.values = allCountries;
		        results.count = allCountries.size();
		      }
		    }
		    return results;
		  }
		  
		  @SuppressWarnings("unchecked")
		  @Override
		  protected void publishResults(CharSequence prefix, FilterResults results) {
			  
		    // NOTE: this function is *always* called from the UI thread.
		    filteredCountries = (ArrayList<Country>)results.values;
		    
		    // The constructor stores the starting text before filtering, so the first publish
		    // takes the change branch; switching to another text invalidates the list instead.
		    if (mFilteredContintent.equals(prefix))
			    notifyDataSetChanged();
		    else
		    	notifyDataSetInvalidated();
		    mFilteredContintent = prefix.toString();
		    // Writes, for example, "12 <of> 50": the shown count, the localized of-string, then
		    // the size of the full list.
		    countryCountView.setText(String.format(Locale.getDefault(), "%d %s %d", results.count, context.getString(R.string.of), allCountries.size()));
			if (emptyFavoriteListView != null) {
			
				emptyFavoriteListView.setVisibility(View.GONE);
				// The empty-favorites view becomes visible only when the favorites filter yields
				// zero rows; every other outcome leaves it hidden.
				if (mFilteredContintent.equals(context.getString(R.string.fav)) && results.count == 0)
					emptyFavoriteListView.setVisibility(View.VISIBLE);
			}
		  }
		}

	public CountryEntryAdapter(Context context, List<Country> countries, TextView countryCountView, TextView emptyFavoriteListView, String filteredByContinet) {
		this.context = context;
		// The passed list is copied, so later changes to it are not seen here; setAllCountries, by
		// contrast, keeps the given list itself.
		this.allCountries.addAll(countries);
		this.countryCountView = countryCountView;
		this.emptyFavoriteListView = emptyFavoriteListView;
		this.mFilteredContintent = filteredByContinet;
		getFilter().filter(filteredByContinet);
	}

	@Override
	public int getCount() {
		return filteredCountries.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null){
            filter = new ContinentFilter();
        }
        return filter;
	}

	@Override
	public Object getItem(int position) {
		return filteredCountries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryEntryHolder holder;
		
		if (convertView == null) {
			// Inflation requires the context to be an Activity; any other Context type fails this
			// cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
			holder = new CountryEntryHolder();
			holder.titleView = (TextView)convertView.findViewById(R.id.country_text);
			holder.imageView = (ImageView)convertView.findViewById(R.id.flag);
			convertView.setTag(holder);
		} else
			holder = (CountryEntryHolder)convertView.getTag();
		
		
		
		Country country = filteredCountries.get(position);
		holder.titleView.setText(country.getName());
		// The flag is looked up by name, so code "SE" gives drawable "flag_se". getIdentifier
		// yields 0 when no such drawable exists, and the image is then cleared so a recycled row
		// keeps no old flag.
		int resourceId = context.getResources().getIdentifier("flag_" + country.getCode().toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
		
		
		if (resourceId > 0) {
			holder.imageView.setImageResource(resourceId);
		} else {
			holder.imageView.setImageDrawable(null);
		}
		return convertView;
	}

	private static class CountryEntryHolder {
	    TextView titleView;
		ImageView imageView;
	}
	
	public boolean isFavoriteList() {
		return mIsFavoriteList;
	}
	
	/**
	 * Replaces the full list without filtering again; the shown rows and the count change only on
	 * the next filter call.
	 */
	public void setAllCountries(List<Country> allCountries) {
		this.allCountries = allCountries;
	}
	
}
