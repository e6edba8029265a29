/*
 * Stand-in for the survey service's library (the service is not rebuilt): a project initialises
 * when it has a brand and a project id, and its evaluation targets no intercept, so no survey is
 * displayed. Called members only.
 */
package com.qualtrics.digital;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class Qualtrics {

    public interface InitializationCallback {
        void run(java.util.Map<String, InitializationResult> results);
    }

    public interface EvaluationCallback {
        void run(java.util.Map<String, TargetingResult> results);
    }

    private static Qualtrics instance;

    public final Properties properties = new Properties();

    private String projectId;

    public static Qualtrics instance() {
        if (instance == null) {
            instance = new Qualtrics();
        }
        return instance;
    }

    public void setLogLevel(QualtricsLogLevel level) {
    }

    public void initializeProject(String brandId, String projectId, Context context, InitializationCallback callback) {
        boolean passed = brandId != null && !brandId.isEmpty() && projectId != null && !projectId.isEmpty();
        this.projectId = passed ? projectId : null;
        callback.run(Collections.singletonMap(String.valueOf(projectId),
                new InitializationResult(passed, passed ? "initialised" : "brand and project id needed")));
    }

    public void evaluateProject(EvaluationCallback callback) {
        callback.run(projectId == null ? Collections.<String, TargetingResult>emptyMap()
                : Collections.singletonMap(projectId, new TargetingResult()));
    }

    public void displayIntercept(Activity activity, String interceptId) {
    }
}
