/*
 * Shows a spinner of structures that callers use to filter items by structure, and reports each
 * selection to a FilterListener as an id. The constructor inflates the layout, keeps its own copy
 * of the given structures and attaches the adapter and the selection listener only when that copy
 * is non-empty. Position 0 counts as the "all" entry: reset selects it for FILTER_ALL, and
 * getSelectedStructure returns null for it. refresh rebuilds the adapter from the cached copy and
 * tries to keep the current selection.
 */
package elvotia.com.core.ui.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Structure;
import elvotia.com.core.ui.adapters.StructureSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemFilter {
    public static final long FILTER_ALL = -1L;
    private StructureSpinnerAdapter adapter;
    private final View view;
    private Context context;
    private final FilterListener listener;
    private final Spinner spinner;
    /**
     * Private copy filled once by the constructor; refresh builds every new adapter from this
     * list.
     */
    private final List<Structure> structures = new ArrayList<Structure>();

    /**
     * callback to listen changes
     */
    public interface FilterListener {

        /**
         * called when the filter params changes
         */
        public void onFilterParamsChanges(Long structureId);
    }

    public ItemFilter(Context context, List<Structure> structures, FilterListener listener) {
        this.listener = listener;
        this.context = context;
        LayoutInflater ly = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = ly.inflate(R.layout.items_filter, null);
        spinner = (Spinner) view.findViewById(R.id.structure_spinner);
        if (structures != null) {
            this.structures.addAll(structures);
        }

        adapter = new StructureSpinnerAdapter(context, structures, true, true);
        // With no structures the spinner gets neither the adapter nor the selection listener, so
        // the listener is never notified.
        if (this.structures.size() > 0 ) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(itemSelectedListener);
        }

    }


    public void updateCounter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * select the given structure, or the first entry for FILTER_ALL
     */
    public void reset(Long currentStructureId) {
        // The Long is unboxed here, so this compares by value: an id of -1 selects entry 0.
        if (currentStructureId == FILTER_ALL) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(adapter.getStructurePosition(currentStructureId));
        }
    }

    public View getView() {
        return view;
    }

    public Structure getSelectedStructure() {
        Structure selectedStructure = null;
        // Entry 0 yields null, so callers must treat null as "no structure chosen".
        if (spinner.getSelectedItemPosition() != 0) {
            selectedStructure = (Structure) spinner.getSelectedItem();
        }
        return selectedStructure;
    }


    /**
     * Refresh the display of the filter using the cached structures.
     */
    public void refresh() {

        // store current selected structure
        Structure selectedStructure;

        if (adapter != null) {
            // The selection is read before the adapter is replaced, because it cannot be read from
            // the old adapter afterwards.
            selectedStructure = getSelectedStructure();

            adapter.clear();

            adapter = new StructureSpinnerAdapter(context, structures, true, true);

            if (structures.size() > 0) {
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(itemSelectedListener);

                if (selectedStructure != null) {
                    int index = adapter.getStructurePosition(selectedStructure.getId());
                    // The earlier choice is restored only while DocumentDAO counts at least one
                    // document for that structure; otherwise the spinner keeps the selection the
                    // new adapter gives it.
                    if (DocumentDAO.getInstance().countByStructure(selectedStructure.getId()) > 0) {
                        spinner.setSelection(index);
                    }

                }
            }


        }
    }

    public enum VIEW_TYPE {MIXED_VIEW, SIMPLE_VIEW, GRID_VIEW}


    private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if (listener != null) {
                // Reads the id from the adapter field, so after refresh positions map through the
                // newest adapter.
                listener.onFilterParamsChanges(adapter.getItemId(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // nothing to do
        }
    };
}
