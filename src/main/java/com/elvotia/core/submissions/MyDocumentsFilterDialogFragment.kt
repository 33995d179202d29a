/*
 * Shows a full-screen dialog for choosing which document statuses and top-level structures to
 * show, plus an assignee flag. onViewCreated binds the views, then onActivityCreated copies the
 * current choices from the shared MyDocumentsViewModel into local maps. It also builds one
 * checkable row per status and per structure and wires the rows and both select-all toggles to
 * those maps. The maps and flag are written back through updateFilters when OK is pressed and on
 * every onPause.
 */
package com.elvotia.core.submissions

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.elvotia.core.R
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.model.Document
import com.elvotia.core.edition.document.DocumentHelper
import com.joanzapata.iconify.widget.IconTextView
import com.squareup.picasso.Picasso
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

class MyDocumentsFilterDialogFragment : DialogFragment() {

    companion object {
        /**
         * Maps a row's position in R.array.document_status to its status, so the array must list
         * the seven statuses in this order; an index past 6 looks up null.
         */
        private val DOCUMENT_STATUS_BY_INDEX =
                mapOf(0 to Document.DocumentStatusEnum.DRAFT,
                        1 to Document.DocumentStatusEnum.SAVED,
                        2 to Document.DocumentStatusEnum.UPLOADING,
                        3 to Document.DocumentStatusEnum.SYNCED,
                        4 to Document.DocumentStatusEnum.DOWNLOADED,
                        5 to Document.DocumentStatusEnum.BROADCAST,
                        6 to Document.DocumentStatusEnum.MIGRATED)
    }

    // Fragment views
    internal lateinit var containerStatus: ViewGroup
    internal lateinit var containerStructures: ViewGroup
    internal lateinit var selectAllStatusCheck: CheckBox
    private lateinit var selectAllStatusLayout: ViewGroup
    internal lateinit var selectAllStructureCheck: CheckBox
    private lateinit var selectAllStructureLayout: ViewGroup
    private lateinit var assignedToMeLayout: ViewGroup
    private lateinit var assignedToMeTextView: TextView
    internal lateinit var assignedToMeButton: CheckBox
    private lateinit var okButton: View
    @JvmField internal var filterByAssignee = false

    // View model
    private val viewModel by viewModelByClass(true, MyDocumentsViewModel::class, null, null, null, emptyParameterDefinition())

    // Current filters
    @SuppressLint("UseSparseArrays")
    internal val statusFilters = HashMap<Long, Boolean>()
    /**
     * Both maps are keyed by Long: statusFilters by status row index, structureFilters by
     * structure id; a missing key means the row shows its default.
     */
    @SuppressLint("UseSparseArrays")
    internal val structureFilters = HashMap<Long, Boolean>()

