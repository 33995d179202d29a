/*
 * Holds one node of a list hierarchy, filled either from a root id and update time, from a
 * RemoteListItem or from a DAAList. The two remote constructors copy the same set of values; they
 * differ in where the color comes from and in how a missing readable flag is handled. The parent,
 * child and listItems links are never set by a constructor, so callers must wire the tree through
 * the setters. isHidden combines the readable flag with forceDisplay, so a caller can show an
 * unreadable item without changing its readable state.
 */
package com.elvotia.core.data.model;

import com.elvotia.air.api.models.DAAList;
import com.elvotia.core.api.remotemodel.RemoteListItem;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ListItem extends AbstractModel {

	/**
	 * Null until setChild is called; no constructor fills it.
	 */
	private List<ListItem> child;

	/**
	 * Null until setParent is called; parentId is set independently, so the two can disagree if
	 * only one is updated.
	 */
	private ListItem parent;
	/**
	 * Null until setListItems is called.
	 */
	private List<ListItem> listItems;
	private String imageFile;

	/**
	 * Stays -1 when the no-arg constructor is used; the other constructors overwrite it.
	 */
	private long lastUpdate = -1;
	private Long deletedAt = null;
    private boolean hasImage = false;

    private boolean checked = false;
    private boolean forceDisplay = false;
    /**
     * Starts at -1 and changes only through setReadableUpdateAt.
     */
    private Long readableUpdateAt = (long) -1;
    /**
     * Null until a constructor copies a value or the setter runs, so callers must handle null as
     * well as true and false.
     */
    private Boolean allItemsReadable = null;

	private String caption;
	private Integer position;
	private Long parentId;
	private Long rootId;
	private String url;
    private String color;
	private String externalId;
	private int level;

    /**
     * False after the no-arg and two-arg constructors, so those items report hidden until
     * setReadable(true) or setForceDisplay(true) is called.
     */
    private boolean readable;

	public ListItem() {
		super();
	}
	
	/**
	 * updatedAt must not be null, because it is unboxed into the primitive lastUpdate and a null
	 * would throw NullPointerException.
	 */
	public ListItem(final Long rootId, final Long updatedAt) {
		super();
		this.rootId = rootId;
		this.lastUpdate = updatedAt;
	}

	public ListItem(final RemoteListItem remoteListItem) {
        this.id = remoteListItem.getId();
        this.caption = remoteListItem.getName();
        this.position = remoteListItem.getPosition();
        this.parentId = remoteListItem.getParentId();
        this.rootId = remoteListItem.getRootId();
        this.lastUpdate = remoteListItem.getUpdatedAt();
        this.deletedAt = remoteListItem.getDeletedAt();
        this.url = remoteListItem.getUrl();
        this.color = remoteListItem.getColor();
        this.externalId = remoteListItem.getExternalId();
        this.level = remoteListItem.getLevel();
        this.hasImage = remoteListItem.isHasImage();
        // The readable flag is copied as given here, while the DAAList constructor treats a
        // missing flag as readable.
        this.readable = remoteListItem.isReadable();
        this.allItemsReadable = remoteListItem.isAllItemsReadable();
	}

    public ListItem(final DAAList list) {
        this.id = list.getId();
        this.caption = list.getName();
        this.position = list.getPosition();
        this.parentId = list.getParentId();
        this.rootId = list.getRootId();
        this.lastUpdate = list.getUpdatedAt();
        this.deletedAt = list.getDeletedAt();
        this.url = list.getUrl();
        // The color comes from the list's functional status color, not from a plain color field.
        this.color = list.getFunctionalStatusColor();
        this.externalId = list.getExternalId();
        this.level = list.getLevel();
        this.hasImage = list.getHasImage();
        // A missing flag counts as readable: null gives true, TRUE gives true, FALSE gives false.
        this.readable = list.getReadable() == null || list.getReadable();
        this.allItemsReadable = list.getAllItemsReadable();
    }

    /**
     * Empty hook: nothing is adjusted before the item is created or updated.
     */
    @Override
    public void beforeCreate() {
    }

    @Override
    public void beforeUpdate() {
    }

    public Boolean getAllItemsReadable() {
        return allItemsReadable;
    }

    public String getCaption() {
        return caption;
    }

    public List<ListItem> getChild() {
        return child;
    }

    public String getColor() {
        return color;
    }

    public Long getDeletedAt() {
        return deletedAt;
    }

    public String getExternalId() {
        return externalId;
    }

    public @Nullable String getImageFile() {
        return imageFile;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getLevel() {
        return level;
    }

    public List<ListItem> getListItems() {
        return listItems;
    }

    public ListItem getParent() {
        return parent;
    }

    public Long getParentId() {
        return parentId;
    }

    public Integer getPosition() {
        return position;
    }

    public Long getReadableUpdateAt() {
        return readableUpdateAt;
    }

    public Long getRootId() {
        return rootId;
    }

    public String getUrl() {
        return url;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isForceDisplay() {
        return forceDisplay;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public boolean isHidden() {
        // Hidden unless the item is readable or forced to display.
        return !readable && !forceDisplay;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setAllItemsReadable(Boolean allItemsReadable) {
        this.allItemsReadable = allItemsReadable;
    }

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setChild(List<ListItem> child) {
        this.child = child;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDeletedAt(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setForceDisplay(boolean forceDisplay) {
        this.forceDisplay = forceDisplay;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public void setLastUpdate(final long updatedAt) {
        this.lastUpdate = updatedAt;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setListItems(List<ListItem> listItems) {
        this.listItems = listItems;
    }

    public void setParent(ListItem parent) {
        this.parent = parent;
    }

    public void setParentId(final Long parentId) {
        this.parentId = parentId;
    }

    public void setPosition(final Integer position) {
        this.position = position;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public void setReadableUpdateAt(Long readableUpdateAt) {
        this.readableUpdateAt = readableUpdateAt;
    }

    public void setRootId(final Long rootId) {
        this.rootId = rootId;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Returns the caption, so the item displays by its name; this is null when no caption was
        // set.
        return caption;
    }
}
