/*
 * Shows a structure field whose value is a comma-separated string of user ids as a list of user
 * rows with initials avatars. The view observes the repository's user list, and the adapter
 * resolves the stored ids against that full list. The user can clear the field, swipe a row left
 * to remove it, or open a picker activity. The picker is sent the current selection as positions
 * in the full list, and its answer comes back as positions that processActivityResult turns into
 * ids. Every change ends in setValue, which updates the string, the rows, the button visibility
 * and the listeners.
 */
package com.elvotia.core.edition.fields.complex.user

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.elvotia.core.R
import com.elvotia.core.common.extensions.setCircleDrawable
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.model.Line
import com.elvotia.core.data.model.StructureField
import com.elvotia.core.data.model.User
import com.elvotia.core.data.repositories.UserRepository
import com.elvotia.core.edition.ActivityResultRequester
import com.elvotia.core.edition.fields.StructureFieldWrapper

import org.koin.java.standalone.KoinJavaComponent

/**
 * Keys of the intent extras that requestUserResult sends to the picker; KEY_SELECTION_POSITIONS is
 * also read back from the picker's result intent.
 */
const val KEY_DISPLAY_USERNAME = "KEY_DISPLAY_USERNAME"
const val KEY_GROUP_FILTER = "KEY_GROUP_FILTER"
const val KEY_IS_MULTIPLE = "KEY_IS_MULTIPLE"
const val KEY_SELECTION_POSITIONS = "KEY_SELECTION_POSITIONS"
const val KEY_TITLE = "KEY_TITLE"

class UserFieldView : StructureFieldWrapper {
    /**
     * Prototype kept by the field view factory; createStructureFieldWrapper builds the real views.
     */
    constructor() : super()

    override fun beforePersist() {
    }
    override fun getOldValue(): String {
        return ""
    }

    /**
     * Resolved through Koin on first access, which happens in the secondary constructor.
     */
    private val userRepository : Lazy<UserRepository> = KoinJavaComponent.inject(UserRepository::class.java)

    /**
     * Returns a new bound view; doc and isMainListField are not passed on.
     */
    override fun createStructureFieldWrapper(context: Context?, structureField: StructureField?, parent: ViewGroup?, isGridMode: Boolean, isMainListField: Boolean, doc: Document?, line : Line?)
            = UserFieldView(context, structureField, parent, isGridMode, line)

    /**
     * Follows the same rule as setValue: clear is shown only when the field is editable and holds
     * a value.
     */
    override fun enableDisableView(view: View, enabled: Boolean) {
        super.enableDisableView(view, enabled)
        clearButton.value.visibility = if (enabled && value.isNotEmpty()) View.VISIBLE else View.GONE
        editButton.value.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun getHeaderLayoutId() = R.layout.grid_header_list

    /**
     * Built from the adapter's resolved rows, so ids missing from the loaded user list are left
     * out; selecting Ann Lee and Bo Kim gives "Ann Lee, Bo Kim".
     */
    override fun getLabel() = recyclerView.value.adapter.let { adapter -> (adapter as UserAdapter).users.joinToString(", ") { user -> user.firstName + " " + user.lastName } }

    override fun getLayoutId(isLargeScreen: Boolean) = R.layout.field_user_item

    override fun getValue() = value

    override fun processActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other requests, cancelled pickers and results without data leave the value
        // unchanged.
        if (data == null || requestCode != ActivityResultRequester.USER_PICKER_REQUEST || resultCode != AppCompatActivity.RESULT_OK) {
            return
        }

        // The picker returns positions in the full user list; store the matching user ids
        val value = data.extras?.getIntArray(KEY_SELECTION_POSITIONS)?.let {
            ArrayList<Long?>(it.size).also { list ->
                it.forEach { position -> list.add(users.getOrNull(position)?.id) }
            }
        }
        // Missing extras give null, which clears the field.
        setValue(value?.joinToString(","))
    }

    override fun setValue(newValue: Any?) {
        // Both null and the empty string count as no value: the value is stored as "", and the
        // list and clear button are hidden.
        val valueNotNull = newValue != null && !TextUtils.isEmpty(newValue as String)
        value = if (valueNotNull) newValue as String else ""
        recyclerView.value.visibility = if (valueNotNull) View.VISIBLE else View.GONE
        clearButton.value.visibility = if (!valueNotNull || !isEditable) View.GONE else View.VISIBLE
        (recyclerView.value.adapter as UserAdapter).initWithIds(value)
        notifyValueChanged()
        notifyFieldValueChanged()
    }

    /**
     * Comma-separated user ids, or "" when nothing is selected.
     */
    private var value = ""

    private val clearButton = lazy { getView().findViewById<Button>(R.id.field_user_item_clear) }
    private val editButton = lazy { getView().findViewById<Button>(R.id.field_user_item_edit) }
    /**
     * Views are looked up on first access, not when the property is initialized.
     */
    internal val recyclerView = lazy { getView().findViewById<RecyclerView>(R.id.field_user_item_value) }

    /**
     * Its colour is set in the constructor; it fills the swipe background and draws the delete
     * icon.
     */
    internal val paint: Paint = Paint()

    /**
     * Full user list that ids and picker positions are resolved against; it is empty until
     * assigned.
     */
    internal var users = listOf<User>()
    /**
     * True unless the field's display is "email"; when true, rows hide the email line.
     */
    var displayOnlyUsername = false

