/*
 * Names every thread it makes "bark-home-network"; all other thread settings come from the
 * creating thread.
 */
package app.update;

import java.util.concurrent.ThreadFactory;

public final class HomeNetworkThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "bark-home-network");
    }
}
