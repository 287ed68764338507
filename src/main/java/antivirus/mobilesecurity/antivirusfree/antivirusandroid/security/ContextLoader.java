/*
 * Caches the last delivered result in mResult, so a restart hands it back at once. It reloads when
 * there is no result or the content changed, and subclasses supply loadInBackground.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * An AsyncTaskLoader that loads once it is started and keeps its result, handing it back again
 * when it is started anew.
 */
public abstract class ContextLoader<D> extends AsyncTaskLoader<D> {
    private D mResult;

    public ContextLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        // takeContentChanged also clears the flag, so one content change causes one reload. A
        // loader whose result is null loads again on every start.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(D data) {
        // The result is kept even while stopped, so it can be delivered on the next start.
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load first, so that load cannot refill mResult after it is cleared.
        onStopLoading();
        mResult = null;
    }
}
