/*
 * Holds a postal address split into parts plus optional coordinates, and moves it between JSON, an
 * Android Address and a read-only Rhino script object. Values arrive through fromJson,
 * setFromAddress or the setters. getJson and getScriptable both export the composed text from
 * getAddress rather than the raw address field, so a JSON round trip can replace that field with
 * the formatted text. Coordinates are kept apart from the text parts: emptyAddress and isEmpty
 * ignore them, and hasLatLong is the check to make before reading them.
 */
package com.elvotia.core.api.remotemodel;

import android.location.Address;
import android.text.TextUtils;

import com.elvotia.core.common.helpers.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import timber.log.Timber;

public class LocationModel
{
	private String address;
	private String streetNumber;
	private String streetName;
	private String postCode;
	private String city;
	private String country;
	private String countryCode;

	private Double latitude;
	private Double longitude;

    /**
     * Missing string keys become empty strings through optString, and a missing "lat" or "lng"
     * becomes NaN through optDouble, which hasLatLong treats as no coordinate.
     */
    public static LocationModel fromJson(JSONObject json) {
        LocationModel location = new LocationModel();

        location.setAddress(json.optString("address"));
        location.setStreetNumber(json.optString("streetNumber"));
        location.setStreetName(json.optString("streetName"));
        location.setPostCode(json.optString("postCode"));
        location.setCity(json.optString("city"));
        location.setCountry(json.optString("country"));
        location.setCountryCode(json.optString("countryCode"));
        location.setLatitude(json.optDouble("lat"));
        location.setLongitude(json.optDouble("lng"));

        return location;
    }

	/**
	 * Text parts start as empty strings so a fresh model reads as empty; latitude and longitude
	 * start null.
	 */
	public LocationModel()
	{
		address = "";
		streetNumber = "";
		streetName = "";
		postCode = "";
		city = "";
		country = "";

		countryCode = "";
	}

	/**
	 * Clears only the text parts; latitude and longitude keep their values.
	 */
	public void emptyAddress()
	{
		address = "";
		streetNumber = "";
		streetName = "";
		postCode = "";
		city = "";
		country = "";

		countryCode = "";
	}

	/**
	 * The fallback test ignores streetNumber and countryCode, so a model holding only a street
	 * number still returns the raw address string.
	 */
	public String getAddress()
	{
		// Without any detailed address fields, fall back to the raw address string
		if (TextUtils.isEmpty(getStreetName()) && TextUtils.isEmpty(getPostCode()) && TextUtils.isEmpty(getCity()) && TextUtils.isEmpty(getCountry()))
		{
			// Return the address string, if it exists
			if (!TextUtils.isEmpty(address))
			{
				return address;
			}
			else
			{
				return "";
			}
		}

		// Builds up to three lines (street, postcode and city, country), adding each part only
		// when it is non-empty after secureTrim and each newline only when text already precedes
		// it. Example: number "12", street "Main St", postcode "75001", city "Paris", country
		// "France" gives "12 Main St\n75001 Paris\nFrance"; with only city "Paris" the builder
		// holds "Paris\n" and the final trim leaves "Paris".
		final StringBuilder addressBuilder = new StringBuilder()
                .append(TextUtils.isEmpty(StringUtils.secureTrim(getStreetNumber())) ? "" : getStreetNumber() + " ")
                .append(TextUtils.isEmpty(StringUtils.secureTrim(getStreetName())) ? "" : getStreetName());
        addressBuilder.append(TextUtils.isEmpty(StringUtils.secureTrim(addressBuilder.toString())) ? "" : "\n")
                .append(TextUtils.isEmpty(StringUtils.secureTrim(getPostCode())) ? "" : getPostCode() + " ")
                .append(TextUtils.isEmpty(StringUtils.secureTrim(getCity())) ? "" : getCity());
        addressBuilder.append(TextUtils.isEmpty(StringUtils.secureTrim(addressBuilder.toString())) ? "" : "\n")
                .append(TextUtils.isEmpty(StringUtils.secureTrim(getCountry())) ? "" : getCountry());
        return addressBuilder.toString().trim();
	}

	public String getCity()
	{
		return city;
	}

	public String getCountry()
	{
		return country;
	}

	private String getCountryCode()
	{
		return countryCode;
	}

