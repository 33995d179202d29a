/*
 * Shows a dialog with one colored button per workflow trigger and reports the clicked trigger to
 * its host. create packs a structure id, version and trigger ids into the arguments.
 * onActivityCreated reads them back, loads the structure through StructureDAO, matches the ids to
 * its triggers and fills the button layout. The host must implement Listener, because onAttach
 * casts the context to it. A click calls the host through that reference and then dismisses the
 * dialog, and onDetach clears the reference so a later click only dismisses.
 */
package com.elvotia.core.edition.document

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import com.elvotia.air.api.models.DAATrigger
import com.elvotia.core.R
import com.elvotia.core.common.extensions.getDrawableFromFontAwesomeKey
import com.elvotia.core.data.dao.StructureDAO

class WorkflowChooserDialog : DialogFragment() {

    private var triggerScreenListener: Listener? = null

    companion object {

        /**
         * The set is copied into an array, so the button order later follows the set's iteration
         * order.
         */
        fun create(
            structureId: Long,
            version: Int,
            availableTriggers: Set<String>
        ): WorkflowChooserDialog {
            val fragment = WorkflowChooserDialog()

            val args = Bundle()
            args.putLong("STRUCTURE_ID", structureId)
            args.putInt("STRUCTURE_VERSION", version)
            args.putStringArray("AVAILABLE_TRIGGERS", availableTriggers.toTypedArray())
            fragment.arguments = args

            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A context that does not implement Listener, or a null context, makes this non-null cast
        // throw.
        triggerScreenListener = context as Listener
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_workflow_chooser, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val structureId = arguments?.getLong("STRUCTURE_ID")
                ?: throw IllegalStateException("This dialog should have a STRUCTURE_ID parameter")
        val structureVersion = arguments?.getInt("STRUCTURE_VERSION")
                ?: throw IllegalStateException("This dialog should have a STRUCTURE_VERSION parameter")
        val triggerIds = arguments?.getStringArray("AVAILABLE_TRIGGERS")
                ?: throw IllegalStateException("This dialog should have a AVAILABLE_TRIGGERS parameter")

        val structure = StructureDAO.getInstance().findByIdAndVersion(structureId, structureVersion)
        // Each requested id is compared with the transitionId of the structure's triggers. Ids
        // with no match are dropped, and all of them are dropped when the structure has no trigger
        // list; the triggers that remain keep the requested order.
        val triggers = triggerIds.mapNotNull { triggerId -> structure.triggers?.find { it.transitionId == triggerId } }

        val inflater = LayoutInflater.from(activity)

        // The layout is passed only so the inflated button gets matching layout params.
        // attachToRoot is false, and the button is added explicitly at the end of the loop.
        triggers.forEach { trigger ->
            val triggerButton = inflater.inflate(
                    R.layout.button_workflow,
                    view?.findViewById<LinearLayout>(R.id.workflow_button_layout),
                    false
            ) as Button
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // every trigger color must be in a format it accepts, such as #RRGGBB.
            triggerButton.setBackgroundColor(Color.parseColor(trigger.color))
            triggerButton.text = trigger.label
            // The icon is optional, and when the key resolves to a drawable it is placed on the
            // right side of the button text.
            trigger.icon?.let { icon ->
                getDrawableFromFontAwesomeKey(activity!!, icon)?.let { drawable ->
                    triggerButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                }
            }
            triggerButton.setOnClickListener(TriggerClickListener(trigger, this))
            view!!.findViewById<LinearLayout>(R.id.workflow_button_layout).addView(triggerButton)
        }
    }

    override fun onDetach() {
        super.onDetach()
        triggerScreenListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface Listener {

        fun onTriggerClicked(transitionId: String)
    }

    private class TriggerClickListener(
            private val trigger: DAATrigger,
            private val dialog: WorkflowChooserDialog
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            // The safe call skips notification once onDetach has cleared the reference, but the
            // dialog is still dismissed.
            dialog.triggerScreenListener?.onTriggerClicked(trigger.id)
            dialog.dismiss()
        }
    }
}
