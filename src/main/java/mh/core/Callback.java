/*
 * Receives a job's progress, its JSON result or an error message.
 */
package mh.core;

public interface Callback {
    void onProgress(double fraction, String current);

    void onDone(String resultJson);

    void onError(String message);
}
