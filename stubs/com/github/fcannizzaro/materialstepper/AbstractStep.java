// Stand-in for material-stepper (com.github.fcannizzaro.materialstepper): one page of a stepper,
// a support Fragment that the stepper shows, asks before moving on (nextIf/error) and tells when it
// becomes visible (onStepVisible) or is left forward (onNext).
package com.github.fcannizzaro.materialstepper;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.fcannizzaro.materialstepper.style.DotStepper;

public abstract class AbstractStep extends Fragment {

    protected DotStepper mStepper;

    private boolean pendingVisible;

    public AbstractStep stepper(DotStepper stepper) {
        mStepper = stepper;
        return this;
    }

    /**
     * @return the name of the step, shown as the stepper's subtitle (may be null)
     */
    public abstract String name();

    /**
     * Called when the user leaves this step forward, after nextIf() allowed it.
     */
    public void onNext() {
    }

    /**
     * Called each time this step becomes the visible one.
     */
    public void onStepVisible() {
    }

    /**
     * @return whether the stepper may go on to the next step
     */
    public boolean nextIf() {
        return true;
    }

    /**
     * @return the message shown when nextIf() refuses to go on
     */
    public String error() {
        return "";
    }

    /**
     * @return the data bundle of the given step (shared by all steps through the stepper)
     */
    public Bundle getStepDataFor(int step) {
        return mStepper.getStepDataFor(step);
    }

    /**
     * Called by the stepper: runs onStepVisible() now if the view is ready, else once resumed.
     */
    public void dispatchVisible() {
        if (getView() != null && isResumed()) {
            pendingVisible = false;
            onStepVisible();
        } else {
            pendingVisible = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingVisible) {
            pendingVisible = false;
            onStepVisible();
        }
    }
}
