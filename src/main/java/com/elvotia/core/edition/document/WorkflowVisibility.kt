package com.elvotia.core.edition.document

/**
 * Workflow states distinguished by how many triggers the document currently offers.
 */
enum class WorkflowVisibility {

    /**
     * The document does not have workflow attached
     */
    NO_WORKFLOW,

    /**
     * The document workflow has no trigger available
     */
    NO_TRIGGER,

    /**
     * The document workflow has only one trigger available
     */
    SINGLE_TRIGGER,

    /**
     * The document workflow has multiple triggers available
     */
    MULTIPLE_TRIGGER

}
