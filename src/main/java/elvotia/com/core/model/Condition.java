/*
 * Stored condition with a uuid, a name, a cdt string and a list of field strings; nothing is
 * prepared before create or update.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.ws.model.RemoteCondition;

import java.util.List;

public class Condition extends AbstractModel {

	private String uuid;
	private String name;
	private String cdt;
	private List<String> fields;

    public Condition() {}

    /**
     * Copies name, uuid (via getUiid), cdt (via getCdtJS) and fields from the remote form; the
     * inherited id is left null.
     */
    public Condition(RemoteCondition c) {
        this.setName(c.getName());
        this.setUuid(c.getUiid());
        this.setCdt(c.getCdtJS());
        this.setFields(c.getFields());
    }

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCdt() {
		return cdt;
	}

	public void setCdt(String cdt) {
		this.cdt = cdt;
	}

	@Override
	public void beforeCreate(DAO dao) {

	}

	@Override
	public void beforeUpdate(DAO dao) {

	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}
}
