package com.elvotia.core.edition.fields.complex.relation.gridview;

import com.elvotia.core.edition.conditions.FieldAccessRights;
import com.elvotia.core.edition.document.DocumentField;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Adapts the adapter's access-rights handling to a Kotlin two-argument function. It casts the
 * arguments to access rights and a document field, applies them through the wrapper's adapter, and
 * returns Unit.
 */
public final class DocumentFieldRightsFunction implements Function2 {

	public final GridDocumentAdapter.DocumentWrapper wrapper;

	public DocumentFieldRightsFunction(GridDocumentAdapter.DocumentWrapper wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public Object invoke(Object access, Object field) {
		// Arguments of any other type throw ClassCastException here.
		final FieldAccessRights rights = (FieldAccessRights) access;
		final DocumentField documentField = (DocumentField) field;
		wrapper.adapter.applyAccessRights(rights, documentField);
		return Unit.INSTANCE;
	}
}
