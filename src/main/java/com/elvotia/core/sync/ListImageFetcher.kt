/*
 * Fetches a list item's image and, in the callback, stores the result as imageFile and updates the
 * row.
 */
package com.elvotia.core.sync

import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.model.ListItem

internal suspend fun ListImageFetcher(item: ListItem) {
    ApiDataRepository.getListImage(item) {
        item.imageFile = it
        ListItemDAO.getInstance().update(item)
    }
}
