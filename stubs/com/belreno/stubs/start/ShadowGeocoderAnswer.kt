/*
 * The device's geocoder (test sources only), for the start: Robolectric's Geocoder answers only
 * an instance a test holds, and the app's is its own, so the start's geocoder answers every
 * reverse lookup with one place, as a phone's geocoding backend would. Registered by AppStart's
 * @Config.
 */
package com.belreno.stubs.start

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A geocoder that is present and names every fix the same café. */
@Implements(Geocoder::class)
class ShadowGeocoderAnswer {
    /** Answers [listener] at once with the café at ([latitude], [longitude]). */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        val place = Address(Locale.getDefault()).apply {
            featureName = "Harbour Cafe"
            subLocality = "Surry Hills"
            locality = "Sydney"
            adminArea = "NSW"
            countryName = "Australia"
            this.latitude = latitude
            this.longitude = longitude
        }
        listener.onGeocode(mutableListOf(place))
    }

    companion object {
        /** A geocoding backend is installed. */
        @JvmStatic
        @Implementation
        fun isPresent(): Boolean = true
    }
}
