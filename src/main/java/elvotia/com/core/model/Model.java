/*
 * Contract for stored models: a nullable Long id plus the before-create and before-update
 * callbacks that take a DAO.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.callbacks.BeforeCreateListener;
import elvotia.com.core.dao.callbacks.BeforeUpdateListener;

public interface Model extends BeforeCreateListener, BeforeUpdateListener {

	Long getId();

	void setId(Long id);

}
