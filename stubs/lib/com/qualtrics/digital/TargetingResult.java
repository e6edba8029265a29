/*
 * Stand-in for the survey service's library: the result of evaluating a project, which targets no
 * intercept.
 */
package com.qualtrics.digital;

public class TargetingResult {

    public boolean passed() {
        return false;
    }

    public String getInterceptID() {
        return null;
    }

    public Exception getError() {
        return null;
    }

    public String getTargetingResultStatus() {
        return "no intercept targeted";
    }
}
