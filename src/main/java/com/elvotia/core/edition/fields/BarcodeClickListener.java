/*
 * Starts a barcode scan when the field's view is clicked, or calls showDownloadDialog when
 * ZxingIntegrator returns no scan intent.
 */
package com.elvotia.core.edition.fields;

import android.content.Intent;
import android.view.View;

import com.elvotia.core.edition.fields.complex.ZxingIntegrator;

public final class BarcodeClickListener implements View.OnClickListener {

  public final StructureFieldWrapper wrapper;


  public BarcodeClickListener(StructureFieldWrapper wrapper) {

    this.wrapper = wrapper;
  }

  @Override
  public void onClick(View view) {
    Intent intent = ZxingIntegrator.getIntent(wrapper.context);
    if (intent != null) {
      // The scan is not started from the context directly; the wrapper itself and REQUEST_CODE go
      // to its activityResultHandler so the request is tied to this field.
      wrapper.activityResultHandler.requestActivityResult(wrapper, ZxingIntegrator.REQUEST_CODE, intent);
    }
    else {
      ZxingIntegrator.showDownloadDialog(wrapper.context);
    }
  }
}