    /**
     * A JSONException from any put is logged, and the object is returned as filled so far, lacking
     * the keys after the failing one.
     */
    public JSONObject getJson()
    {
        JSONObject result = new JSONObject();

        try
        {
            result.put("address",    getAddress());
            result.put("streetNumber", getStreetNumber());
            result.put("streetName", getStreetName());
            result.put("postCode", getPostCode());
            result.put("city",       getCity());
            result.put("country",    getCountry());
            result.put("countryCode", getCountryCode());
            result.put("lat",   getLatitude());
            result.put("lng",  getLongitude());
        }
        catch (JSONException e)
        {
            Timber.d(e);
        }

        return result;
    }

	public Double getLatitude()
	{
		return latitude;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	public String getPostCode()
	{
		return postCode;
	}

	/**
	 * Copies the current values into read-only properties at call time, so later changes to this
	 * model do not show in the returned object.
	 */
	public Scriptable getScriptable() {

        ScriptableObject obj = new ScriptableObject() {
            @Override
            public String getClassName() {
                return "LocationModel";
            }
        };

        obj.defineProperty("lat", getLatitude(), ScriptableObject.READONLY);
        obj.defineProperty("lng", getLongitude(), ScriptableObject.READONLY);
        obj.defineProperty("address", getAddress(), ScriptableObject.READONLY);
        obj.defineProperty("streetNumber", getStreetNumber(), ScriptableObject.READONLY);
        obj.defineProperty("streetName", getStreetName(), ScriptableObject.READONLY);
        obj.defineProperty("postCode", getPostCode(), ScriptableObject.READONLY);
        obj.defineProperty("city", getCity(), ScriptableObject.READONLY);
        obj.defineProperty("country", getCountry(), ScriptableObject.READONLY);
        obj.defineProperty("countryCode", getCountryCode(), ScriptableObject.READONLY);

        return obj;
    }

	public String getStreetName()
	{
		return streetName;
	}

	public String getStreetNumber()
	{
		return streetNumber;
	}

	/**
	 * Both coordinates must be non-null and not NaN; one alone is not enough.
	 */
	public boolean hasLatLong()
	{
		return latitude != null && longitude != null && !latitude.isNaN() && !longitude.isNaN();
	}

	/**
	 * Looks only at these five text parts, so a model holding just the raw address, a country code
	 * or coordinates still counts as empty.
	 */
	public boolean isEmpty()
	{
		if (TextUtils.isEmpty(streetNumber) && TextUtils.isEmpty(streetName) && TextUtils.isEmpty(postCode) && TextUtils.isEmpty(city) && TextUtils.isEmpty(country))
			return true;
		else
			return false;
	}

	public void setAddress(final String address)
	{
		this.address = address;
	}

	public void setCity(final String city)
	{
		this.city = city;
	}

	public void setCountry(final String country)
	{
		this.country = country;
	}

	public void setCountryCode(final String countryCode)
	{
		this.countryCode = countryCode;
	}

	/**
	 * Each Address getter that returns null or empty is stored as "", and only the first address
	 * line becomes the raw address.
	 */
	public void setFromAddress(final Address address)
	{
		streetNumber = TextUtils.isEmpty(address.getSubThoroughfare()) ? "" : address.getSubThoroughfare();
		streetName = TextUtils.isEmpty(address.getThoroughfare()) ? "" : address.getThoroughfare();
		postCode = TextUtils.isEmpty(address.getPostalCode()) ? "" : address.getPostalCode();
		city = TextUtils.isEmpty(address.getLocality()) ? "" : address.getLocality();
		country = TextUtils.isEmpty(address.getCountryName()) ? "" : address.getCountryName();
		countryCode = TextUtils.isEmpty(address.getCountryCode()) ? "" : address.getCountryCode();

		// getMaxAddressLineIndex() is -1 when there are no address lines
		if (address.getMaxAddressLineIndex() >= 0)
		{
			this.address = address.getAddressLine(0);
		}
		else
		{
			this.address = "";
		}
	}

	public void setLatitude(final Double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(final Double longitude)
	{
		this.longitude = longitude;
	}

	public void setPostCode(final String postCode)
	{
		this.postCode = postCode;
	}

	public void setStreetName(final String streetName)
	{
		this.streetName = streetName;
	}

	public void setStreetNumber(final String streetNumber)
	{
		this.streetNumber = streetNumber;
	}
}
