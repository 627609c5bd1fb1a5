package app.service;

import model.ServiceAlert;
import model.Status2;

/**
 * Callbacks through which the binder and its connections report status changes and bind failures.
 */
public interface ServiceListener {
    void onStateChanged(Status2 status);
    void onError(ServiceAlert code, String message);
    void onBindFailed();
}
