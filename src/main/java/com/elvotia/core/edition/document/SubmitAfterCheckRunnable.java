/*
 * Runs after a check: if every page passes validation, it ends NFC timing, closes the waiting
 * dialog, stores the model's redirection action and then either completes the document
 * (AskBeforeSubmit) or submits it directly (AutoSubmit). If validation fails, it gathers every
 * page's error messages and shows them in one alert.
 */
package com.elvotia.core.edition.document;

import com.elvotia.core.data.model.NFCModel;

class SubmitAfterCheckRunnable implements Runnable {

    private final DocumentActivity activity;
    private final NFCModel model;

    SubmitAfterCheckRunnable(DocumentActivity activity, NFCModel model) {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public void run() {

        if (DocumentActivity.validateAllPages(activity, true)) {

            // AskBeforeSubmit is checked first, so a model with both options takes the complete
            // path; with neither option, nothing happens after validation passes.
            if (model.getOptions().contains("AskBeforeSubmit")) {

                DocumentActivity.applyNfcEndTime(activity, model);

                if (activity.waitingDialog != null && activity.waitingDialog.isShowing())
                    activity.waitingDialog.dismiss();

                // postAction is set before completion starts, so the redirection is ready when
                // completion finishes.
                activity.postAction = model.getRedirectionAction();
                activity.completeDocument();

            } else if (model.getOptions().contains("AutoSubmit")) {

                DocumentActivity.applyNfcEndTime(activity, model);

                if (activity.waitingDialog != null && activity.waitingDialog.isShowing())
                    activity.waitingDialog.dismiss();

                activity.postAction = model.getRedirectionAction();
                activity.submitDocument(true);

            }

        } else {

            Flipper<DocumentPage> flipper = activity.pageFlipper;

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < flipper.getChildCount(); i++) {
                // Pages are joined with no separator, and a page without errors adds an empty
                // string: errors "a" on one page and "b" on another give "ab".
                sb.append(flipper.getChildAt(i).getErrorMessage());
            }

            activity.alert(sb.toString());

        }

    }

}
