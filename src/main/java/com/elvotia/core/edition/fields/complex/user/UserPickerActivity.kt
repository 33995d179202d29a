/*
 * Lets the user pick one or several users from a searchable list and returns the choice as an int
 * array of positions. onCreate reads the options from the intent extras, seeds the view model's
 * selection from the passed positions, and installs a new adapter each time the repository's user
 * LiveData emits, after applying the group filter. The search view drives the adapter's Filter.
 * Rows show the filtered users but report their index in the unfiltered list, and those indexes
 * are what the view model stores and what finishWithSelection returns.
 */
package com.elvotia.core.edition.fields.complex.user

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.SimpleItemAnimator
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.elvotia.core.R
import com.elvotia.core.common.BaseActivity
import com.elvotia.core.common.extensions.setCircleDrawable
import com.elvotia.core.common.extensions.setIcon
import com.elvotia.core.data.model.User
import com.elvotia.core.di.KoinJavaUtils
import com.joanzapata.iconify.fonts.MaterialIcons

class UserPickerActivity : BaseActivity(), SearchView.OnQueryTextListener {

    /**
     * Group ids read from the intent; an empty list means every user is listed.
     */
    private var groupFilter = listOf<Int>()
    private var multiple = false
    /**
     * When true, rows hide the email and search does not match on it.
     */
    private var displayOnlyUsername = false
    /**
     * Deferred until first access, which happens in onCreate or later, once the activity is
     * attached.
     */
    private val viewModelLazy = lazy { KoinJavaUtils.getViewModel(this@UserPickerActivity, UserViewModel::class.java).value }
    private val viewModel: UserViewModel
        get() {
            return viewModelLazy.value
        }
    private val textDrawableBuilder by lazy { TextDrawable.builder().beginConfig().height(48).width(48).endConfig() }
    private val colorGenerator by lazy { ColorGenerator.DEFAULT }

