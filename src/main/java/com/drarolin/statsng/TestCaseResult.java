/*
 * Holds one execution of a test case: a status code, duration, date and note. The status constants
 * are the codes Main derives from cell colours, and TestCaseData uses them as keys in its
 * per-status accumulators when results leave the history.
 */
package com.drarolin.statsng;

import java.io.Serializable;
import java.util.Date;

/**
 *
 * Stores one test case execution result
 * 
 */
public class TestCaseResult implements Serializable {
    //possible results
    public static final String PASSED_TEST = "p";
    public static final String FAILED_TEST = "f";
    public static final String SKIPPED_TEST = "s";
        
    //test execution results as pass/fail/skip
    private String status = "";
    
    //test execution time
    private Integer duration = 0;
    
    //execution date
    private Date date = new Date();

    //execution info
    private String executionNote = "";

    /**
     * Fields are assigned only here and the class has no setters.
     */
    public TestCaseResult(String status, Integer duration, Date date, String executionNote) {
        this.status = status;
        this.duration = duration;
        this.date = date;
        this.executionNote = executionNote;
    }

    public String getStatus() {
        return status;
    }

    public Integer getDuration() {
        return duration;
    }

    public Date getDate() {
        return date;
    }

    public String getExecutionNote() {
        return executionNote;
    }
}
