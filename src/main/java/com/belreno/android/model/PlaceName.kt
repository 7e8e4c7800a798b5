package com.belreno.android.model

/**
 * Build a human place name from the parts android.location.Geocoder gives us.
 *
 * The feature name is dropped when it merely duplicates the locality or
 * sub-locality, or when it contains a comma.
 */
object PlaceName {
    fun format(
        featureName: String?,
        locality: String?,
        subLocality: String?,
        adminArea: String?,
        countryName: String?,
    ): String {
        val parts = mutableListOf<String>()
        // This skips repeats such as "Paris, Paris". subLocality is only compared here and never
        // added to the name.
        if (featureName != null && featureName != locality && featureName != subLocality && !featureName.contains(",")) {
            parts += featureName
        }
        if (locality != null) parts += locality
        // Country is only used when there is no admin area.
        if (adminArea != null) parts += adminArea else if (countryName != null) parts += countryName
        // For example, "Eiffel Tower", "Paris" and "Île-de-France" give "Eiffel Tower, Paris,
        // Île-de-France".
        return if (parts.isEmpty()) "Current Location" else parts.joinToString(", ")
    }
}
