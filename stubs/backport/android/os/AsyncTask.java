// Replacement for the backport of android.os.AsyncTask (not served by a registry): the platform's
// AsyncTask does the work (SERIAL_EXECUTOR, executeOnExecutor, cancel, isCancelled, the callbacks).
package backport.android.os;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
