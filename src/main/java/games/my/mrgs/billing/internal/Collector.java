package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

/**
 * Gathers a result from a store in one or more steps and hands it on once.
 */
public interface Collector<T> {
    void collect(ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailed(MRGSError error);
    }
}