    /**
     * Relies on onViewCreated, which the fragment lifecycle runs before this callback, having
     * bound every lateinit view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Initialize current filters from view model
        statusFilters.clear()
        // The local maps are separate instances filled by copying, so edits here reach the view
        // model only through updateFilters.
        statusFilters.putAll(viewModel.statusFilters)
        structureFilters.clear()
        structureFilters.putAll(viewModel.structureFilters)
        filterByAssignee = viewModel.filterByAssignee

        // Add and initialize views
        val statusList = resources.getStringArray(R.array.document_status)

        // Each row's index i is both its map key and its lookup into DOCUMENT_STATUS_BY_INDEX for
        // icon and colour.
        statusList.forEachIndexed { i, status ->
            val statusView = this.layoutInflater.inflate(R.layout.filter_dialog_item, containerStatus, false)
            val statusImageView = statusView.findViewById<View>(R.id.img)
            statusImageView.visibility = View.INVISIBLE

            val statusIconView = statusView.findViewById<IconTextView>(R.id.icon)
            statusIconView.visibility = View.VISIBLE
            statusIconView.text = DocumentHelper.getStatusIcon(DOCUMENT_STATUS_BY_INDEX.get(i))
            statusIconView.setTextColor(DocumentHelper.getStatusIconColor(activity, DOCUMENT_STATUS_BY_INDEX.get(i)))

            val statusLabelView = statusView.findViewById<TextView>(R.id.label)
            statusLabelView.text = status

            // The index is stored as an Int tag, which the click handlers and the select-all loop
            // cast back and widen to Long.
            statusView.tag = i

            val statusCheckView = statusView.findViewById<CheckBox>(R.id.check)
            // A status with no stored entry starts checked; for example, an empty map shows every
            // status ticked.
            statusCheckView.isChecked = statusFilters[i.toLong()] ?: true

            // Toggle this status and refresh the "select all" state
            statusView.setOnClickListener { clickedView ->
                val checkView = clickedView.findViewById<CheckBox>(R.id.check)
                // The click lands on the row rather than the CheckBox, so the box is toggled by
                // hand before its new state is stored.
                checkView.isChecked = !checkView.isChecked
                statusFilters[(clickedView.tag as Int).toLong()] = checkView.isChecked
                // Select-all stays checked only while no value in the whole map is false,
                // including entries copied from the view model.
                selectAllStatusCheck.isChecked = !statusFilters.containsValue(false)
            }

            containerStatus.addView(statusView)
        }

        // With an empty map containsValue(false) is false, so select-all starts checked, matching
        // the default-true rows.
        selectAllStatusCheck.isChecked = !statusFilters.containsValue(false)
        // Apply the toggled "select all" state to every status
        selectAllStatusLayout.setOnClickListener {
            // The new state is the inverse of the select-all box and is forced onto every row,
            // whatever each row held before.
            val checked = !selectAllStatusCheck.isChecked
            selectAllStatusCheck.isChecked = checked
            for (index in 0 until containerStatus.childCount) {
                val child = containerStatus.getChildAt(index)
                child.findViewById<CheckBox>(R.id.check).isChecked = checked
                statusFilters[(child.tag as Int).toLong()] = checked
            }
        }

        // This is computed before any structure row exists and only from stored entries, so a
        // structure without an entry does not uncheck it.
        selectAllStructureCheck.isChecked = !structureFilters.containsValue(false)

        val structures = StructureDAO.getInstance().findTopLevelStructures()

        structures.forEach { structure ->
            val structureView = this.layoutInflater.inflate(R.layout.filter_dialog_item, containerStructures, false)
            val structureIconView = structureView.findViewById<View>(R.id.icon)
            structureIconView.visibility = View.GONE

            val structureLabelView = structureView.findViewById<TextView>(R.id.label)
            structureLabelView.text = structure.name

            val structureImageView = structureView.findViewById<ImageView>(R.id.img)
            // The icon loads asynchronously, showing the paste drawable as a placeholder
            // meanwhile.
            Picasso.with(activity).load(structure.iconUrl)
                    .placeholder(R.drawable.ic_action_paste)
                    .into(structureImageView)

            // The handlers cast this tag back with as Long, so the id must stay a Long.
            structureView.tag = structure.id
            val structureCheckView = structureView.findViewById<CheckBox>(R.id.check)
            // Unlike statuses, a structure with no stored entry starts unchecked.
            structureCheckView.isChecked = structureFilters[structure.id] ?: false

            // Toggle this structure and refresh the "select all" state
            structureView.setOnClickListener { clickedView ->
                val checkView = clickedView.findViewById<CheckBox>(R.id.check)
                checkView.isChecked = !checkView.isChecked
                // Storing the entry makes this id count in the select-all check that follows.
                structureFilters[clickedView.tag as Long] = checkView.isChecked
                selectAllStructureCheck.isChecked = !structureFilters.containsValue(false)
            }

            containerStructures.addView(structureView)
        }
        // Apply the toggled "select all" state to every structure
        selectAllStructureLayout.setOnClickListener {
            val checked = !selectAllStructureCheck.isChecked
            selectAllStructureCheck.isChecked = checked
            for (index in 0 until containerStructures.childCount) {
                val child = containerStructures.getChildAt(index)
                child.findViewById<CheckBox>(R.id.check).isChecked = checked
                structureFilters[child.tag as Long] = checked
            }
        }


        assignedToMeTextView.text = this.getString(R.string.dialog_mydocuments_filter_label)
        assignedToMeButton.isChecked = filterByAssignee
        // A CheckBox toggles itself before its click listener runs, so isChecked already holds the
        // new value here.
        assignedToMeButton.setOnClickListener {
            filterByAssignee = assignedToMeButton.isChecked
        }




        // OK saves the current choices and closes the dialog; the onPause that follows saves the
        // same values again.
        okButton.setOnClickListener {
            viewModel.updateFilters(statusFilters, structureFilters, filterByAssignee)
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_my_documents_filter, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Saving here also keeps choices made when the dialog is left without pressing OK.
        viewModel.updateFilters(statusFilters, structureFilters, filterByAssignee)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to fill the screen in both directions.
        dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        containerStatus = view.findViewById(R.id.container_status)

        containerStructures = view.findViewById(R.id.container_structures)

        selectAllStatusCheck = view.findViewById(R.id.selectall_status)
        selectAllStatusLayout = view.findViewById(R.id.layout_selectall_status)

        selectAllStructureCheck = view.findViewById(R.id.selectall_structure)
        selectAllStructureLayout = view.findViewById(R.id.layout_selectall_structure)

        assignedToMeLayout = view.findViewById(R.id.assigned_to_me_option)
        // The assignee label and CheckBox are looked up inside assignedToMeLayout because they
        // reuse the generic text and check ids.
        assignedToMeTextView = assignedToMeLayout.findViewById(R.id.text)
        assignedToMeButton = assignedToMeLayout.findViewById(R.id.check)

        okButton = view.findViewById(R.id.ok_button)

    }
}
