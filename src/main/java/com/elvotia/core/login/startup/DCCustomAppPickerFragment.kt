/*
 * Shows the custom apps held in the login state as a list and handles a tapped app according to
 * the host activity. After the view exists, the logo is set and the list adapter is rebuilt on
 * each login state update. Each row binds its name and loads its logo asynchronously through the
 * repository and Picasso while a progress bar is shown. A tap either hands the app to the login
 * activity or stores it in the view model and navigates to the sync screen.
 */
package com.elvotia.core.login.startup

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.navigation.fragment.findNavController

import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.core.R
import com.elvotia.core.common.extensions.getDrawable
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.login.DCLoginActivity
import com.elvotia.core.login.DCLoginViewModel
import com.elvotia.core.login.getLoginStateVM
import com.elvotia.core.login.navOptions
import com.elvotia.core.login.onLoginStateUpdate
import com.elvotia.core.sync.DCSyncActivity
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fragment used to pick a custom app
 */
class DCCustomAppPickerFragment : Fragment() {

    private lateinit var viewModel : DCLoginViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_custom_app_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so a row tap stores
        // its selection in this fragment's own instance.
        viewModel = ViewModelProviders.of(this).get(DCLoginViewModel::class.java)
        val logo = view.findViewById<ImageView>(R.id.fragment_application_picker_icon)
        logo?.setImageResource(getLoginStateVM().loginIcon)
        view.findViewById<RecyclerView>(R.id.fragment_application_picker_applications)
                ?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        // Every state update replaces the adapter instead of updating it in place. The list is
        // looked up again through view, so an update that arrives after the view is gone changes
        // nothing.
        onLoginStateUpdate { state ->
            this@DCCustomAppPickerFragment.view?.findViewById<RecyclerView>(R.id.fragment_application_picker_applications)?.let {
                it.setHasFixedSize(true)
                it.layoutManager = LinearLayoutManager(activity)
                it.adapter = DAAApplicationArrayRecyclerViewAdapter(state.apps)
            }
        }
    }

    /**
     * Asks the repository for the app's logo URL, passing the activity's files directory, then
     * loads that URL on the main dispatcher with the app's own drawable as placeholder. The icon
     * is made visible only on success, while the progress bar is hidden on both success and error.
     */
    private fun showLogo(logoView: ImageView, appData: DAACustomAppData, progressBar: ProgressBar) {
        // once the logo URL is known, load it into the view on the main thread
        ApiDataRepository.getAppLogo(appData, requireActivity().filesDir) { logoUrl: String? ->
            GlobalScope.launch(Dispatchers.Main) {
                logoView.context?.let { context ->
                    Picasso.with(context)
                            .load(logoUrl)
                            .placeholder(appData.getDrawable())
                            .into(logoView, object : Callback {
                                override fun onSuccess() {
                                    logoView.visibility = View.VISIBLE
                                    progressBar.visibility = View.INVISIBLE
                                }

                                override fun onError() {
                                    progressBar.visibility = View.INVISIBLE
                                }
                            })
                }
            }
        }
    }

    inner class DAAApplicationArrayRecyclerViewAdapter(val apps: List<DAACustomAppData>) : RecyclerView.Adapter<DAAApplicationArrayViewHolder>() {

        override fun getItemCount(): Int {
            return apps.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DAAApplicationArrayViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_custom_app, parent, false)
            return DAAApplicationArrayViewHolder(view)
        }

        override fun onBindViewHolder(holder: DAAApplicationArrayViewHolder, position: Int) {
            // The click reads apps[position] using the position captured at bind time. Under any
            // host activity other than the two checked here, a tap does nothing.
            holder.itemView.setOnClickListener {
                if (activity is DCLoginActivity) {
                    (activity as DCLoginActivity).onCustomAppSelected(apps[position])
                } else if (activity is DCSyncActivity) {
                    viewModel.selectCustomApp(apps[position])
                    findNavController().navigate(R.id.DCSyncFragment, null, navOptions)
                }
            }
            holder.bind(apps[position])
        }
    }

    inner class DAAApplicationArrayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(app: DAACustomAppData): Unit? {
            val nameView = itemView.findViewById<TextView?>(R.id.list_item_custom_app_name)
            nameView?.text = app.name
            // Returns the result of let, so it is null when the row has no progress bar. The logo
            // is loaded only when both the progress bar and the icon view exist.
            return (itemView.findViewById<ProgressBar?>(R.id.list_item_custom_app_progress))?.let { progressBar ->
                val iconView = itemView.findViewById<ImageView?>(R.id.list_item_custom_app_icon)
                iconView?.let { showLogo(it, app, progressBar) }
            }
        }
    }
}
