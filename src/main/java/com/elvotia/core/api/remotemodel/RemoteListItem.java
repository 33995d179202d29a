/*
 * Parses one list entry from a JSON object into a plain holder of its id, parent and root ids,
 * level, position, display data and read flags. fromJson is the only method that reads JSON.
 * updatedAt comes from the caller rather than the payload, and deletedAt is scaled by 1000 on the
 * way in. Keys that are missing or null in the JSON leave the defaults: null for the Long fields,
 * 0 for level and position, false for hasImage and true for both read flags.
 */
package com.elvotia.core.api.remotemodel;

import com.elvotia.core.common.ElvotiaLogger;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteListItem
{
	/**
	 * JSON key names as the payload spells them, such as "functionnal_status_color" for color and
	 * "all_item_readable" for allItemsReadable.
	 */
	private static String COLOR = "functionnal_status_color";
	private static String PARENT_ID  = "parent_id";
	private static String NAME  = "name";
	private static String EXTERNAL_ID  = "external_id";
	private static String URL  = "url";
	private static String ID  = "id";
	private static String LEVEL  = "level";
	private static String DELETED_AT = "deleted_at";
	private static String POSITION = "position";
	private static String ROOT_ID = "root_id";
	private static String HAS_IMAGE = "has_image";
	private static String READABLE= "readable";
	private static String ALL_ITEMS_READABLE= "all_item_readable";

	private String color;
	private Long parentId;
	private String name;
	/**
	 * level and position are primitives, so a key missing from the JSON reads as 0, which looks
	 * the same as an explicit 0.
	 */
	private int level;
	private String externalId;
	private String url;
	private Long id;
	private Long deletedAt;
	private Long updatedAt;
	private int position;
	private Long rootId;
	/**
	 * These defaults stay when the JSON omits the key, so an item without read flags is treated as
	 * readable.
	 */
	private boolean hasImage = false;
	private boolean readable = true;
	private boolean allItemsReadable = true;

	/**
	 * The updatedAt argument is stored before parsing and is never read from the JSON. Any
	 * JSONException, such as a non-numeric "id" or a non-boolean "readable", is logged and the
	 * whole item is discarded: null is returned instead of a partly filled object, so callers must
	 * check for null.
	 */
	public static RemoteListItem fromJson(JSONObject json, Long updatedAt)
	{
		RemoteListItem remoteListItem = null;

		remoteListItem = new RemoteListItem();
		remoteListItem.setUpdatedAt(updatedAt);
		try
		{

			// isNull is true both for an absent key and for an explicit JSON null, so either case
			// skips the setter.
			if (json.isNull(ID) == false)
			{
				remoteListItem.setId(json.getLong(ID));
			}

			if (json.isNull(LEVEL) == false)
			{
				remoteListItem.setLevel(json.getInt(LEVEL));
			}

			if (json.isNull(NAME) == false)
			{
				remoteListItem.setName(json.getString(NAME));
			}

			if (json.isNull(COLOR) == false)
			{
				remoteListItem.setColor(json.getString(COLOR));
			}

			if (json.isNull(URL) == false)
			{
				remoteListItem.setUrl(json.getString(URL));
			}

			if (json.isNull(EXTERNAL_ID) == false)
			{
				remoteListItem.setExternalId(json.getString(EXTERNAL_ID));
			}

			if (json.isNull(PARENT_ID) == false)
			{
				remoteListItem.setParentId(json.getLong(PARENT_ID));
			}

			if (json.isNull(POSITION) == false)
			{
				remoteListItem.setPosition(json.getInt(POSITION));
			}

            if (json.isNull(ROOT_ID) == false)
            {
                remoteListItem.setRootId(json.getLong(ROOT_ID));
            }

            if (json.isNull(HAS_IMAGE) == false)
            {
                remoteListItem.setHasImage(json.getBoolean(HAS_IMAGE));
            }

	        if (json.isNull(READABLE) == false)
	        {
		        remoteListItem.setReadable(json.getBoolean(READABLE));
	        }

            if (json.isNull(ALL_ITEMS_READABLE) == false)
            {
                remoteListItem.setAllItemsReadable(json.getBoolean(ALL_ITEMS_READABLE));
            }

			// A present value is multiplied by 1000, e.g. 1700000000 becomes 1700000000000. An
			// absent or null value stays null, as the list queries ("deleted_at IS NULL") and
			// Migrations (which turns an old -1 into null) expect.
			if (json.isNull(DELETED_AT) == false)
			{
				remoteListItem.setDeletedAt(json.getLong(DELETED_AT) * 1000);
			}
		}
		catch (final JSONException e)
		{
			ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
			remoteListItem = null;
		}

		return remoteListItem;
	}

	public String getColor()
	{
		return color;
	}

	public Long getDeletedAt()
	{
		return deletedAt;
	}

	public String getExternalId()
	{
		return externalId;
	}

	public Long getId()
	{
		return id;
	}

	public int getLevel()
	{
		return level;
	}

	public String getName()
	{
		return name;
	}

	public Long getParentId()
	{
		return parentId;
	}

	public int getPosition()
	{
		return position;
	}

	public Long getRootId()
	{
		return rootId;
	}

	public Long getUpdatedAt()
	{
		return updatedAt;
	}

	public String getUrl()
	{
		return url;
	}

    public boolean isHasImage()
    {
        return hasImage;
    }

    public boolean isReadable()
    {
        return readable;
    }

    public boolean isAllItemsReadable()
    {
        return allItemsReadable;
    }

	public void setColor(final String color)
	{
		this.color = color;
	}

	/**
	 * Takes the value already scaled; fromJson passes the JSON number times 1000, but a value set
	 * here directly is stored unchanged.
	 */
	public void setDeletedAt(final Long deletedAt)
	{
		this.deletedAt = deletedAt;
	}

	public void setExternalId(final String externalId)
	{
		this.externalId = externalId;
	}

    public void setHasImage(boolean hasImage)
    {
        this.hasImage = hasImage;
    }

	public void setId(final Long id)
	{
		this.id = id;
	}

	public void setLevel(final int level)
	{
		this.level = level;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public void setParentId(final Long parentId)
	{
		this.parentId = parentId;
	}

	public void setPosition(final int position)
	{
		this.position = position;
	}

    public void setReadable(boolean readable)
    {
        this.readable = readable;
    }

    public void setRootId(final Long rootId)
	{
		this.rootId = rootId;
	}

	public void setUpdatedAt(final Long updatedAt)
	{
		this.updatedAt = updatedAt;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

    public void setAllItemsReadable(boolean allItemsReadable)
    {
        this.allItemsReadable = allItemsReadable;
    }
}
