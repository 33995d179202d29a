/*
 * Stores each list in a received array that has no deletion date through the list-item DAO, as an
 * RxJava consumer used through its single shared instance. A list whose readable flag is null or
 * true is stored in full. A list marked unreadable is stored as a stub holding only id, root id
 * and readable=false.
 */
package com.elvotia.core.api.servicetask;

import com.elvotia.air.api.models.DAAList;
import com.elvotia.air.api.models.DAAListArray;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.ListItem;

import io.reactivex.functions.Consumer;

public final class ActiveListItemSyncConsumer implements Consumer<DAAListArray> {

    public static final ActiveListItemSyncConsumer INSTANCE = new ActiveListItemSyncConsumer();

    private ActiveListItemSyncConsumer(){

    }

    @Override
    public void accept(DAAListArray daaRootListArray) {
        for (DAAList daaList : daaRootListArray.getLists()) {
            // Lists with a deletion date are skipped here, not removed from the store.
            if (daaList.getDeletedAt() == null) {
                //On gère les poids sans droit en lecture
                if (daaList.getReadable() == null || daaList.getReadable()) {
                    ListItemDAO.getInstance().createOrUpdate(new ListItem(daaList));
                } else {

                    ListItem weightWithoutReadable = new ListItem();
                    weightWithoutReadable.setId(daaList.getId());
                    weightWithoutReadable.setRootId(daaList.getRootId());
                    weightWithoutReadable.setReadable(false);
                    ListItemDAO.getInstance().createOrUpdate(weightWithoutReadable);
                }
            }
        }
    }
}
