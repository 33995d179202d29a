package com.elvotia.core.login.startup

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.elvotia.air.api.models.DAAVertical
import com.elvotia.core.R
import com.elvotia.core.login.getLoginStateVM
import com.elvotia.core.login.onLoginStateUpdate
import com.joanzapata.iconify.widget.IconTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fragment responsible to display the available [verticals][DAAVertical] and allowing the user to choose one
 *
 */
class DCVerticalPickerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_vertical_picker, container, false)


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The icon comes from the login state, not from the layout.
        view?.findViewById<ImageView?>(R.id.fragment_vertical_picker_icon)?.apply {

            setImageResource(this@DCVerticalPickerFragment.getLoginStateVM().loginIcon)
        }

        // Runs on every login state update, so the adapter and click listener always use the
        // latest verticals.
        onLoginStateUpdate { loginState ->

            setData(loginState.verticals)

            // Set the onItemClickListener to the list
            view?.findViewById<ListView?>(R.id.fragment_vertical_picker_verticals)?.apply {

                setOnItemClickListener(VerticalItemClickListener(this@DCVerticalPickerFragment, loginState))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Displays the verticals provided
     *
     * @param data a [List] of [DAAVertical]
     */
    private fun setData(data: List<DAAVertical>) {

        // The adapter is set on the main dispatcher.
        GlobalScope.launch(Dispatchers.Main) {

            SetVerticalAdapter(this, this@DCVerticalPickerFragment, data)()
        }
    }

    /**
     * An adapter class which is used to display the verticals
     *
     * @param verticals the list of [DAAVertical] objects
     */
    inner class DAAVerticalArrayAdapter(context: Context, verticals: List<DAAVertical>) : ArrayAdapter<DAAVertical>(context, 0, verticals) {

        /**
         * Layout resource 0 is never used because rows are inflated here; a recycled row is reused
         * when given.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // The convert view may be null so we create it when necessary
            val itemView = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_vertical_metier, parent, false)
            // Retrieve the object for the current view
            val currentVertical = getItem(position)

            // A null item leaves the row as it was, so a recycled row keeps its old contents.
            currentVertical?.apply {

                var icon = settings.icon
                // A null or empty icon falls back to a default glyph.
                if(TextUtils.isEmpty(icon)) {

                    icon = "fa-angle-double-right"
                }

                // Iconify markup of the form "{icon size}", e.g. "{fa-angle-double-right 32dp}".
                itemView.findViewById<IconTextView>(R.id.list_item_vertical_metier_icon)?.setText("{$icon 32dp}")
                itemView.findViewById<TextView>(R.id.list_item_vertical_metier_name)?.text = name
                itemView.findViewById<TextView>(R.id.list_item_vertical_metier_description)?.text = description
            }
            return itemView
        }
    }
}
