/*
 * Shows a fragment-held copy of the login state's users in a RecyclerView. A tap stores the user's
 * id in the login state and opens the passcode picker. A swipe opens a confirmation dialog whose
 * two buttons each get a UserActionListener with the row position and this fragment.
 * deleteUserAtPosition then drops the user from the copy, the view model and the login state.
 * onActivityCreated must run before any of this, as it sets the view model and fills the copy.
 */
package com.elvotia.core.login.startup

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.elvotia.core.R
import com.elvotia.core.data.localuser.LocalUser
import com.elvotia.core.login.getLoginStateVM
import com.elvotia.core.login.navOptions

/**
 * Lists the users stored with a passcode on this device. Tapping one opens the passcode
 * picker for that user; swiping one away asks whether to remove it from the device.
 *
 * Written for the current core from its callers (UserActionListener, DCLoginOrDemoFragment, the
 * launch graph): the older core's MultiUserActivity is an Activity with a ListView, PIN and
 * password dialogs, so joining it would have replaced nearly all of it.
 */
class DCMultiUsersFragment : Fragment() {

    private lateinit var viewModel: DCMultiUsersViewModel

    private val users = mutableListOf<LocalUser>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_multi_users, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DCMultiUsersViewModel::class.java)
        // Cleared first so that a second onActivityCreated call on the same instance does not
        // append the users twice.
        users.clear()
        users.addAll(getLoginStateVM().users)

        view?.findViewById<RecyclerView>(R.id.fragment_multi_users_users)?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.adapter = UsersAdapter()
            recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
            // No drag directions and swipes either left or right; onMove returning false keeps
            // rows from being reordered.
            ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // adapterPosition gives the row's current index in users, even after earlier
                    // removals have shifted it.
                    askToDeleteUser(viewHolder.adapterPosition)
                }
            }).attachToRecyclerView(recyclerView)
        }
    }

    private fun askToDeleteUser(position: Int) {
        val user = users[position]
        // setCancelable(false) stops back and outside taps from closing the dialog, so it ends
        // only through one of its two buttons.
        AlertDialog.Builder(requireContext(), R.style.AppThemeAlertDialog)
                .setTitle(R.string.fragment_multi_users_delete_title)
                .setMessage(getString(R.string.fragment_multi_users_delete_message, user.email))
                .setPositiveButton(android.R.string.ok, UserActionListener(0, position, this))
                .setNegativeButton(android.R.string.cancel, UserActionListener(1, position, this))
                .setCancelable(false)
                .show()
    }

    /**
     * Removes the user and its data from the device; with no user left, the login screen is shown.
     */
    fun deleteUserAtPosition(position: Int) {
        // removeAt returns the removed user, so the copy shrinks before the adapter is notified
        // and the view model gets that same object.
        viewModel.deleteUser(users.removeAt(position))
        // A read-only snapshot replaces the login state's list, so the shared state matches the
        // copy after the removal.
        getLoginStateVM().users = users.toList()
        // Only that row is notified: removing position 1 of 3 moves the old row 2 up to position
        // 1.
        view?.findViewById<RecyclerView>(R.id.fragment_multi_users_users)?.adapter?.notifyItemRemoved(position)
        if (users.isEmpty()) {
            findNavController().navigate(R.id.DCLoginFragment, null, navOptions)
        }
    }

    private fun selectUser(user: LocalUser) {
        // The id goes into the shared login state before navigating, because the picker is opened
        // with no arguments.
        getLoginStateVM().userId = user.id
        findNavController().navigate(R.id.DCPassCodePickerFragment, null, navOptions)
    }

    private inner class UsersAdapter : RecyclerView.Adapter<UserViewHolder>() {
        override fun getItemCount() = users.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                UserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_multi_user, parent, false))

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user = users[position]
            // Null name parts are dropped before joining: first name Ana with no last name shows
            // Ana, and both null show an empty string.
            holder.name.text = listOfNotNull(user.firstName, user.lastName).joinToString(" ")
            holder.email.text = user.email
            holder.itemView.setOnClickListener { selectUser(user) }
        }
    }

    private class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.list_item_multi_user_name)
        val email: TextView = view.findViewById(R.id.list_item_multi_user_email)
    }
}
