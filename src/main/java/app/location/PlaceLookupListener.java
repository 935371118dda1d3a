/*
 * Receives a coordinate-to-place result, either a GeoPlace or an error message.
 */
package app.location;

import com.weather.forecast.weatherchannel.models.GeoPlace;

public interface PlaceLookupListener {
	void onPlaceFound(GeoPlace place);
	void onFailure(String errorMessage);
}
