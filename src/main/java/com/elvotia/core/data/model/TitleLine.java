package com.elvotia.core.data.model;

/**
 * A Document whose getTitle returns the given title2 and that carries a firstLevel flag.
 */
public class TitleLine extends Document {

	private final String title2;
	private final boolean firstLevel;

	public TitleLine(String title2, boolean firstLevel) {
		super();
		this.title2 = title2;
		this.firstLevel = firstLevel;
	}

	@Override
	public String getTitle() {
		return title2;
	}

	public boolean isFirstLevel() {
		return firstLevel;
	}
}
