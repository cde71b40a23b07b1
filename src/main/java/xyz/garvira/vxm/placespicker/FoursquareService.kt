/*
 * Declares the venue search endpoint that Retrofit implements, plus the data classes that Gson
 * fills from its JSON. create sets the base URL from a string resource and adds the Gson converter
 * and the coroutine adapter, so searchVenues returns a Deferred to await. Every data-class
 * property has a default, so Kotlin generates a no-argument constructor and Gson keeps the default
 * for any field missing from the JSON.
 */
package xyz.garvira.vxm.placespicker

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kotlinx.coroutines.Deferred
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import xyz.garvira.vxm.R
import xyz.garvira.vxm.utils.MyApp

/** Foursquare's venue search near a point ("lat,lng"), at the address of the places_api_url setting. */
interface FoursquareService {
    @GET("venues/search")
    fun searchVenues(@Query("ll") ll: String): Deferred<VenueSearchResult>

    companion object {
        // Retrofit requires the base URL to end in "/" for the relative "venues/search" path to
        // resolve under it.
        fun create(): FoursquareService = Retrofit.Builder()
            .baseUrl(MyApp.context().getString(R.string.places_api_url))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build().create(FoursquareService::class.java)
    }
}

data class VenueSearchResult(val response: VenueList = VenueList())

data class VenueList(val venues: List<Venue> = emptyList())

data class Venue(val name: String = "", val location: VenueLocation = VenueLocation(), val categories: List<VenueCategory> = emptyList())

data class VenueLocation(val formattedAddress: List<String> = emptyList(), val lat: Double = 0.0, val lng: Double = 0.0)

data class VenueCategory(val icon: CategoryIcon = CategoryIcon())

/**
 * The icon URL is split into prefix and suffix so that a size can be placed between them.
 */
data class CategoryIcon(val prefix: String = "", val suffix: String = "") {
    /** The icon's URL at a size in pixels. */
    fun getIcon(size: Int) = prefix + size + suffix
}
