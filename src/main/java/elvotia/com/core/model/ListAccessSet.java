/*
 * Stored access record for a list, keyed by list and root ids, with an access flag and an
 * update-since marker.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

public class ListAccessSet extends AbstractModel {

	private boolean access;
	private Long updateSince;
	private Long listId;
	private Long rootId;

	public ListAccessSet() {
		super();
		// A new record starts with access true and updateSince 0 until the setters change them.
		access = true;
		updateSince = 0L;
	}

	@Override
	public void beforeCreate(DAO dao) {

	}

	@Override
	public void beforeUpdate(DAO dao) {

	}

	public Long getListId() {
		return listId;
	}

	public void setListId(Long listId) {
		this.listId = listId;
	}

	public boolean isAccess() {
		return access;
	}

	public void setAccess(boolean access) {
		this.access = access;
	}

	public Long getUpdateSince() {
		return updateSince;
	}

	public void setUpdateSince(Long updateSince) {
		this.updateSince = updateSince;
	}

	public Long getRootId() {
		return rootId;
	}

	public void setRootId(Long rootId) {
		this.rootId = rootId;
	}

}
