/*
 * Shows the device's coordinates from the first enabled location provider that has a cached fix,
 * then looks up an address for them in the background. No new fix is requested. The last known
 * location is read again on each composition, and without a fix the text Location unavailable
 * shows.
 */
package com.norvario.core.features.whereami

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvario.core.base.ComposeFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.withArgs
import com.norvario.core.utility.OCVArgs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device's last known location and its address. */
class WhereAmIWidget : ComposeFragment() {
    @Suppress("DEPRECATION")
    @Composable
    override fun Content() {
        val manager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getLastKnownLocation throws SecurityException without location permission. That case and
        // a lack of any cached fix both show the unavailable text.
        val location = try {
            manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        } catch (e: SecurityException) { null }
        Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            if (location == null) {
                Text("Location unavailable")
            } else {
                Text("${location.latitude}, ${location.longitude}")
                // Geocoded once per place, off the main thread
                val address by produceState<Address?>(null, location.latitude, location.longitude) {
                    value = withContext(Dispatchers.IO) {
                        try {
                            // Asks for at most one result. A failed lookup, a null list or no
                            // match leaves no address line.
                            Geocoder(requireContext()).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
                        } catch (e: Exception) { null }
                    }
                }
                // Only the first line of the address is shown.
                address?.getAddressLine(0)?.let { Text(it) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity) = WhereAmIWidget().withArgs(args, activity)
    }
}
