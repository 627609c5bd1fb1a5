/*
 * Callback with one method, onResult, that receives an h_2 value.
 */
package app.core;

import F4.h_2;

public interface ResultCallback {
    void onResult(h_2 result);
}
