/*
 * Adds an NFC layout, with a help button and a replace-or-append choice, to the multi-select field
 * whose selection is edited in a separate activity. The constructor wires the help button to a
 * dialog showing the NFC multi-value help text. getMultiValueOption and setMultiValueOption map
 * the radio group to and from the strings "replace" and "append".
 */
package com.elvotia.core.edition.fields.complex.list;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.StructureField;

public final class MultipleListNFCFieldView extends MultipleListFieldView {
    private RadioGroup radioGroup;
    private ImageView nfcButton;

    public MultipleListNFCFieldView(Context context, StructureField structureField, ViewGroup container,
                                    boolean createView, boolean indoor) {
        super(context, structureField, container, createView);

        // The help button is looked up after the parent constructor has built the view from the
        // layout returned by getLayoutId.
        if (nfcButton == null) {
            nfcButton = (ImageView) getView().findViewById(R.id.tooltip_nfc_button);
        }

        nfcButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog offers only a neutral OK button, which just dismisses it.
                new AlertDialog.Builder(MultipleListNFCFieldView.this.context, R.style.AppThemeAlertDialog)
                        .setMessage(context.getString(R.string.nfc_multivalue_help))
                        .setTitle(R.string.tooltip)
                        .setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * The radio group is found on first use and then reused.
     */
    private RadioGroup getRadioGroup() {
        if (radioGroup == null) {
            radioGroup = (RadioGroup) getView().findViewById(R.id.radioGroup);
        }
        return radioGroup;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    @Override
    public int getLayoutId(final boolean forceStandard) {
        // This layout must provide the radio group and help button looked up here, as well as the
        // controls the parent looks up.
        return R.layout.list_item_list2_nfc;
    }

    /**
     * Only a checked replace button gives "replace"; any other state, including no selection,
     * gives "append".
     */
    public String getMultiValueOption() {
        return (getRadioGroup().getCheckedRadioButtonId() == R.id.replace_option) ? "replace" : "append";
    }

    /**
     * A value other than "replace", including null, selects the append option.
     */
    public void setMultiValueOption(String option) {
        getRadioGroup().check("replace".equals(option) ? R.id.replace_option : R.id.append_option);
    }
}
