/*
 * Saves the search activity's structure field id, structure ids and document id into a Bundle
 * under fixed keys, and reads them back into its package-visible fields.
 */
package com.elvotia.core.edition.fields.complex.relation.countable;

import android.os.Bundle;

import com.segunfamisa.icicle.IIcicleDelegate;

public class RelationCountableSearchActivity$$Icicle<T extends RelationCountableSearchActivity> implements IIcicleDelegate<T> {
  @Override
  public void freeze(T target, android.os.Bundle bundle) {
    bundle.putLong("structureFieldId", target.structureFieldId);
    bundle.putLongArray("structureIds", target.structureIds);
    bundle.putLong("documentId", target.documentId);
  }

  @Override
  public void thaw(T target, android.os.Bundle bundle) {
    // A missing key reads back as 0 for the longs and null for the array.
    target.structureFieldId = bundle.getLong("structureFieldId");
    target.structureIds = bundle.getLongArray("structureIds");
    target.documentId = bundle.getLong("documentId");
  }
}
