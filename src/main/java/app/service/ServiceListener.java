/*
 * Receives status changes, alerts with a message, and binding failures from the service client.
 */
package app.service;

import com.zenbefen.zenbefen.constant.Alert;
import com.zenbefen.zenbefen.constant.Status;

public interface ServiceListener {
    void onStateChanged(Status status);
    void onError(Alert code, String message);
    void onBindFailed();
}
