package com.elvotia.core.edition.fields.presentation;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvotia.core.R;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.dao.LogoDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.Logo;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Image set in the structure. It shows the logo file downloaded during the synchronisation
 * (DownloadLogosTask), or the logo url when no file is stored. Like a label it is neither an input
 * nor persisted, so label, value and old value are always null.
 */
public class LogoFieldView extends StructureFieldWrapper {

    public LogoFieldView() {
        // A default constructor needed for the "create"
    }

    private LogoFieldView(Context context, StructureField field, ViewGroup listView, boolean inList) {
        super(context, field, listView, inList);
        setForceReadOnly(true);
    }

    @Override
    public int getLayoutId(boolean inList) {
        return R.layout.list_item_logo;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_label;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public String getOldValue() {
        return null;
    }

    @Override
    public void setValue(Object value) {
        // Do nothing: the logo comes from the structure, not from the document
    }

    @Override
    public void beforePersist() {
        // Do nothing: a logo is not persistable
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField field, ViewGroup listView, boolean inList, boolean selectable, Document document, Line line) {
        LogoFieldView fieldView = new LogoFieldView(context, field, listView, inList);
        fieldView.showLogo();
        return fieldView;
    }

    private void showLogo() {
        ImageView logoView = (ImageView) getView().findViewById(R.id.logo);
        Logo logo = structureField.getId() != null ? LogoDAO.getInstance().findByStructureFieldId(structureField.getId()) : null;
        File logoFile = logo != null && logo.getFileName() != null ? new File(IOUtils.getAppImageDir("logos"), logo.getFileName()) : null;
        if (logoFile != null && logoFile.exists()) {
            Picasso.with(context).load(logoFile).into(logoView);
        } else if (structureField.hasLogoUrl()) {
            Picasso.with(context).load(structureField.getLogoUrl()).into(logoView);
        }
    }
}
