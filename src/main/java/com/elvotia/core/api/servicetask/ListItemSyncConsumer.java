/*
 * Writes every list in a received array through the list-item DAO, without checking its deletion
 * date. A null readable flag counts as readable, and the full list is stored. An unreadable list
 * becomes a stub holding only id, root id and readable=false, so none of its other fields are
 * stored.
 */
package com.elvotia.core.api.servicetask;

import com.elvotia.air.api.models.DAAList;
import com.elvotia.air.api.models.DAAListArray;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.ListItem;

import io.reactivex.functions.Consumer;

/**
 * Consummer utilisé pour la synchro d'un document List Item
 */
public final class ListItemSyncConsumer implements Consumer<DAAListArray>{

    public static final ListItemSyncConsumer INSTANCE = new ListItemSyncConsumer();

    private ListItemSyncConsumer(){

    }

    @Override
    public void accept(DAAListArray daaRootListArray) {
        for (DAAList daaList : daaRootListArray.getLists()) {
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
