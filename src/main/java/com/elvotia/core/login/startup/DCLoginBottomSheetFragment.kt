/*
 * Shows a bottom sheet listing server regions from the view model, and lets the user select,
 * delete or add one. onActivityCreated gets the view model and builds the list. That same
 * MutableList instance is handed to the adapter, so a removal in the adapter also changes the
 * fragment's list. Tapping a row selects its URL. Tapping the last row opens a company-code dialog
 * instead, whose neutral button leads to a manual name-and-URL dialog. Each successful select, add
 * or delete ends in listener.onModifyRegion, so the host must assign listener before the user
 * acts.
 */
package com.elvotia.core.login.startup

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.elvotia.core.R
import com.elvotia.core.common.DAConstants
import com.elvotia.core.data.AppDataRepository
import com.joanzapata.iconify.widget.IconButton
import com.joanzapata.iconify.widget.IconTextView
import okhttp3.HttpUrl
import java.util.Locale

class DCLoginBottomSheetFragment
    : BottomSheetDialogFragment() {

    // region Regions objects and functions

    data class Region(
            val name: String,
            val icon: String,
            val url: String = "",
            val isDeletable: Boolean = false)

    // Holds only the inflated row; its child views are looked up again on every bind.
    inner class RegionViewHolder(view: View) : RecyclerView.ViewHolder(view){

        val view: View = view
    }

    // The list is kept by reference, and it is the fragment's own regions list, so removeAt here
    // shrinks the list that setPosition indexes into.
    inner class RegionAdapter(private val caller: DCLoginBottomSheetFragment,
                              private val regions: MutableList<Region>)
        : RecyclerView.Adapter<RegionViewHolder>() {

        override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {

            val view = holder.view

            // The click handlers below read holder.layoutPosition at click time, so after earlier
            // removals they act on the row's current index rather than the one it was bound at.
            val region = regions[holder.layoutPosition]

            val regionLogo = view.findViewById<IconTextView>(R.id.list_item_region_icon)
            // The icon name goes inside Iconify's brace markup with a fixed size, e.g. icon "abc"
            // becomes "{abc 28dp}".
            regionLogo?.text = "{${region.icon} 28dp}"

            val regionLogoEdit = view.findViewById<TextView>(R.id.list_item_region_icon_edit)
            regionLogoEdit?.text = "{${region.icon} 28dp}"

            val regionName = view.findViewById<TextView>(R.id.list_item_region_name)
            regionName?.text = region.name

            val deleteButton = view.findViewById<IconButton>(R.id.list_item_region_action)

                // INVISIBLE rather than GONE keeps the button's space, so deletable and fixed rows
                // keep the same layout.
                deleteButton?.visibility = if (region.isDeletable) View.VISIBLE else View.INVISIBLE

            deleteButton?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(clickView: View) {

                    // The view model removes the region first; the local list and the RecyclerView
                    // change only inside its callback. The index passed assumes the view model's
                    // list order matches this adapter's list.
                    viewModel.removeRegion(holder.layoutPosition, {
                        regions.removeAt(holder.layoutPosition)
                        // The RecyclerView is found through the fragment's root view; if that view
                        // is gone, the safe calls skip the notify, but the list has already
                        // shrunk.
                        this@DCLoginBottomSheetFragment.view
                                ?.findViewById<RecyclerView>(R.id.fragment_login_region_bottom_sheet_regions)
                                ?.adapter?.notifyItemRemoved(holder.layoutPosition)
                        listener.onModifyRegion()
                    })

                }
            })

            view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(clickView: View) {
                    // The last row acts as the "use company code" entry, not a selectable region.
                    // For example, with four rows, tapping index 3 opens the dialog and tapping
                    // index 1 selects regions[1].url.
                    if (holder.layoutPosition == regions.lastIndex) {
                        caller.showUseCompanyCodeRegion()
                    } else {
                        caller.setPosition(holder.layoutPosition)
                    }
                }
            })

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewTypeLayout: Int): RegionViewHolder {

            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_region, parent, false)

            return RegionViewHolder(itemView)
        }

        override fun getItemCount() = regions.size

    }

    // Implemented by the host so it can react after the selected or stored regions change.
    interface ActionListener {
        fun onModifyRegion()
    }

    // endregion

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    // Replaced in onActivityCreated by the view model's list, and that same instance is given to
    // the adapter.
    private var regions = mutableListOf<Region>()
    lateinit var listener: ActionListener
    // Scoped to this fragment through ViewModelProviders.of(this) and assigned in
    // onActivityCreated, so callers must not use it earlier.
    internal lateinit var viewModel: DCLoginBottomSheetViewModel

    // region lifecycle

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_login_region_bottom_sheet,
                container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this)
                .get(DCLoginBottomSheetViewModel::class.java)

        // The behavior is taken from the stub view inside the layout; hideable lets the sheet be
        // swiped fully away.
        bottomSheetBehavior = BottomSheetBehavior.from<View>(view?.findViewById(R.id.fragment_login_region_bottom_sheet_stub))
        bottomSheetBehavior.isHideable = true

        view?.let { view ->
            view.findViewById<RecyclerView>(R.id.fragment_login_region_bottom_sheet_regions)?.let { recyclerView ->
                regions = viewModel.createRegionsList()
                recyclerView.adapter = RegionAdapter(this@DCLoginBottomSheetFragment, regions)
                recyclerView.layoutManager = LinearLayoutManager(context)
                // Declares that item changes never change the RecyclerView's own size, so adapter
                // updates skip a full relayout.
                recyclerView.setHasFixedSize(true)
            }

        }
    }

    // endregion

    // region AlertDialogs and helpers

    fun updateAddRegionButton(dialog: AlertDialog, name: String, url: String) {

        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        okButton.isEnabled = HttpUrl.parse(url) != null && !TextUtils.isEmpty(name)
    }

    // The repository stores the region first. Only in its callback are the keyboard and dialog
    // dismissed and the new URL selected, so selection never runs before creation completes.
    internal fun addRegion(name: String, url: String, inputManager: InputMethodManager, dialog: DialogInterface) {

        // Select new region
        AppDataRepository.createRegion(name, url) {
            dismissAlertAndKeyboard(inputManager, dialog)
            viewModel.selectRegion(url, {
                listener.onModifyRegion()
            })
        }

    }

    // The code is lowercased with Locale.ROOT, so lookup ignores case and is not affected by the
    // device locale. The code as typed becomes the region name. An unknown code only calls
    // onServerUnknown and leaves the dialog open.
    internal fun checkCompanyCode(companyCode: String, inputManager: InputMethodManager,
                                 dialog: DialogInterface, onServerUnknown: () -> Unit) {

        // Get the URL associated to the companyCode
        val serverUrl = DAConstants.COMPANY_CODES_MAP[companyCode.toLowerCase(Locale.ROOT)]

        // If the serverUrl is known, continue
        if (serverUrl != null) {

            addRegion(companyCode, serverUrl, inputManager, dialog)

        } else {

            // Otherwise, the serverUrl is not known
            onServerUnknown()

        }

    }

    internal fun dismissAlertAndKeyboard(inputManager: InputMethodManager, dialog: DialogInterface) {

        // The cast requires an AlertDialog; the window token comes from the currently focused
        // view, and if nothing has focus the token passed is null.
        val view = (dialog as AlertDialog).currentFocus
        inputManager.hideSoftInputFromWindow(view?.windowToken, 0)

        dialog.dismiss()
    }

    private fun setPosition(position: Int) {

        fun onModify() {
            listener.onModifyRegion()
        }

        // Selection goes by the tapped row's URL; the local function is passed as a reference so
        // the listener is read only when the view model calls back.
        this.viewModel.selectRegion(regions[position].url, ::onModify)
    }

    // Receives the company-code dialog's builder and overwrites its title, view and buttons, so
    // the new dialog keeps only that builder's context and theme.
    internal fun showAddRegionDialog(dialogBuilder: AlertDialog.Builder) {

        val dialogView = layoutInflater.inflate(R.layout.dialog_add_region, null)
        val nameInput = dialogView.findViewById<EditText>(R.id.dialog_add_region_name)
        nameInput.requestFocus()
        val serverEdittext = dialogView.findViewById<EditText>(R.id.dialog_add_region_url)
        // Prefills the URL field with the build config value under that key; the cast to String
        // throws if the value is of another type.
        serverEdittext.setText(DAConstants.getBuildConfigValue("DA_API_URL_EUROPE") as String)

        // The fragment must be attached: a null context makes the cast to the non-null
        // InputMethodManager throw.
        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val dialog = dialogBuilder.setTitle(R.string.fragment_login_region_bottom_sheet_add)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok,
                        DialogInterface.OnClickListener { dialogInterface, _ ->
                            addRegion(nameInput.text.toString(), serverEdittext.text.toString(), inputManager, dialogInterface)
                        })
                .setNegativeButton(android.R.string.cancel,
                        DialogInterface.OnClickListener { dialogInterface, _ ->
                            dismissAlertAndKeyboard(inputManager, dialogInterface)
                        })
                .setNeutralButton("",
                        DialogInterface.OnClickListener { _, _ -> })
                .create()

        // One watcher serves both fields, so an edit to either one re-checks both values together.
        val textWatcher = object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {
                updateAddRegionButton(dialog, nameInput.text.toString(), serverEdittext.text.toString())
            }
        }

        // The positive button is only enabled while the name is not empty and the URL is valid
        nameInput.addTextChangedListener(textWatcher)
        serverEdittext.addTextChangedListener(textWatcher)


        // The positive button exists only once the dialog is shown, so the first check runs after
        // show(). With the URL prefilled and the name empty, OK starts disabled.
        dialog.show()
        updateAddRegionButton(dialog, nameInput.text.toString(), serverEdittext.text.toString())

    }

    // Opened from the last row; it resolves a typed company code to a server URL or offers the
    // manual add dialog.
    private fun showUseCompanyCodeRegion() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_use_company_code, null)
        val companyCodeEdittext = dialogView.findViewById<EditText>(R.id.dialog_use_company_code_edittext)
        companyCodeEdittext.requestFocus()
        val error = dialogView.findViewById<TextView>(R.id.dialog_use_company_code_error)

        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Show soft keyboard
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        // The themed builder is kept in a variable because the neutral button passes it on to
        // showAddRegionDialog.
        val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.AppThemeAlertDialog)
        dialogBuilder.setTitle(R.string.fragment_login_region_bottom_sheet_use_code)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel,
                        DialogInterface.OnClickListener { dialogInterface, _ ->
                            dismissAlertAndKeyboard(inputManager, dialogInterface)
                        })
                .setNeutralButton(R.string.fragment_login_region_bottom_sheet_advanced,
                        DialogInterface.OnClickListener { _, _ ->
                            showAddRegionDialog(dialogBuilder)
                        })
                .create()

        // Hide the error as soon as the company code changes
        companyCodeEdittext.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Any edit hides the error again, so it only shows for the code that was just
                // rejected.
                error.visibility = View.INVISIBLE
            }
        })

        // The dialog returned by show() is the one whose positive button gets the handler below.
        val alertDialog = dialogBuilder.show()

        // The click listener is set on the button directly, so OK does not dismiss the dialog on
        // its own. The dialog closes only when checkCompanyCode finds the code and addRegion
        // finishes; otherwise the error text appears.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(View.OnClickListener {
                    checkCompanyCode(companyCodeEdittext.text.toString(), inputManager, alertDialog) {
                        error.visibility = View.VISIBLE
                    }
                })
    }

    // endregion

}
