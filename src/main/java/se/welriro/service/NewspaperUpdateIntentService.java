/*
 * Keeps the local country and newspaper tables in line with one JSON document fetched from a web
 * service, then tells the app by broadcast whether anything changed. onHandleIntent clears the
 * shared mError flag and calls syncLocalNewspapersWithServerNewspapers. That method reads the
 * locale preference, fetches the data with getAllServerData and passes the same JSON string first
 * to updateCountries and then to updateNewspapers. Each update method inserts rows the server has
 * and the device lacks, rewrites rows whose fields differ, and deletes local rows the server no
 * longer lists. Any of the three steps can set mError, which the final broadcast reports next to
 * the changed flag.
 */
package se.welriro.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.welriro.data.Country;
import se.welriro.data.Newspaper;
import se.welriro.database.CountryDb;
import se.welriro.database.MyContentProvider;
import se.welriro.database.NewspaperDb;
import se.welriro.database.NewspaperFavoriteDb;
import se.welriro.handler.PreferenceHandler;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NewspaperUpdateIntentService extends IntentService {

    /**
     * Joined with password as "username:password" and Base64-encoded into the HTTP Basic
     * Authorization header in getAllServerData.
     */
    private static final String username = "USERNAME_PLACEHOLDER";
    private static final String password = "PASSWORD_PLACEHOLDER";

    /**
     * Extra key the caller sets to choose the action; onHandleIntent does work only when its value
     * is "newspapers".
     */
    public static final String PARAM_IN_MSG = "imsg";
    /**
     * Boolean extra in the result broadcast: true when the sync inserted, updated or deleted at
     * least one country or newspaper.
     */
    public static final String PARAM_OUT_MSG = "omsg";
    /**
     * Boolean extra added to the result broadcast only when mError is set, so a receiver that
     * finds it missing should treat the run as error-free.
     */
    public static final String PARAM_OUT_ERROR = "error";

    /**
     * Set by any failing step of a sync and cleared at the start of each "newspapers" request;
     * IntentService handles one intent at a time on its worker thread, so runs do not overlap on
     * this field.
     */
    private boolean mError = false;

    public NewspaperUpdateIntentService() {
        super("SimpleIntentService");
    }

    private boolean syncLocalNewspapersWithServerNewspapers() {
        
        boolean somethingHasUpdated = false;
        
        // An empty string is used when no locale preference is stored; the value is sent to the
        // server and also limits which local newspapers can be deleted.
        String locale = PreferenceManager.getDefaultSharedPreferences(this).getString("localePref", "");
        
        String result = getAllServerData(locale);
        
        // getAllServerData returns an empty string when the status is not 200 or the connection
        // fails before anything is read, so both updates are skipped and the result stays false.
        if(result != null && !result.equals("")) {
    
            // Update countries first
            boolean countriesHasUpdated = updateCountries(result);
            
            // Time to update newspapers
            somethingHasUpdated = updateNewspapers(locale, result);
            
            // Both updates always run on the same JSON, and the result is true if either wrote
            // something; for example, changed countries and unchanged newspapers still give true.
            if(somethingHasUpdated == true || countriesHasUpdated == true)
                somethingHasUpdated = true;
            
        }
        
        return somethingHasUpdated;
    }
    
    /**
     * Reconciles the local country table with the "countries" array: each server entry is looked
     * up by code, created if absent, rewritten if a field differs, and struck from the list of
     * local countries; whatever is left in that list afterward is deleted. Returns whether any
     * write happened. An exception (bad JSON, missing key, database error) ends the pass early,
     * keeps the writes already made and sets mError.
     */
    private boolean updateCountries(String jsonResult) {
        
        boolean somethingHasUpdated = false;
        
        try {
            
            List<Country> countriesOffline = CountryDb.getAllCountries(this);
            
            JSONObject object = new JSONObject(jsonResult);
            JSONArray countriesOnline = object.getJSONArray("countries");
            
            for (int i = 0; i < countriesOnline.length(); i++) {
                JSONObject countryOnline = countriesOnline.getJSONObject(i);
                
                // See if this country exist local
                Country countryOffline = CountryDb.getCountry(this, countryOnline.getString("code"));
                
                if(countryOffline == null) {
                    CountryDb.createCountry(this, countryOnline.getString("code"), countryOnline.getString("name"), countryOnline.getString("continent"));
                    somethingHasUpdated = true;
                } else {
                    
                    if(!countryOffline.getCode().equals(countryOnline.getString("code")) || !countryOffline.getName().equals(countryOnline.getString("name")) || !countryOffline.getContinent().equals(countryOnline.getString("continent"))) {
                        CountryDb.updateCountry(this, countryOnline.getString("code"), countryOnline.getString("name"), countryOnline.getString("continent"));
                        somethingHasUpdated = true;
                    }
                    
                    // Removing the matched country here is what keeps it out of the deletion loop
                    // below; the match goes through List.remove(Object) and so through
                    // Country.equals.
                    countriesOffline.remove(countryOffline);
                }
                
            }
            
            // All country that is still in countriesOffline should be deleted
            for( Country c : countriesOffline) {
                CountryDb.deleteCountry(this, c.getCode());
                somethingHasUpdated = true;
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
            mError = true;
        }
        
        return somethingHasUpdated;
        
    }

    /**
     * Reconciles newspapers of the given locale with the "newspapers" array, keyed by the server's
     * numeric id. New ids are collected as ContentValues and inserted after the loop; changed ones
     * are rewritten in both the newspaper and favorites tables; unchanged ones are only struck
     * from the local list; local newspapers the server did not list are deleted last. Errors are
     * handled as in updateCountries.
     */
    private boolean updateNewspapers(String locale, String jsonResult) {
        
        boolean somethingHasUpdated = false;
        
        try {

            List<ContentValues> newspapersOnlineToInsert = new ArrayList<ContentValues>();
            // Only newspapers of this locale are deletion candidates, while the lookup inside the
            // loop takes only the id.
            List<Newspaper> newspapersOffline = NewspaperDb.getAllNewspapers(this, locale, null, null);

            JSONObject object = new JSONObject(jsonResult);
            JSONArray newspapersOnline = object.getJSONArray("newspapers");
            
            for (int i = 0; i < newspapersOnline.length(); i++) {
                JSONObject newspaperOnline = newspapersOnline.getJSONObject(i);
                              
                Newspaper newspaperOffline = NewspaperDb.getNewspaper(this, newspaperOnline.getLong("id"));
                
                // See if not exist, then insert newspaperOnline
                if(newspaperOffline == null) {
                    
                    ContentValues values = new ContentValues();
                    values.put("_id", newspaperOnline.getLong("id"));
                    values.put("country", newspaperOnline.getString("country"));
                    // isNull is true for a JSON null or a missing key, so either case is stored as
                    // a null column instead of being passed through getString.
                    values.put("state", (newspaperOnline.isNull("state") ? null : newspaperOnline.getString("state")) );
                    values.put("name", newspaperOnline.getString("name"));
                    values.put("url", newspaperOnline.getString("url"));
                    values.put("url_non_mobile", (newspaperOnline.isNull("url_non_mobile") ? null : newspaperOnline.getString("url_non_mobile")));
                    
                    // Store values in list for later batch insert
                    newspapersOnlineToInsert.add(values);
                    
                    somethingHasUpdated = true;
                }
                else {
                 
                    // A row counts as unchanged only when country, name and url are equal and both
                    // optional fields match null-aware: two nulls match, a null on one side only
                    // does not. Example: local state null and server state "CA" fails both halves
                    // of the state test, so the row is updated.
                    if( newspaperOffline.getCountry().equals(newspaperOnline.getString("country")) && 
                        newspaperOffline.getName().equals(newspaperOnline.getString("name")) &&
                            newspaperOffline.getUrl().equals(newspaperOnline.getString("url")) &&
                            (
                                ( 
                                    ((newspaperOffline.getUrlNonMobile() != null && newspaperOffline.getUrlNonMobile().equals(newspaperOnline.isNull("url_non_mobile") ? null : newspaperOnline.getString("url_non_mobile"))) 
                                    || (newspaperOffline.getUrlNonMobile() == null && newspaperOnline.isNull("url_non_mobile") == true) )
                                )
                            )
                       &&
                       (
                               ((newspaperOffline.getUsState() != null && newspaperOffline.getUsState().equals((newspaperOnline.isNull("state") ? null : newspaperOnline.getString("state")))) || (newspaperOffline.getUsState() == null && newspaperOnline.isNull("state") == true ))
                       )
                       ) {
                        newspapersOffline.remove(newspaperOffline);
                        continue;
                    }
                    
                    // The favorites table gets the same values, keeping any favorited copy of this
                    // newspaper in step with the server.
                    NewspaperDb.updateNewspaper(this, newspaperOnline.getLong("id"), newspaperOnline.getString("country"), (newspaperOnline.isNull("state") ? null : newspaperOnline.getString("state")), newspaperOnline.getString("name"), newspaperOnline.getString("url"), (newspaperOnline.isNull("url_non_mobile") ? null : newspaperOnline.getString("url_non_mobile")) );
                    
                    NewspaperFavoriteDb.updateNewspaper(this, newspaperOnline.getLong("id"), newspaperOnline.getString("country"), (newspaperOnline.isNull("state") ? null : newspaperOnline.getString("state")), newspaperOnline.getString("name"), newspaperOnline.getString("url"), (newspaperOnline.isNull("url_non_mobile") ? null : newspaperOnline.getString("url_non_mobile")));
                    
                    newspapersOffline.remove(newspaperOffline);

                    somethingHasUpdated = true;
                    continue;
                }
            }
            
            // New rows go to the content provider as one array in a single bulkInsert call instead
            // of one insert per row.
            if(newspapersOnlineToInsert.size() > 0) {
                ContentValues[] bulkToInsert;
                bulkToInsert = new ContentValues[newspapersOnlineToInsert.size()];
                newspapersOnlineToInsert.toArray(bulkToInsert);
                getContentResolver().bulkInsert(MyContentProvider.CONTENT_URI, bulkToInsert);
                somethingHasUpdated = true;
            }
            

            // Anything still in newspapersOffline had no matching id on the server, so it is
            // removed locally.
            for( Newspaper n : newspapersOffline) {
                NewspaperDb.deleteNewspaper(this, n.getId());
                somethingHasUpdated = true;
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
            mError = true;
        }
        
        return somethingHasUpdated;
        
    }

    /**
     * Posts the form body "country=<value>&countries=true" with HTTP Basic auth and returns the
     * response body with its lines joined without separators. On a non-200 status or an exception
     * it sets mError. The return value comes from a StringBuilder, so it is never null, and it is
     * empty when nothing was read.
     */
    public String getAllServerData(String country) {

        String authString = username + ":" + password;
        String authStringEnc = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        
        StringBuilder builder = new StringBuilder();
        HttpURLConnection conn = null;

        try {

            URL url = new URL("https://api.example/newspaper/ws/getAllNewspapers.php");
            conn = (HttpURLConnection) url.openConnection();
            // Read timeout 18 s and connect timeout 20 s, both given in milliseconds.
            conn.setReadTimeout(18000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Basic "+authStringEnc);

            String params = "country="+country+"&countries=true";

            // Must be set before getOutputStream so the parameters are sent as the request body.
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = null;
                BufferedReader reader = null;
                try {
                    in = new BufferedInputStream(conn.getInputStream());

                    // read the result from the server
                    reader = new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }

            } else {
                mError = true;
            }

        } catch (Exception e) {
            mError = true;
        } finally {
            // Runs on every path, including after exceptions, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return builder.toString();
    }

    /**
     * Runs on the IntentService worker thread. Only the "newspapers" message triggers work. The
     * refresh preference flag is cleared after the sync whether it failed or not. The result goes
     * out as a broadcast limited to this app's package by setPackage, carrying PARAM_OUT_MSG and,
     * after a failure, PARAM_OUT_ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String msgFromCaller = intent.getStringExtra(PARAM_IN_MSG);
        
        // Check what the caller wants to do
        if (msgFromCaller.equals("newspapers")) {

            // Cleared here because the field lives on the service instance and could otherwise
            // still hold an earlier request's failure.
            mError = false;
            boolean somethingHasUpdated = syncLocalNewspapersWithServerNewspapers();
            
            // Sync is finished, clear the refresh flag
            PreferenceHandler.setRefreshInPref(null, this, false);

            // Send back information/message to the caller about we are done
            // via Intent
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("se.welriro.intent.action.MESSAGE_PROCESSED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra(PARAM_OUT_MSG, somethingHasUpdated);
            if(mError)
                broadcastIntent.putExtra(PARAM_OUT_ERROR, true);
            sendBroadcast(broadcastIntent);
        }
    }

}
