/*
 * Static helpers that turn Android location data into the app's own values: GPS status, street
 * parts and display strings from Geocoder Address objects, coordinate pairs, and a choice between
 * two Location fixes. The Geocoder lookups in both directions return null when the geocoder is
 * null or the lookup throws IOException, so callers must handle a null list as well as an empty
 * one. getLocationModel ties the pieces together: it parses a prefixed string into a LocationModel
 * and, when NetworkHelper reports a connection, fills in the missing half by forward or reverse
 * geocoding. No state is kept between calls.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import elvotia.com.core.ws.model.LocationModel;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoLocHelper {

    public static boolean isGPSEnabled(final Context pContext) {
        boolean enabled = false;
        if (pContext != null) {
            // Any failure while reading the provider status is logged and reported, and the method
            // answers false rather than throwing.
            try {
                final LocationManager locationManager = (LocationManager) pContext
                        .getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
            } catch (final Exception e) {
                Log.e("GeoLocHelper", "Failed to retrieve GPS status", e);
                Crashlytics.logException(e);
            }
        }
        return enabled;
    }

    /**
     * Returns the feature name as the street number unless it matches the street name, ignoring
     * case. For example, feature "12" with thoroughfare "Main St" gives "12", while feature "Main
     * St" gives "". A null feature name is returned as null.
     */
    public static String getStreetNumber(final Address pAddress) {
        String streetNumber = "";
        if (pAddress != null) {
            streetNumber = pAddress.getFeatureName();
            if (!TextUtils.isEmpty(streetNumber)) {
                final String streetName = pAddress.getThoroughfare();
                if (!TextUtils.isEmpty(streetName) && streetNumber.compareToIgnoreCase(streetName) == 0) {
                    streetNumber = "";
                }
            }
        }
        return streetNumber;
    }

    /**
     * Falls back from the thoroughfare to the feature name only when that name does not parse as
     * an int. So "12" is dropped and "" is returned, while "12B" is used. If both are empty, the
     * thoroughfare's own value, which may be null, is returned.
     */
    public static String getStreetName(final Address pAddress) {
        String streetName = "";
        if (pAddress != null) {
            streetName = pAddress.getThoroughfare();
            if (TextUtils.isEmpty(streetName)) {
                final String featureName = pAddress.getFeatureName();
                if (!TextUtils.isEmpty(featureName)) {
                    try {
                        // A digit only feature name is a street number, not a street name
                        Integer.parseInt(featureName);
                    } catch (final NumberFormatException e) {
                        streetName = featureName;
                    }
                }
            }
        }
        return streetName;
    }

    public static List<Address> getAddressFromLocation(final Geocoder pGeocoder, final double pLatitude, final double pLongitude,
                                                       final int pMaxResult) {
        List<Address> addresses = null;
        if (pGeocoder != null) {
            try {
                // Geocoder.getFromLocation throws IOException when the geocoding backend cannot be
                // reached. That case is logged, reported to Crashlytics and yields null.
                addresses = pGeocoder.getFromLocation(pLatitude, pLongitude, pMaxResult);
            } catch (final IOException e) {
                Log.e("GeoLocHelper",
                        "Failed to retrieve Address from Location (" +
                                pLatitude + ", " + pLongitude + ")", e);
                Crashlytics.logException(e);
            }
        }
        return addresses;
    }

    /**
     * Builds "first address line, city". For example, line "12 Main St" with locality
     * "Springfield" gives "12 Main St, Springfield". A missing first line yields ", Springfield",
     * and a null context or address yields "".
     */
    public static String getDisplayableAddress(final Context pContext, final Address pAddress) {
        String address = "";
        if (pContext != null && pAddress != null) {
            address = pAddress.getAddressLine(0);
            if (address == null) {
                address = "";
            }

            final String city = pAddress.getLocality();
            if (!TextUtils.isEmpty(city)) {
                address += ", " + city;
            }
        }
        return address;
    }

    /**
     * Check if the city of param is pAddress matches with the target city
     */
    public static boolean isValidCity(final Address pAddress, final String pAppCity) {
        boolean valid = false;
        if (pAddress != null && !TextUtils.isEmpty(pAppCity)) {
            final String city = pAddress.getLocality();
            // Only the geocoded locality is trimmed, while pAppCity is compared as given, ignoring
            // case. So a locality of " Paris " matches target "paris", but target "paris " does
            // not match locality "Paris".
            if (city != null && pAppCity.compareToIgnoreCase(city.trim()) == 0) {
                valid = true;
            }
        }
        return valid;
    }

    public static LatLng getCoordinates(final Address pAddress) {
        LatLng coordinates = null;
        if (pAddress != null) {
            coordinates = new LatLng(pAddress.getLatitude(), pAddress.getLongitude());
        }
        return coordinates;
    }

    /**
     * Same contract as getAddressFromLocation, but an IOException here is only logged and not sent
     * to Crashlytics. An empty name also gives null.
     */
    public static List<Address> getAddressFromName(final Geocoder pGeocoder, final String pName, final int pMaxResult) {
        List<Address> addresses = null;
        if (pGeocoder != null && !TextUtils.isEmpty(pName)) {
            try {
                addresses = pGeocoder.getFromLocationName(pName, pMaxResult);
            } catch (final IOException e) {
                Log.e("GeoLocHelper", "Failed to retrieve Address from Name (" +
                        pName + ")", e);
            }
        }
        return addresses;
    }

    public static boolean isBetterLocation(final Location pLocation, final Location pCurrentBestLocation) {
        final boolean betterLocation;
        if (pLocation == null) {
            // No new location can never be better
            betterLocation = false;
        } else if (pCurrentBestLocation == null) {
            // A new location is always better than no location
            betterLocation = true;
        } else {

            // Check whether the new location fix is newer or older
            final long timeDelta = pLocation.getTime() - pCurrentBestLocation.getTime();
            // 120000 ms is two minutes. A fix more than that newer wins outright, and one more
            // than that older loses, whatever its accuracy.
            final boolean isSignificantlyNewer = timeDelta > 120000L;
            final boolean isSignificantlyOlder = timeDelta < -120000L;
            final boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                betterLocation = true;
            }
            // If the new location is more than two minutes older, it must be worse
            else if (isSignificantlyOlder) {
                betterLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                final int accuracyDelta = (int) (pLocation.getAccuracy() - pCurrentBestLocation
                        .getAccuracy());
                // Accuracy is a radius in metres, so a positive delta means the new fix is less
                // precise. The float difference is truncated to int, so a gain under 1 m counts as
                // equal.
                final boolean isLessAccurate = accuracyDelta > 0;
                final boolean isMoreAccurate = accuracyDelta < 0;
                // Example: a new fix 30 s newer with accuracy 50 m against 20 m gives a delta of
                // 30, so neither of the first two terms of the final test holds. It is still
                // accepted through the third term if both fixes come from the same provider, since
                // 30 is within the 200 m margin. A fix 30 s older but 5 m tighter is accepted by
                // isMoreAccurate alone.
                final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                final boolean isFromSameProvider = isEqualNullSafe(pLocation.getProvider(),
                        pCurrentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                betterLocation = isMoreAccurate || isNewer && !isLessAccurate ||
                        isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return betterLocation;
    }

    /**
     * Checks for equality of params
     *
     * @param pLhs a string to match with string param
     * @param pRhs a string to match with string param
     */
    private static boolean isEqualNullSafe(final String pLhs, final String pRhs) {
        // Two null providers count as equal, so fixes with no provider name are treated as coming
        // from the same source.
        return pLhs == null ? pRhs == null : pLhs.equals(pRhs);

    }

    /**
     * Parses "address:<text>" or "latlong:<lat>,<lng>" into a LocationModel. A null string gives
     * null, and any other prefix gives a model with nothing set.
     */
    public static LocationModel getLocationModel(final Context pContext, final String pString) {
        final LocationModel locationModel = new LocationModel();
        if (pString == null) {
            return null;
        }
        if (pString.startsWith("address")) {
            // Only the text between the first and second colon is kept as the address, and
            // "address:" alone stores "".
            String[] lArray = pString.split(":");
            locationModel.setAddress(lArray.length > 1 ? lArray[1] : "");
            try {
                // Geocoding only runs when connected. Otherwise, or if the lookup throws or finds
                // nothing, the model carries the address with its coordinates left unset.
                if (NetworkHelper.isConnected(pContext)) {
                    Geocoder geocoder = new Geocoder(pContext, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocationName(locationModel.getAddress(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        double latitude = addresses.get(0).getLatitude();
                        locationModel.setLatitude(latitude);
                        double longitude = addresses.get(0).getLongitude();
                        locationModel.setLongitude(longitude);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return locationModel;
        } else if (pString.startsWith("latlong")) {
            String[] coordinates = pString.split(":");
            // For "latlong:48.85,2.35" the part after the colon splits into "48.85" and "2.35".
            // The literal text "null" in either part skips parsing and geocoding, leaving an empty
            // model.
            String mLat = coordinates[1].split(",")[0];
            String mLong = coordinates[1].split(",")[1];
            if (mLat != null && !mLat.equals("null") && mLong != null && !mLong.equals("null")) {
                locationModel.setLatitude(Double.parseDouble(mLat));
                locationModel.setLongitude(Double.parseDouble(mLong));
                if (NetworkHelper.isConnected(pContext)) {
                    Geocoder geocoder = new Geocoder(pContext, Locale.getDefault());
                    try {
                        List<Address> addresses = geocoder.getFromLocation(locationModel.getLatitude(), locationModel.getLongitude(), 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address address = addresses.get(0);
                            if (address != null) {
                                String addressString = "";
                                // getMaxAddressLineIndex is the last valid index, hence the
                                // inclusive bound. Lines are joined with "\n" with no trailing
                                // newline, and an index of -1 leaves the address "".
                                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                    addressString += i < address.getMaxAddressLineIndex() ?
                                            address.getAddressLine(i) + "\n" : address.getAddressLine(i);
                                }
                                locationModel.setAddress(addressString);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return locationModel;
    }
}
