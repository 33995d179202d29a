/*
 * Persisted record of a support: a name, tile and image sources, a level, and an optional
 * masterId, sfId and uuid. It is reached through getters and setters that hold no logic of their
 * own.
 */
package com.elvotia.core.data.model;

public class Support extends AbstractModel {

	private String name;
	private String tilesSource;
	private String imgSource;

	/**
	 * Stays 0 until setLevel is called.
	 */
	private int level;

	/**
	 * A boxed Long, so it stays null when never set.
	 */
	private Long masterId;
	private Long sfId;
	private String uuid;

	public String getImgSource() {
		return imgSource;
	}

	public int getLevel() {
		return level;
	}

	public Long getMasterId() {
		return masterId;
	}

	public String getName() {
		return name;
	}

	public Long getSfId() {
		return sfId;
	}

	public String getTilesSource() {
		return tilesSource;
	}

	public String getUuid() {
		return uuid;
	}

	public void setImgSource(String imgSource) {
		this.imgSource = imgSource;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setMasterId(Long masterId) {
		this.masterId = masterId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSfId(Long sfId) {
		this.sfId = sfId;
	}

	public void setTilesSource(String tilesSource) {
		this.tilesSource = tilesSource;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Both persistence hooks are empty, so nothing is checked or filled in here before create or
	 * update.
	 */
	@Override
	public void beforeCreate() {
	}

	@Override
	public void beforeUpdate() {
	}

}
