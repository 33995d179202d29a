/*
 * Contract for stored models: a Long id plus the before-create and before-update callbacks.
 */
package com.elvotia.core.data.model;

import com.elvotia.core.data.dao.interfaces.BeforeCreateListener;
import com.elvotia.core.data.dao.interfaces.BeforeUpdateListener;

public interface Model extends BeforeCreateListener, BeforeUpdateListener {

	public void setId(Long id);
	public Long getId();
}
