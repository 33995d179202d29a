/*
 * Parses a condition record from JSON: a script string under "cdt", an identifier under "uuid", a
 * name and a list of field strings.
 */
package com.elvotia.core.api.remotemodel;

import com.elvotia.core.common.ElvotiaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCondition
{
	private static String CDT = "cdt";
	private static String FIELDS = "fields";
	private static String NAME = "name";
	/**
	 * The "uuid" value is stored in uiid and read back through getUuid.
	 */
	private static String UIID = "uuid";

	private String       cdtJS;
	private List<String> fields;
	private String       name;
	private String       uiid;

	/**
	 * Each key is read only when present and non-null, so absent keys leave their field null, and
	 * fields stays null rather than becoming an empty list. A JSONException, for example when
	 * "fields" is not an array, is logged and null is returned, so callers must check the result.
	 */
	public static RemoteCondition fromJson(JSONObject json)
	{
		RemoteCondition remoteCondition = null;

		try
		{
			remoteCondition = new RemoteCondition();

			if (json.isNull(CDT) == false)
			{
				remoteCondition.setCdtJS(json.getString(CDT));
			}

			if (json.isNull(UIID) == false)
			{
				remoteCondition.setUiid(json.getString(UIID));
			}

			if (json.isNull(NAME) == false)
			{
				remoteCondition.setName(json.getString(NAME));
			}

			if (json.isNull(FIELDS) == false)
			{
				final JSONArray        fieldsJSON = json.getJSONArray(FIELDS);
				final ArrayList<String> fields     = new ArrayList<String>();

				for (int k = 0; k < fieldsJSON.length(); k++)
				{
					fields.add(fieldsJSON.getString(k));
				}
				remoteCondition.setFields(fields);
			}
		}
		catch (final JSONException e)
		{
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			remoteCondition = null;
		}

		return remoteCondition;
	}

	public RemoteCondition()
	{

	}

	public String getCdtJS()
	{
		return cdtJS;
	}

	public List<String> getFields()
	{
		return fields;
	}

	public String getName()
	{
		return name;
	}

	public String getUuid()
	{
		return uiid;
	}

	public void setCdtJS(final String cdtJS)
	{
		this.cdtJS = cdtJS;
	}

	public void setFields(final List<String> fields)
	{
		this.fields = fields;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public void setUiid(final String uiid)
	{
		this.uiid = uiid;
	}
}
