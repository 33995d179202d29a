/*
 * Maps field-type strings to enum constants and back, through a lookup map built once when the
 * class loads.
 */
package com.elvotia.core.api.remotemodel;

import android.support.v4.util.SimpleArrayMap;

public enum FieldType {
	ATTACHED_FILE("file"),
	BOOLEAN("boolean"),
	DATE("date"),
	DURATION("duration"),
	EMAIL("email"),
	FORMULA("formula"),
	IMAGE("image"),
	LABEL("label"),
	LIST("list"),
	LIST_ITEM("listItem"),
	LOCATION("location"),
	LOGO("logo"),
	NUMBER("number"),
	SEPARATOR("separator"),
	PHONE_NUMBER("phone"),
	RELATION("relation"),
	RELATION_ITEM("relationItem"),
    SIGNATURE("signature"),
	STATIC_TEXT("statictext"),
	STRING("string"),
	UNDEFINED("undefined"),
	USER("user");

	private final String value;

	/**
	 * Keys are matched exactly and case-sensitively, so "listItem" finds LIST_ITEM but "listitem"
	 * does not.
	 */
	private static final android.support.v4.util.SimpleArrayMap<String, FieldType> cacheMap = new android.support.v4.util.SimpleArrayMap<String, FieldType>();

	static {
		for (FieldType element : FieldType.values()) {
			cacheMap.put(element.value(), element);
		}
	}

	FieldType(String s) {
		value = s;
	}

	/**
	 * A null or unknown string yields UNDEFINED, never null, so callers need no null check on the
	 * result.
	 */
	public static FieldType getEnum(String value) {
		if (value != null && cacheMap.containsKey(value)) {
			return cacheMap.get(value);
		} else {
			return FieldType.UNDEFINED;
		}
	}

	public String value() {
		return value;
	}
}
