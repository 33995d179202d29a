/*
 * Parses the permission entries of a JSON response into models, each with a resource type, either
 * a numeric id or a string channel, and read and write flags.
 */
package com.elvotia.core.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Permission extends AbstractModel {

	private String type;
	private Long resourceId;
	private String resourceChannel;
	private boolean read;
	private boolean write;

	/**
	 * Returns an empty list when "permissions" is missing or null. An element that is not an
	 * object throws JSONException to the caller.
	 */
	public static List<Permission> fromJson(JSONObject json) throws JSONException {
		List<Permission> permissions = new ArrayList<Permission>();
		if(!json.isNull("permissions")){
			JSONArray array = json.getJSONArray("permissions");
			for(int i=0; i<array.length(); i++){
				Permission permission = new Permission();
				JSONObject elem = array.getJSONObject(i);
				if (!elem.isNull("ressource_type")) {
					String type = elem.getString("ressource_type");
					permission.setType(type);
					if (!elem.isNull("ressource_id")) {
						// Only the "structure" type stores the id as a Long. For any other type,
						// such as a channel, the same key is kept as a string.
						if ("structure".equals(type)) {
							permission.setResourceId(elem.getLong("ressource_id"));
						} else {
							permission.setResourceChannel(elem.getString("ressource_id"));
						}
					}
				}
				// A missing rights object, or a missing or null flag, leaves that right false. For
				// example, {"read": true} gives read true and write false.
				if(!elem.isNull("rights")){
					JSONObject rights = elem.getJSONObject("rights");
					permission.setRead(!rights.isNull("read") && rights.getBoolean("read"));
					permission.setWrite(!rights.isNull("write") && rights.getBoolean("write"));
				}
				// An entry is added even when it has no type or rights, so the list length always
				// equals the array length.
				permissions.add(permission);
			}
		}
		return permissions;
	}


	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isWrite() {
		return write;
	}

	public void setWrite(boolean write) {
		this.write = write;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceChannel() {
		return resourceChannel;
	}

	public void setResourceChannel(String resourceChannel) {
		this.resourceChannel = resourceChannel;
	}

	@Override
	public void beforeCreate() {
	}

	@Override
	public void beforeUpdate() {
	}
}
