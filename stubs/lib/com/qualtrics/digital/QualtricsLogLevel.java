/*
 * Stand-in for the survey service's library: log levels.
 */
package com.qualtrics.digital;

public enum QualtricsLogLevel {
    NONE, INFO
}
