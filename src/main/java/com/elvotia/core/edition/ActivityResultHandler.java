package com.elvotia.core.edition;

import android.content.Context;
import android.content.Intent;

/**
 * Allows to submit {@link ActivityResultRequester} to a given context to be able to handle
 * {@link android.app.Activity#onActivityResult(int, int, Intent)} callback
 */
public interface ActivityResultHandler {

    /**
     * Request activity result to the handler containing given requester
     *
     * @param requester data's retriever
     * @param resultId  activity result id to retrieve
     * @param data      intent received from the system
     */
    void requestActivityResult(ActivityResultRequester requester, int resultId, Intent data);

    /**
     * @return context for which this requester is shared
     */
    Context getContext();
}
