package com.drarolin.statsng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Class uses to store execution data of one test case
 */
public class TestCaseData implements Serializable {
    //test case name
    private String name = "";

    //number of executions dropped from history, per status
    private Map<String, Integer> numPrevExecutions = new HashMap<String, Integer>();

    //how long previous executions of this test object accumulates calculation time
    private Map<String, Long> totalPrevExecutionTime = new HashMap<String, Long>();

    //recent execution results, oldest first
    private List<TestCaseResult> history = new ArrayList<TestCaseResult>();

    //limit history size
    private Integer historySize = 25;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getHistorySize() {
        return historySize;
    }

    /**
     * Shrinking trims immediately; growing does not bring back results already folded into the
     * totals.
     */
    public void setHistorySize(Integer historySize) {
        this.historySize = historySize;
        correctHistorySize();
    }

    public void addResult(TestCaseResult result) {
        //append result to the end of test history
        //check exist result with the same date
        boolean inHistory = false;
        for (TestCaseResult historyResult : history) {
            // A result with a date already in history is ignored and the earlier one is kept.
            if (historyResult.getDate().compareTo(result.getDate()) == 0) {
                inHistory = true;
            }
        }
        
        if (!inHistory) {
            // History keeps insertion order. Trimming removes from the front, so it drops the
            // oldest runs only when results are added in date order.
            history.add(result);
        }

        correctHistorySize();
    }

    public List<TestCaseResult> getHistory() {
        return history;
    }

    public TestCaseResult getHistoryResultByDate(Date date) {
        TestCaseResult result = null;
        for (TestCaseResult historyResult : history) {
            if (historyResult.getDate().compareTo(date) == 0) {
                result = historyResult;
                break;
            }
        }
        return result;
    }

    //return deleted result
    public TestCaseResult deleteResultFromHistoryByDate(Date date) {
        TestCaseResult result = null;
        for (TestCaseResult historyResult : history) {
            if (historyResult.getDate().compareTo(date) == 0) {
                //count executions accumulator
                Integer prevExecutions = numPrevExecutions.get(historyResult.getStatus());
                numPrevExecutions.put(historyResult.getStatus(), prevExecutions == null ? 1 : prevExecutions + 1);
                //count time accumulator
                Long prevTime = totalPrevExecutionTime.get(historyResult.getStatus());
                // Summed as long so large totals do not overflow int.
                totalPrevExecutionTime.put(historyResult.getStatus(), prevTime == null ? historyResult.getDuration().longValue() : prevTime + historyResult.getDuration());

                result = historyResult;
                history.remove(historyResult);
                break;
            }
        }

        return result;
    }

    /**
     * Zero for a status that was never trimmed or deleted.
     */
    public Integer getNumberPrevExecutions(String resultsStatus) {
        Integer prevExecutions = numPrevExecutions.get(resultsStatus);
        return (prevExecutions == null) ? 0 : prevExecutions;
    }

    public Long getTotalPrevExecutionTime(String resultsStatus) {
        Long prevTime = totalPrevExecutionTime.get(resultsStatus);
        return (prevTime == null) ? 0 : prevTime;
    }

    /**
     * Example: with 27 results and a limit of 25, the two oldest are removed and each adds 1 run
     * and its duration under its own status.
     */
    private void correctHistorySize() {
        while (history.size() > historySize) {
            //remove first and leave accumulated values
            TestCaseResult oldResult = history.remove(0);
            //count executions accumulator
            Integer prevExecutions = numPrevExecutions.get(oldResult.getStatus());
            numPrevExecutions.put(oldResult.getStatus(), prevExecutions == null ? 1 : prevExecutions + 1);
            //count time accumulator
            Long prevTime = totalPrevExecutionTime.get(oldResult.getStatus());
            totalPrevExecutionTime.put(oldResult.getStatus(), prevTime == null ? oldResult.getDuration().longValue() : prevTime + oldResult.getDuration());
        }
    }
}
