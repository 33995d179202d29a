/*
 * Adds to the list field an NFC help button and a radio group that chooses whether values replace
 * or append. The constructor passes mainListField on to the parent and wires the help button to a
 * dialog that shows the NFC multi-value help text. getMultiValueOption and setMultiValueOption
 * translate between the checked radio button and the strings "replace" and "append". Both views
 * are looked up from the inflated view on first use and cached.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.StructureField;

public class MultipleListNFCFieldView extends ListFieldView {


    private ImageView tooltipButton;
    private RadioGroup radioGroup;


    MultipleListNFCFieldView(final Context context, StructureField sf, ViewGroup v, boolean isGridLayout, boolean mainListField) {
        super(context, sf, v, isGridLayout,mainListField);

        getTooltipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The neutral button only closes the dialog.
                new AlertDialog.Builder(MultipleListNFCFieldView.this.context, R.style.AppThemeAlertDialog)
                        .setMessage(context.getString(R.string.nfc_multivalue_help))
                        .setTitle(R.string.tooltip)
                        .setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        });
    }

    public String getMultiValueOption() {
        // Any checked id other than replace_option, including no selection at all, reads as
        // "append".
        return getRadioGroup().getCheckedRadioButtonId() == R.id.replace_option ? "replace" : "append";
    }

    public void setMultiValueOption(String multiValueOption) {
        // Any text other than exactly "replace", including null, checks the append option.
        getRadioGroup().check("replace".equals(multiValueOption) ? R.id.replace_option : R.id.append_option);
    }

    /**
     * Looked up on first call and cached.
     */
    private RadioGroup getRadioGroup() {
        if (radioGroup == null) {
            radioGroup = (RadioGroup) getView().findViewById(R.id.radioGroup);
        }
        return radioGroup;
    }

    @Override
    protected int getLayoutId(boolean largeDisplay) {
        return R.layout.list_item_list2_nfc;
    }


    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    /**
     * Looked up on first call and cached; the constructor relies on it to attach the dialog
     * listener.
     */
    private ImageView getTooltipButton() {
        if (tooltipButton == null) {
            tooltipButton = (ImageView) getView().findViewById(R.id.tooltip_nfc_button);
        }
        return tooltipButton;
    }

}
