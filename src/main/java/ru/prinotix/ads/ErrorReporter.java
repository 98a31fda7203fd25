/*
 * Batches reportable errors and posts them as one JSON request. addError appends and restarts a
 * five-second timer on the main thread, so a burst of errors goes out together. The timer's
 * runnable hands a copy of the list to an AsyncTask and clears it. The task sends {"errors":
 * [...]} with Basic authorization. A failed batch is logged and not queued again.
 */
package ru.prinotix.ads;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum ErrorReporter {
    INSTANCE;
    
    /**
     * Bound to the main looper, so the send runnable, and with it AsyncTask.execute, always runs
     * on the main thread.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    
    private static final String SERVER_URL = "https://rtb.ads-sdk.example/auth/log";
    
    public static ErrorReporter getInstance() {
        return INSTANCE;
    }
    
    /**
     * Returns the full printed stack trace, including causes, as text.
     */
    private static String throwableToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }
    
    public interface ReportableError {
        JSONObject toJson() throws JSONException;
    }
    
    /**
     * Null request or response becomes an empty string. The description is the text, a bar, then
     * the stack trace; for example, ("bad body", null) gives "bad body|".
     */
    public static class ParsingError implements ReportableError {
        
        private String request;
        private String response;
        private String description;
    
        public ParsingError(String request, String response,String description, Exception exception) {
            this.request = request != null ? request : "";
            this.response = response != null ? response : "";
            StringBuilder desc = new StringBuilder();
            if(description != null) desc.append(description);
            desc.append("|");
            if(exception != null) desc.append(throwableToString(exception));
            this.description = desc.toString();
        }
    
        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("platform", "android");
            // Every error carries the platform and SDK version beside its own fields.
            json.put("sdk_version", AdsManager.getInstance().getVersion());
            json.put("request", request);
            json.put("response", response);
            json.put("desc", description);
            return json;
        }
    }
    
    private ArrayList<ReportableError> errors = new ArrayList<ReportableError>();
    
    // Errors come from background tasks too, and sending clears the list on the main thread.
    public synchronized void addError(ReportableError error) {
        errors.add(error);
        // Removing before posting restarts the timer; for example, errors added at 0 s and 3 s are
        // both sent at 8 s.
        mainThreadHandler.removeCallbacks(send);
        mainThreadHandler.postDelayed(send, 5 * 1000);
    }
    
    private Runnable send = new Runnable() {
        @Override
        public void run() {
            synchronized (ErrorReporter.this) {
                if(errors.size() > 0) {
                    // The task copies the list in its constructor, so clearing it right after does
                    // not empty the batch being sent.
                    new SendErrorsTask(errors).execute();
                    errors.clear();
                }
            }
        }
    };
    
    private class SendErrorsTask extends AsyncTask<Void, Void, Boolean> {
        
        private ArrayList<ReportableError> errors;
    
        public SendErrorsTask(List<ReportableError> errors) {
            this.errors = new ArrayList<ReportableError>(errors);
        }
    
        @Override
        protected Boolean doInBackground(Void... params) {
            AdsLog.w("Attempting to send " + errors.size() + " errors to server");
            
            JSONObject json;
            try {
                JSONArray array = new JSONArray();
                // If any single error fails to convert, the whole batch is dropped.
                for (ReportableError error : errors) {
                    array.put(error.toJson());
                }
                json = new JSONObject();
                json.put("errors", array);
            } catch (JSONException e) {
                AdsLog.e("Cannot form errors data", e);
                return false;
            }
            
            HttpURLConnection connection = null;
            OutputStream outputStream = null;
            InputStream is = null;
            
            try{
                connection = (HttpURLConnection) new URL(SERVER_URL).openConnection();
                // Each limit is 15 seconds, in milliseconds.
                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(15 * 1000);
                connection.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Basic " + AdsManager.getInstance().getAuthorizationString());
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(json.toString().getBytes("UTF-8"));
            
                // getResponseCode completes the request and waits for the status; only 200 counts
                // as success, so any other code is logged as a failure.
                int serverResponseCode = connection.getResponseCode();
                if(serverResponseCode == HttpURLConnection.HTTP_OK) {
                    AdsLog.w("Sent " + errors.size() + " errors");
                    return true;
                }else{
                    AdsLog.e("Failed to send " + errors.size() + " errors to server, status code = " + serverResponseCode);
                    return false;
                }
            
            }catch(Exception ex) {
                AdsLog.e("Failed to send " + errors.size() + " errors to server", ex);
                return false;
            } finally {
                // Close errors are swallowed so they cannot replace the result already returned.
                try
                {
                    if(outputStream != null) {
                        outputStream.close();
                    }
                    if(is != null) {
                        is.close();
                    }
                }catch(Exception ignore) {}
            }
        }
    
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }
    }
}