    inner class UserAdapter(var users: MutableList<User> = ArrayList<User>()) : RecyclerView.Adapter<UserViewHolder>() {

        fun clear() = users.clear()

        override fun getItemCount(): Int = users.size

        /**
         * Each row's index in the full list, found by equality; a row not found there gives -1.
         */
        val usersPositions: IntArray
            get() {
                val positions = ArrayList<Int>(users.size)
                users.forEach { u ->
                    positions.add(this@UserFieldView.users.indexOf(u))
                }
                return positions.toIntArray()
            }

        /**
         * Rows follow the order of the full list, not of the id string. For example, "7,3" against
         * users [3, 5, 7] gives rows 3 then 7. Unparseable and unknown ids are skipped, and a
         * duplicated id still gives one row.
         */
        fun initWithIds(usersIds: String) {
            this.users.clear()
            val ids = usersIds.split(",").mapNotNull { it.toLongOrNull() }
            this.users.addAll(this@UserFieldView.users.filter { user -> ids.contains(user.id) })
            notifyDataSetChanged()
        }

        /**
         * setValue rebuilds the rows from the new id string through initWithIds, so the adapter is
         * refreshed without a separate notify call.
         */
        fun removeUserAt(adapterPosition: Int) {
            users.removeAt(adapterPosition)
            setValue(users.map { it.id }.joinToString(","))
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            holder.bind(users[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
            return UserViewHolder(v)
        }

    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(user: User) {
            itemView.findViewById<TextView>(R.id.item_user_name).text = String.format("%s %s", user.firstName, user.lastName)
            val details = itemView.findViewById<TextView>(R.id.item_user_details)
            details.text = user.email
            details.visibility =  if(displayOnlyUsername) View.GONE else View.VISIBLE
            val selectionView = itemView.findViewById<View>(R.id.item_user_selection)
            // This field never shows the selection mark.
            selectionView.visibility = View.GONE

            // An empty name contributes no initial.
            val initials = (user.firstName.firstOrNull()?.toUpperCase()?.toString() ?: "") + (user.lastName.firstOrNull()?.toUpperCase()?.toString() ?: "")
            itemView.findViewById<ImageView>(R.id.item_user_image).setCircleDrawable(initials, user.color)
        }
    }

    /**
     * Drag directions are 0, so only left swipes are handled and rows cannot be reordered.
     */
    private val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

        override fun onMove(rc: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                val itemView = viewHolder.itemView
                // The icon is a square one third of the row height, inset one width from the
                // right, top and bottom. A 90 px row gives a 30 px icon spanning right-60 to
                // right-30.
                val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                val width = height / 3
                // dX is negative during a left swipe, so the rectangle covers the revealed strip
                // from the moved edge to the row's right side.
                canvas.drawRect(RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()), paint)
                canvas.drawBitmap(
                        BitmapFactory.decodeResource(this@UserFieldView.context.resources, R.drawable.ic_action_delete),
                        null,
                        RectF(itemView.right - 2 * width, itemView.top + width, itemView.right - width, itemView.bottom - width),
                        paint)
            }
            // The superclass call moves the row itself; the background is drawn first, so the row
            // is drawn over it.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            if (direction == ItemTouchHelper.LEFT) {
                ((recyclerView.value.adapter) as UserAdapter).removeUserAt(viewHolder.adapterPosition)
            }
        }

    }

    constructor(context: Context?, structureField: StructureField?, parent: ViewGroup?, isGridMode: Boolean, line: Line?) : super(context, structureField, parent, isGridMode) {
        // The activity is used as the lifecycle owner, so this constructor requires the context to
        // be an AppCompatActivity.
        userRepository.value.getUsers().observe(this.context as AppCompatActivity, UserFieldObserver<List<User>>(this, line))

        // paint needs a context, so its colour is set here and not in the field initializer.
        displayOnlyUsername = this.structureField.display != "email"
        paint.color = ContextCompat.getColor(this.context, R.color.snack_alert)
        recyclerView.value.let { recycler ->
            recycler.setOnClickListener(ClickDispatcher(0, this))
            recycler.setHasFixedSize(true)
            recycler.layoutManager = LinearLayoutManager(recycler.context)
            recycler.addItemDecoration(DividerItemDecoration(recycler.context, DividerItemDecoration.VERTICAL))
            recycler.adapter = UserAdapter()
        }
        // Attached after the adapter and layout manager are set.
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView.value)
        editButton.value.setOnClickListener(ClickDispatcher(1, this))
        clearButton.value.setOnClickListener(ClickDispatcher(2, this))
    }

    companion object {
        /**
         * Does nothing when no activityResultHandler is set. The picker receives the selection as
         * full-list positions, the same form processActivityResult reads back.
         */
        internal fun requestUserResult(view: UserFieldView) {
            view.activityResultHandler?.let { handler ->
                val intent = Intent(view.context, UserPickerActivity::class.java)
                intent.putExtra(KEY_DISPLAY_USERNAME, view.displayOnlyUsername)
                intent.putExtra(KEY_GROUP_FILTER, view.structureField!!.groupFilter.toIntArray())
                intent.putExtra(KEY_IS_MULTIPLE, view.structureField!!.isMultiple)
                intent.putExtra(KEY_SELECTION_POSITIONS, (view.recyclerView.value.adapter as UserAdapter).usersPositions)
                intent.putExtra(KEY_TITLE, view.structureField!!.displayLabel)
                // Uses the request code that processActivityResult accepts.
                handler.requestActivityResult(view, ActivityResultRequester.USER_PICKER_REQUEST, intent)
            }
        }

    }

}
