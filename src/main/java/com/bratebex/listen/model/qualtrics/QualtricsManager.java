/*
 * Reads Qualtrics settings from the app's global config feed and, when they are enabled for the
 * base app id, starts the Qualtrics SDK. After the first initialization result that passed, it
 * sets targeting properties and evaluates the project. It shows an intercept only when the
 * evaluated intercept ID matches the configured one. The SDK callbacks chain the steps:
 * initializeProject, then setQualtricsProperties, then evaluateQualtricsProject. The configured
 * intercept ID is kept in a singleton field written by initialiseQualtrics and read later in the
 * evaluation callback, so initialiseQualtrics must run first.
 */
package com.bratebex.listen.model.qualtrics;

import android.app.Activity;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.qualtrics.digital.InitializationResult;
import com.qualtrics.digital.Qualtrics;
import com.qualtrics.digital.QualtricsLogLevel;
import com.qualtrics.digital.TargetingResult;

import java.util.Map;

public class QualtricsManager {
    private static final String TAG = QualtricsManager.class.getSimpleName();

    private ListenMainApplication app;

    private static QualtricsManager instance;

    /**
     * Written only when Qualtrics is enabled and otherwise stays null; while it is null, no
     * intercept is ever displayed.
     */
    private String qualtricsInterceptsId = null;

    private QualtricsManager() {
        app = ListenMainApplication.getInstance();
    }

    /**
     * Lazy singleton with no synchronization; the app reference is set a second time here to the
     * same value the constructor already assigned.
     */
    public static QualtricsManager getInstance() {
        if(instance == null) {
            instance = new QualtricsManager();
            instance.app = ListenMainApplication.getInstance();
        }

        return instance;
    }

    public void initialiseQualtrics(Activity activity) {
        Log.d(TAG, "initialiseQualtrics()");

        String qualtricsEnabled = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "qualtricsEnabled");
        Log.d(TAG, "qualtricsEnabled: "+qualtricsEnabled);
        // The check ignores case, so "TRUE" or "True" enables it; null or any other value skips
        // every SDK call. The flag is looked up under the base app id, while the IDs below are
        // read under the "all" key.
        if (qualtricsEnabled != null && qualtricsEnabled.equalsIgnoreCase("true")) {
            String qualtricsBrandId = app.globalConfigFeed.getValue("all", "qualtricsBrandId");
            String qualtricsProjectId = app.globalConfigFeed.getValue("all", "qualtricsProjectId");
            String qualtricsProjectType = app.globalConfigFeed.getValue("all", "qualtricsProjectType");
            qualtricsInterceptsId = app.globalConfigFeed.getValue("all", "qualtricsInterceptsId");
            Log.d(TAG, "qualtricsBrandId: "+qualtricsBrandId);
            Log.d(TAG, "qualtricsProjectId: "+qualtricsProjectId);
            Log.d(TAG, "qualtricsProjectType: "+qualtricsProjectType);
            Log.d(TAG, "qualtricsInterceptsId: "+qualtricsInterceptsId);

            Qualtrics.instance().setLogLevel(QualtricsLogLevel.INFO);
            Qualtrics.instance().initializeProject(qualtricsBrandId, qualtricsProjectId, activity, initializationResults -> {
                Log.d(TAG, "Qualtrics initialised");

                // Stops at the first entry that passed, so properties are set and evaluation
                // starts at most once even when several entries pass; failed or null entries are
                // only logged.
                for (Map.Entry<String, InitializationResult> entry : initializationResults.entrySet()) {
                    InitializationResult result = entry.getValue();
                    if (result != null) {
                        Log.d(TAG, "message: " + result.getMessage());
                        Log.d(TAG, "passed: " + result.passed());
                        if (result.passed()) {
                            setQualtricsProperties(qualtricsProjectType);
                            evaluateQualtricsProject(activity);
                            break;
                        }
                    } else {
                        Log.e(TAG, "result: null");
                    }
                }
            });
        }
    }

    private void setQualtricsProperties(String qualtricsProjectType) {
        Log.d(TAG, "setQualtricsProperties()");

        // The stored int launch count is widened to a double, the type passed to setNumber below.
        double appLaunchCount = app.settings.getInt("appStarts");
        Log.d(TAG, "ProjectType: "+qualtricsProjectType);
        Log.d(TAG, "AppLaunchCount: "+appLaunchCount);

        // ProjectType is set only when configured; AppName and AppLaunchCount are set on every
        // call.
        if (qualtricsProjectType != null) {
            Qualtrics.instance().properties.setString("ProjectType", qualtricsProjectType);
        }

        String appName = APIManager.getBaseAppId();
        Log.d(TAG, "AppName: "+appName);
        Qualtrics.instance().properties.setString("AppName", appName);
        Qualtrics.instance().properties.setNumber("AppLaunchCount", appLaunchCount);
    }

    private void evaluateQualtricsProject(Activity activity) {
        Log.d(TAG, "evaluateQualtricsProject()");

        Qualtrics.instance().evaluateProject(targetingResults -> {
            Log.d(TAG, "Got results");

            // Stops at the first passing targeting result whether or not its intercept matches, so
            // later entries are never examined. For a failing result it logs the error message if
            // there is one, otherwise the status.
            for (Map.Entry<String, TargetingResult> entry : targetingResults.entrySet()) {
                TargetingResult result = entry.getValue();
                if (result != null) {
                    Log.d(TAG, "passed: " + result.passed());
                    if (result.passed()) {
                        String resultInterceptId = result.getInterceptID();
                        Log.d(TAG, "appInterceptId: "+ qualtricsInterceptsId);
                        Log.d(TAG, "resultInterceptId: "+ resultInterceptId);
                        // Case-insensitive match between the configured intercept ID and the one
                        // the SDK returned; a null configured ID never matches.
                        if(qualtricsInterceptsId != null && qualtricsInterceptsId.equalsIgnoreCase(resultInterceptId)){
                            Log.d(TAG, "Display intercept: "+resultInterceptId);
                            Qualtrics.instance().displayIntercept(activity, resultInterceptId);
                        } else {
                            Log.w(TAG, "Don't display intercept: "+resultInterceptId);
                        }
                        break;
                    } else {
                        if (result.getError() != null) {
                            Log.e(TAG, "message: " + result.getError().getMessage());
                        } else if (result.getTargetingResultStatus() != null) {
                            Log.d(TAG, "targetingResultStatus: " +  result.getTargetingResultStatus().toString());
                        }
                    }
                } else {
                    Log.e(TAG, "result: null");
                }
            }
        });
    }
}
