package com.elvotia.core.login.startup

import android.view.View
import android.widget.AdapterView
import com.elvotia.core.login.DCLoginActivity
import com.elvotia.core.login.DCLoginStateViewModel

internal class VerticalItemClickListener(private val parent: DCVerticalPickerFragment,
                                         private val state: DCLoginStateViewModel.DCLoginState) : AdapterView.OnItemClickListener {
    /**
     * position indexes state.verticals directly, so that list must match the adapter's order; the
     * activity cast throws on other types.
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        (parent.activity as DCLoginActivity).getCustomApp(state.verticals[position])
    }

}
