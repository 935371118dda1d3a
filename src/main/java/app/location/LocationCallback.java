/*
 * Receives the outcome of a lookup: a resolved Address or a failure message.
 */
package app.location;

import com.weather.forecast.weatherchannel.models.Location.Address;

public interface LocationCallback {
	void onAddressFound(Address address);
	void onFailure(String errorMessage);
}
