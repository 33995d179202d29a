/*
 * Plain Action with an editable resource id, title, description and an IAction from the
 * customisation package; isSection always returns false.
 */
package elvotia.com.core.model;

import com.elvotia.core.customisation.IAction;

public class BaseAction implements Action {

	private int resourceId;
	private String title;
	private String description;
	/**
	 * This IAction is the customisation package's type, not the elvotia.com.core.action one that
	 * drawer entries use.
	 */
	private IAction action;

	/**
	 * No argument is checked; nulls are stored as given.
	 */
	public BaseAction(int resourceId, String title, String description,
			IAction action) {

		this.resourceId = resourceId;
		this.title = title;
		this.description = description;
		this.action = action;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public void perform(android.content.Context context, Object... params) {
	}


	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public IAction getAction() {
		return action;
	}

	public void setAction(IAction action) {
		this.action = action;
	}

}
