/*
 * Builds a bid request with one or more ad slots, sends it from a background task to the bid
 * server and turns the reply into one ad per slot. start() clears earlier results and launches a
 * BidRequestTask. The task notifies listeners, posts the request as JSON and parses the response.
 * For each slot it follows the VAST wrapper chain and stores the ad in the ads map, then sets the
 * finished flags and notifies listeners again. When the device is offline, the status is not 200
 * or 204, or the call throws, it parses a response cached under the request's hash code instead.
 * The whole request state can be carried in a Parcel.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.openrtb.App;
import ru.prinotix.ads.openrtb.BannerSlot;
import ru.prinotix.ads.openrtb.Bid;
import ru.prinotix.ads.openrtb.BidRequest;
import ru.prinotix.ads.openrtb.BidResponse;
import ru.prinotix.ads.openrtb.Slot;
import ru.prinotix.ads.openrtb.User;
import ru.prinotix.ads.openrtb.VideoSlot;
import ru.prinotix.ads.vast.InvalidVASTException;
import ru.prinotix.ads.vast.VASTAd;
import ru.prinotix.ads.vast.VASTDocument;

public class AdRequest implements Parcelable {

    /**
     * Runs one bid exchange. onPreExecute and onPostExecute run on the main thread and touch the
     * outer listeners and flags, while doInBackground fills the outer ads map and
     * errorDescription.
     */
    private class BidRequestTask extends AsyncTask<BidRequest, Void, Boolean> {

        /**
         * With no active network at all this returns false, and the task then goes straight to the
         * cache.
         */
        boolean isConnected() {
            ConnectivityManager cm = (ConnectivityManager)AdsManager.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) return false;
            return ni.isConnected();
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Looping over a copy lets a listener add or remove listeners inside its callback
            // without a ConcurrentModificationException.
            for (AdRequestListener listener : new ArrayList<AdRequestListener>(listeners)) {
                listener.onRequestStarted(AdRequest.this);
            }
        }

        @Override
        protected Boolean doInBackground(BidRequest... params) {

            // There are three paths. A denied request fails with no cache lookup, a disconnected
            // device reads only the cache, and a live call may still fall back to the cache.
            boolean success = true;
            boolean useCachedResults;

            BidRequest request = params[0];
            if (shouldFailRequest()) {
                useCachedResults = false;
                success = false;
            } else if (!isConnected()) {
                useCachedResults = true;
            } else {
                useCachedResults = false;
                OutputStream ostream;
                InputStream input = null;
                ostream = null;

                try {

                    URL url = new URL(getBidRequestUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // Connect and read timeouts are 15 seconds each, given in milliseconds.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);

                    connection.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
                    connection.setRequestProperty("x-openrtb-version", "2.1");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Authorization", "Basic " + AdsManager.getInstance().getAuthorizationString());
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    ostream = new DataOutputStream(connection.getOutputStream());
                    String requestBody = request.toString();
                    // The body is the BidRequest's toString as UTF-8 bytes; getResponseCode then
                    // completes the request and waits for the status.
                    ostream.write(requestBody.getBytes("UTF-8"));
                    int responseCode = connection.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        input = null;
                        String response = InputStreamUtils.toString(connection.getInputStream());
                        AdsLog.d("Recieved openRTB response");
                        AdsLog.logLongText(response);
                        try {
                            // The response is cached under this request only after it parsed into
                            // at least one ad, so a reply that fails to parse never overwrites a
                            // stored one.
                            parseResponse(response, false);
                            AdsCache.getInstance().cacheResponse(request, response);
                            AdsLog.d("OpenRTB response parsed successfully");
                        } catch (Exception e) {
                            AdsLog.e("Failed to parse openRTB response", e);
                            errorDescription = "OpenRTB parsing error";
                            ErrorReporter.ParsingError error = new ErrorReporter.ParsingError(request.toString(), response, "Failed to parse openRTB response", e);
                            ErrorReporter.getInstance().addError(error);
                            success = false;
                        }
                    } else if(responseCode == HttpURLConnection.HTTP_NO_CONTENT){
                            AdsLog.d("OpenRTB response: no bids");
                            success = false;
                            errorDescription = "No bids";
                    } else {
                        AdsLog.e("OpenRTB request failed with status code " + connection.getResponseCode());
                        success = false;
                        errorDescription = "Request failed with status code: " + responseCode;
                        useCachedResults = true;
                    }
                } catch (Exception e) {
                    AdsLog.e("Failed to perform openRTB request", e);
                    errorDescription = "Unknown error";
                        useCachedResults = true;
                } finally {
                    try {
                        if (ostream != null)
                            ostream.close();
                        if (input != null)
                            input.close();
                    } catch (Exception exc) {
                    }
                }

            }

            // On the cache path the return value becomes whatever queryCache gives, and
            // errorDescription keeps what was set above even when the cached response succeeds.
            if (useCachedResults) {
                success = queryCache(request);
            }

            return success;
        }

        /**
         * Returns true only if a cached response exists for the request's hash code, is younger
         * than the cache validity window and parses into at least one ad; in offline mode wrapper
         * URLs are also read only from the cache.
         */
        private boolean queryCache(BidRequest request) {
            boolean success = false;

            String response = AdsCache.getInstance().getCachedResponse(request);
            if (response != null) {
                try {
                    parseResponse(response, true);
                    success = true;
                } catch (Exception e) {
                    AdsLog.e("Cannot parse cached ad response", e);
                }
            }

            return success;
        }

        /**
         * Replaces the ads map with one ad for each slot that has a bid. A slot whose markup or
         * wrapper chain fails is reported and skipped, and the method throws only when no slot
         * produced an ad. It reads the outer request field, which is the same object start()
         * passes as the task parameter.
         */
        private void parseResponse(String response, boolean offline) throws UnsupportedEncodingException, JSONException, InvalidVASTException, Ad.InvalidAdException {

            // This hash is the same value AdsCache turns into the cache key for the request, and
            // each Ad keeps it.
            int requestHash = request.hashCode();
            BidResponse rtbResponse = new BidResponse(new JSONObject(response));

            // Cookies sent back by the server are stored, so the next AdRequest constructor embeds
            // them in its extension.
            if (rtbResponse.getCookies().size() > 0) {
                CookieManager.getInstance().setCookies(rtbResponse.getCookies());
            }

            ads = new HashMap<Slot, Ad>();
            for (Slot slot : request.getSlots()) {
                Bid bid = rtbResponse.getBid(slot.getId());
                if (bid != null) {
                    try {
                        VASTDocument doc = VASTDocument.fromString(bid.getAdMarkup());

                        VASTAd innerAd = doc.getAd();
                        // Follows the wrapper chain until an inline ad. A chain that comes back to
                        // a URL it has opened fails the slot instead of fetching for ever.
                        List<String> openedUrls = new ArrayList<String>();
                        while (innerAd.getWrapper() != null) {
                            AdsLog.v("Opening VAST wrapper for slot " + slot.getId());
                            String url = innerAd.getWrapper().getNextVastUrl();
                            if (openedUrls.contains(url)) {
                                throw new InvalidVASTException("VAST wrappers loop at " + url);
                            }
                            openedUrls.add(url);

                            // Offline, each wrapper URL is looked up in the cache. Online, the
                            // wrapper is fetched and its VAST is cached under the URL, so a later
                            // offline replay can follow the same chain.
                            if (offline) { // in this case, wrapper may only return cached results
                                innerAd.getWrapper().open(AdsCache.getInstance().getCachedResponse(url));
                            } else {
                                String nextVast = innerAd.getWrapper().open();

                                AdsCache.getInstance().cacheResponse(url, nextVast); // caching each wrapper's VAST
                            }

                            // The loop ends at the first ad that has no wrapper, which is the
                            // inline ad.
                            innerAd = innerAd.getWrapper().getAd(); // preparing for next iteration of while loop
                        }

                        // The Ad is built from the top-level document, whose first ad is where the
                        // wrapper walk began.
                        Ad ad = Ad.createAd(doc);
                        ad.setRequestHashCode(requestHash);

                        ads.put(slot, ad);
                    } catch (Exception e) {
                        AdsLog.e("Cannot parse ad for slot " + slot.getId(), e);
                        ErrorReporter.ParsingError error = new ErrorReporter.ParsingError(request.toString(), response, "Cannot parse ad for slot " + slot.getId(), e);
                        ErrorReporter.getInstance().addError(error);
                    }
                }
            }

            // This exception reaches the caller's catch: after a live fetch it records a parsing
            // error and skips caching, and in queryCache it makes the result false.
            if (ads.size() == 0) {
                throw new RuntimeException("Invalid openRTB response: no ads");
            } else {
                AdsLog.d("Final VAST response is ready");
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The flags are set only here, on the main thread, so isFinished stays false while the
            // background work runs.
            finished = true;
            finishedSuccessfully = result;
            for (AdRequestListener listener : new ArrayList<AdRequestListener>(listeners)) {
                listener.onRequestFinished(AdRequest.this, finishedSuccessfully);
            }
        }
    }

    /**
     * Rebuilds an AdRequest through the private Parcel constructor.
     */
    public static final Parcelable.Creator<AdRequest> CREATOR
            = new Parcelable.Creator<AdRequest>() {
        public AdRequest createFromParcel(Parcel in) {
            return new AdRequest(in);
        }

        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };

    private static final String URL_BID_REQUEST_TEST = "http://tst.prinotix.ru/auth/get/";
    private static final String URL_BID_REQUEST_PROD = "https://rtb.prinotix.ru/auth/get/";

    public enum AdType {
        VIDEO,
        BANNER
    }

    public static interface AdRequestListener {
        void onRequestStarted(AdRequest request);
        void onRequestFinished(AdRequest request, boolean success);
    }

    /**
     * Test devices go to the test endpoint and all other devices to the production endpoint.
     */
    private static String getBidRequestUrl() {
        return AdsManager.getInstance().isTestDevice() ? URL_BID_REQUEST_TEST : URL_BID_REQUEST_PROD;
    }
    
    /**
     * The request sent by every start(); slots added through addSlot accumulate in it.
     */
    private BidRequest request;
    /**
     * Stays null until a task parses a response, and start() resets it to null.
     */
    private Map<Slot, Ad> ads;
    private List<AdRequestListener> listeners;
    private boolean finished;
    private boolean finishedSuccessfully;
    private String errorDescription;
    private String placementId;
    /**
     * The most recent task; cancel() acts only on this one.
     */
    private BidRequestTask task;

    /**
     * Denies the request when tracking events for this placement are still pending, or when the
     * device is marked as an ad-network test device. A denied request fails without a cache lookup
     * and without an errorDescription.
     */
    private boolean shouldFailRequest() {
        boolean fail;

        if (placementId != null && EventsTracker.getInstance().hasPendingEvents(placementId)) {
            fail = true;
            AdsLog.w("Denying ad request: cannot deliver previous tracking events");
        } else if (AdsManager.getInstance().isAdNetworkTestDevice()) {
            fail = true;
        } else {
            fail = false;
        }

        return fail;
    }

    void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * AdsManager must be initialized first. Stored cookies go into the request extension as one
     * JSON object keyed by domain, so two cookies with the same domain leave only the later one.
     */
    public AdRequest() {
        this.listeners = new ArrayList<AdRequestListener>();
        if (!AdsManager.getInstance().isInitialized()) {
            throw new RuntimeException("You must initialize AdsManager before showing any ads");
        }

        request = new BidRequest();

        List<DspCookie> cookies = CookieManager.getInstance().getCookies();
        if (cookies.size() > 0) {
            try {
                JSONObject obj = new JSONObject();
                for (DspCookie cookie : cookies) {
                    obj.put(cookie.getDomain(), cookie.getCookieAsJson());
                }

                request.getExtension().put("cookies", obj);
            } catch (JSONException e) {
                AdsLog.e("Cannot put cookies inside bid request", e);
            }
        }
    }

    public AdRequest(AdType type, int width, int height) {
        this();
        addSlot(type, width, height);
    }

    /**
     * Any type other than VIDEO yields a banner slot.
     */
    private Slot createSlot(AdType type, int width, int height) {
        Slot slot;
        if (type == AdType.VIDEO) {
            slot = new VideoSlot(width, height);
        } else {
            slot = new BannerSlot(width, height);
        }

        return slot;
    }

    public Slot addSlot(Slot slot) {
        request.addSlot(slot);
        return slot;
    }

    public Slot addSlot(AdType type, int width, int height) {
        Slot slot = createSlot(type, width, height);
        request.addSlot(slot);
        return slot;
    }

    public List<Slot> getSlots() {
        return request.getSlots();
    }

    /**
     * Returns null until a successful finish. With more than one ad it throws, for example when
     * two slots both got bids, so multi-slot requests need getAd(Slot).
     */
    public Ad getAd() {
        Ad ad = null;
        if (finished && finishedSuccessfully && ads.size() != 0) {
            if (ads.size() > 1) {
                throw new RuntimeException("This AdRequest contains multiple ads. Use getAd(Slot) method.");
            } else {
                ad = ads.values().iterator().next();
            }
        }

        return ad;
    }

    /**
     * The key must be the same Slot object held in the request, for example one returned by
     * addSlot or getSlots.
     */
    public Ad getAd(Slot slot) {
        return (finished && finishedSuccessfully) ? ads.get(slot) : null;
    }

    /**
     * An AsyncTask instance can run only once, so each call creates a new task. The same
     * BidRequest is sent again and earlier results and errors are cleared first.
     */
    public void start() {
        if (!AdsManager.getInstance().isInitialized()) {
            throw new IllegalStateException("You must initialize the AdsManager before showing any ads");
        }
        if (request.getSlots().size() == 0) {
            throw new IllegalStateException("You must add least one slot before executing AdRequest");
        }

        AdsLog.d("Starting openRTB: " + request.toString());
        ads = null;
        finished = false;
        finishedSuccessfully = false;
        errorDescription = null;
        task = new BidRequestTask();
        task.execute(request);
    }

    /**
     * The flags change at once. Once cancelled, AsyncTask does not call onPostExecute, so
     * listeners get no finish callback, and if the task had already finished these values replace
     * its result.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            finished = true;
            finishedSuccessfully = false;
            errorDescription = "Cancelled";
        }
    }

    public boolean isFinished() {
        return finished;
    }

	public boolean isSuccessful() {
		return finishedSuccessfully;
	}

    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, where an ads count of -1 means
     * the map was null. Listeners, the task and placementId are not carried, so the copy starts
     * with no listeners.
     */
    private AdRequest(Parcel src) {

        listeners = new ArrayList<AdRequestListener>();

        request = (BidRequest)src.readValue(BidRequest.class.getClassLoader());

        int adsSize = src.readInt();
        if (adsSize != -1) {
            ads = new HashMap<Slot, Ad>(adsSize);
            for (int i = 0; i < adsSize; i++) {
                Slot key = (Slot) src.readValue(Slot.class.getClassLoader());
                Ad value = (Ad) src.readValue(Ad.class.getClassLoader());
                ads.put(key, value);
            }
        }

        finished = (src.readByte() == 0) ? false : true;
        finishedSuccessfully = (src.readByte() == 0) ? false : true;

        errorDescription =  src.readString();
    }

    public void addAdRequestListener(AdRequestListener listener) {
        listeners.add(listener);
    }

    public void removeAdRequestListener(AdRequestListener listener) {
        listeners.remove(listener);
    }

    public App getApp() {
        return request.getApp();
    }

    BidRequest getBidRequest() {
        return request;
    }

    public User getUser() {
        return request.getUser();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the request, then the ads count (or -1 for null) followed by each slot and its ad,
     * then the two flags as bytes, then the error text.
     */
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(request);

        if (ads == null) {
            dest.writeInt(-1); // no values
        } else {
            dest.writeInt(ads.size());
            Set<Slot> slots = ads.keySet();
            for (Slot slot : slots) {
                dest.writeValue(slot);
                dest.writeValue(ads.get(slot));
            }
        }

        dest.writeByte((byte)(finished ? 1 : 0));
        dest.writeByte((byte)(finishedSuccessfully ? 1 : 0));

        dest.writeString(errorDescription);

    }

}
