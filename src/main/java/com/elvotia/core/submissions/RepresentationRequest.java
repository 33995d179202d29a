/*
 * Carries one representation job from DCRepresentation.setRepresentation to its background
 * handleMessage as the message object. Each constructor fills either the document or the
 * submission and leaves the other null. getPopulatedRepresentation then uses the document when
 * present and falls back to the submission otherwise.
 */
package com.elvotia.core.submissions;

import android.content.Context;
import android.widget.TextView;

import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Structure;

class RepresentationRequest {

    private final Document document;
    private final DAASubmission submission;
    private final Context context;
    private final TextView view;
    private final Structure structure;

    /**
     * A document-based job; handleMessage caches its result under the document's UUID.
     */
    RepresentationRequest(Document document, Structure structure, Context context, TextView view) {
        this.document = document;
        this.submission = null;
        this.structure = structure;
        this.context = context;
        this.view = view;
    }

    Context getContext() {
        return context;
    }

    Document getDocument() {
        return document;
    }

    Structure getStructure() {
        return structure;
    }

    DAASubmission getSubmission() {
        return submission;
    }

    TextView getView() {
        return view;
    }

    /**
     * A submission-based job; its null document means handleMessage builds lines from the
     * submission items and caches nothing.
     */
    RepresentationRequest(DAASubmission submission, Structure structure, Context context, TextView view) {
        this.document = null;
        this.submission = submission;
        this.structure = structure;
        this.context = context;
        this.view = view;
    }
}
