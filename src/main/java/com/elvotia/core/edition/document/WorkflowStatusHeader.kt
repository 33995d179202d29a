/*
 * Holds the text and optional color int for a workflow status header.
 */
package com.elvotia.core.edition.document

import android.support.annotation.ColorInt

data class WorkflowStatusHeader(val text: String, @ColorInt val color: Int?)
