package support

import android.net.ConnectivityManager
import com.zenbefen.zenbefen.Application

/** The application's ConnectivityManager (Application's lazy holder 4). */
object Connectivity {
    @JvmStatic
    fun manager(): ConnectivityManager = Application.connectivityManager.value as ConnectivityManager
}
