// Stand-in for the protected options of Sentry's envelope cache (CacheStrategy.options), under the
// R8-minified name app.bridge.DispatchHandler uses.
package io.sentry.cache

import io.sentry.SentryOptions

class c_2(@JvmField val Q: SentryOptions)
