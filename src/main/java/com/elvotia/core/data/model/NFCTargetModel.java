/*
 * Holds the names of the start time and end time fields taken from the target object of an NFC
 * payload; it reads them leniently and writes back only the names that are non-empty.
 */
package com.elvotia.core.data.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NFCTargetModel {

	private String endTimeField;
	private String startTimeField;
	
	public NFCTargetModel() {
		super();
	}
	
	/**
	 * A null object leaves both names null, and a JSONException is logged rather than thrown.
	 */
	public NFCTargetModel(final JSONObject jsonObject) {
		super();
		
		try {
			if(jsonObject != null) {
				if(jsonObject.isNull("start_time_field") == false)
					this.startTimeField = jsonObject.getString("start_time_field");
				
				if(jsonObject.isNull("end_time_field") == false)
					this.endTimeField = jsonObject.getString("end_time_field");
			}
		} catch (JSONException e) {
			Timber.i(e);
		}
	}

	public String getEndTimeField() {
		return this.endTimeField;
	}
	
	public JSONObject getJson() throws JSONException {
		JSONObject jsonString = new JSONObject();
		
		// Empty strings are dropped, so a name of "" comes back as null after a toJson and parse
		// round trip.
		if(TextUtils.isEmpty(this.startTimeField) == false)
			jsonString.put("start_time_field", this.startTimeField);

		if(TextUtils.isEmpty(this.endTimeField) == false)
			jsonString.put("end_time_field", this.endTimeField);

		return jsonString;
	}

	public String getStartTimeField() {
		return this.startTimeField;
	}

	public void setEndTimeField(final String endTimeField) {
		this.endTimeField = endTimeField;
	}

	public void setStartTimeField(final String startTimeField) {
		this.startTimeField = startTimeField;
	}
}
