package com.elvotia.core.sync

import com.elvotia.core.data.dao.ListItemDAO

/**
 * Object that filter non readable listItemsIds
 */
internal object NotReadableItemFilter : (Long) -> Boolean {

    /**
     * True only for a stored item whose isReadable is false. A missing item gives false.
     */
    override fun invoke(listId: Long): Boolean = ListItemDAO.getInstance().findByPrimaryKey(listId)?.isReadable == false
}