    /**
     * Returns the view model's selected positions, in set iteration order, with RESULT_OK and
     * closes the activity.
     */
    private fun finishWithSelection() {
        val data = Intent()
        data.putExtra(KEY_SELECTION_POSITIONS, viewModel.selectedUsersPositions.toIntArray())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * KEY_SELECTION_POSITIONS carries both the initial selection passed in and the returned
     * result.
     */
    companion object {
        private const val KEY_SELECTION_POSITIONS = "KEY_SELECTION_POSITIONS"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_IS_MULTIPLE = "KEY_IS_MULTIPLE"
        private const val KEY_DISPLAY_USERNAME = "KEY_DISPLAY_USERNAME"
        private const val KEY_GROUP_FILTER = "KEY_GROUP_FILTER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_picker)
        val toolbar = findViewById<Toolbar>(R.id.toolbar2)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        displayOnlyUsername = intent.getBooleanExtra(KEY_DISPLAY_USERNAME, false)
        groupFilter = intent.getIntArrayExtra(KEY_GROUP_FILTER)?.toList() ?: emptyList()
        multiple = intent.getBooleanExtra(KEY_IS_MULTIPLE, false)
        val positions = intent.getIntArrayExtra(KEY_SELECTION_POSITIONS)
        // Seeding happens only on a fresh start. After recreation the view model still holds the
        // selection, and replaying selectAt in multiple mode would toggle each position off again.
        if (savedInstanceState == null) {
            positions?.forEach {
                viewModel.selectAt(it, multiple)
            }
        }
        // A missing title keeps the default; an empty one falls back to the picker string.
        val title = intent.getStringExtra(KEY_TITLE)
        title?.let {
            this.title =
                    if (TextUtils.isEmpty(it)) getString(R.string.activity_user_picker_pick) else it
        }

        val recyclerView = findViewById<RecyclerView>(R.id.activity_user_picker_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Each emission installs a new adapter whose filteredUsers starts as the full
        // group-filtered list.
        viewModel.getUsers().observe(this, Observer<List<User>> {
            // Keep only users belonging to one of the requested groups (all users when no filter is set)
            val usersWithGroups = it?.filter { user ->
                groupFilter.isEmpty() || user.groups.intersect(groupFilter).isNotEmpty()
            } ?: emptyList()
            recyclerView.adapter = UserPickerAdapter(usersWithGroups)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_user_picker_menu, menu)
        menu?.setIcon(this, R.id.activity_user_picker_menu_search, MaterialIcons.md_search)
        menu?.setIcon(this, R.id.activity_user_picker_menu_ok, MaterialIcons.md_check)

        // The confirm button appears only in multiple mode, since single mode finishes on the
        // first row tap.
        menu?.findItem(R.id.activity_user_picker_menu_ok)?.isVisible = multiple
        // The cast requires the search item's action view to be a SearchView.
        val searchViewAndroidActionBar = menu?.findItem(R.id.activity_user_picker_menu_search)?.actionView as SearchView
        searchViewAndroidActionBar.isSubmitButtonEnabled = false
        // Lets the expanded search field take the full toolbar width.
        searchViewAndroidActionBar.maxWidth = Integer.MAX_VALUE
        searchViewAndroidActionBar.setOnQueryTextListener(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.activity_user_picker_menu_ok) {
            finishWithSelection()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Filtering goes through the adapter's Filter, which computes off the main thread and
     * publishes back on it. Before the first user emission there is no adapter, so the query is
     * dropped.
     */
    private fun filterUsers(query: String?): Boolean {
        val recyclerView = findViewById<RecyclerView>(R.id.activity_user_picker_recycler_view)
        (recyclerView?.adapter as? UserPickerAdapter)?.filter?.filter(query)
        return true
    }

    /**
     * Typing and submitting both return true, marking the event as handled.
     */
    override fun onQueryTextChange(newText: String?) = filterUsers(newText)

    override fun onQueryTextSubmit(query: String?) = filterUsers(query)

    /**
     * Keeps users, the group-filtered list, as the fixed source and filteredUsers as what is
     * displayed.
     */
    inner class UserPickerAdapter(val users: List<User>) : RecyclerView.Adapter<UserPickerViewHolder>(), Filterable {

        // Starts as the full list and is replaced by publishResults.
        var filteredUsers = users

        override fun getFilter(): Filter {
            return object : Filter() {

                override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
                    // An empty query restores the full list. Otherwise it does a case-insensitive
                    // substring match on first name or last name, and on email unless only
                    // usernames are shown. For example, "an" matches first name "Anna".
                    val result = if (constraint.isEmpty()) {
                        users
                    } else {
                        val query = constraint.toString().toLowerCase()
                        users.filter { it.firstName.toLowerCase().contains(query) || it.lastName.toLowerCase().contains(query) || (!displayOnlyUsername && it.email.toLowerCase().contains(query)) }
                    }
                    val filterResult = Filter.FilterResults()
                    filterResult.values = result
                    return filterResult
                }

                /**
                 * The list built in performFiltering replaces filteredUsers here, on the main
                 * thread, before the redraw.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                    filteredUsers = results.values as List<User>
                    notifyDataSetChanged()
                }


            }
        }

        override fun getItemCount() = filteredUsers.size

        override fun onBindViewHolder(holder: UserPickerViewHolder, position: Int) {
            // The second argument is the row's index in users, not in filteredUsers, so a
            // selection stays with the same user while the search changes. For example, with users
            // [A, B, C] and only C shown, row 0 binds with position 2.
            holder.bind(filteredUsers[position], users.indexOf(filteredUsers[position]))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserPickerViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
            return UserPickerViewHolder(itemView)
        }
    }

    inner class UserPickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(user: User, position: Int) {
            itemView.findViewById<TextView>(R.id.item_user_name)?.text = String.format("%s %s", user.firstName, user.lastName)
            itemView.findViewById<TextView>(R.id.item_user_details)?.let {
                it.text = user.email
                it.visibility = if (displayOnlyUsername) View.GONE else View.VISIBLE
            }
            val selectionView = itemView.findViewById<View>(R.id.item_user_selection)
            // Rows are recycled, so every bind sets visibility from the stored selection.
            selectionView?.visibility = if (viewModel.selectedUsersPositions.contains(position)) View.VISIBLE else View.INVISIBLE
            // Built from the upper-cased first letters of first and last name; an empty part adds
            // nothing, so "ada" and "" give "A".
            val name = user.firstName.firstOrNull()?.toUpperCase()?.toString().orEmpty() + user.lastName.firstOrNull()?.toUpperCase()?.toString().orEmpty()

            itemView.findViewById<ImageView>(R.id.item_user_image)?.setCircleDrawable(name, user.color)

            // In single mode a tap selects and returns at once. In multiple mode it toggles the
            // set and flips the check mark in place rather than rebinding.
            itemView.setOnClickListener {
                viewModel.selectAt(position, multiple)
                if (!multiple)
                    finishWithSelection()
                else if (selectionView != null)
                    selectionView.visibility = if (selectionView.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
            }
        }

    }
}
