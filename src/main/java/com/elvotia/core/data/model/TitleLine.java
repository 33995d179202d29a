package com.elvotia.core.data.model;

/**
 * A Document whose getTitle returns the given title and that carries a firstLevel flag.
 */
public class TitleLine extends Document {

	private final String title;
	private final boolean firstLevel;

	public TitleLine(String title, boolean firstLevel) {
		super();
		this.title = title;
		this.firstLevel = firstLevel;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public boolean isFirstLevel() {
		return firstLevel;
	}
}
