/*
 * Stored model that records a document id as a String; its create and update hooks do nothing.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

public class Context extends AbstractModel {

	private String documentId;


	@Override
	public void beforeCreate(DAO dao) {

	}

	@Override
	public void beforeUpdate(DAO dao) {

	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

}
