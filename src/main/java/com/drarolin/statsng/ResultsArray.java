package com.drarolin.statsng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Class accumulates execution history of all test cases.
 * 
 */
public class ResultsArray implements Serializable {
    //store results array
    private List<TestCaseData> data = new ArrayList<TestCaseData>();
    //limit history size
    private Integer historySize = 25;

    public Integer getHistorySize() {
        return historySize;
    }

    /**
     * Shrinking the limit immediately moves each case's oldest results into its accumulated
     * totals.
     */
    public void setHistorySize(Integer historySize) {
        this.historySize = historySize;
        for (TestCaseData test : data) {
            test.setHistorySize(historySize);
        }
    }

    /**
     * Adds the result to the first case that matches by the rules below; otherwise creates a new
     * case that uses this array's history limit.
     */
    public void addTestCaseResult(String testCaseName, String status, int duration, Date executionDate, String executionNote) {
        //add a test case to result array
        TestCaseResult result = new TestCaseResult(status, duration, executionDate, executionNote);
        boolean added = false;
        for (TestCaseData test : data) {
            //if a case with the same name exists - update it
            /*
             * "jira-123 dfffsdsdf" match to "jira-123 4354356" but does not match to "jira-1234 dfffsdsdf"
             */
            Pattern p;
            Matcher m;
            p = Pattern.compile("^(jira-[0-9]+) ");
            m = p.matcher(testCaseName.toLowerCase().trim());
            // Applies only when the new name starts with "jira-N " after trimming. The key is then
            // searched anywhere in the existing name, and a following digit prevents a match.
            if (m.find() && Pattern.compile(Pattern.quote(m.group(1)) + "(?![0-9])").matcher(test.getName().toLowerCase()).find()) {
                added = true;
            } else {
                if (test.getName().equalsIgnoreCase(testCaseName)) {
                    added = true;
                }
            }
                
            
            if (added) {
                test.addResult(result);
                break;
            }
        }

        //if case was not found
        if (!added) {
            //create test case
            TestCaseData test = new TestCaseData();
            test.setName(testCaseName);
            // Set before addResult so trimming uses this array's limit rather than the default of
            // 25.
            test.setHistorySize(historySize);
            test.addResult(result);
            //add a case to the case list
            data.add(test);
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<TestCaseData> getTestCasesResults() {
        return data;
    }

    public int getMaxTestCasesResultsHistoryLength() {
        int length = 0;
        for (TestCaseData testCase : data) {
            if (testCase.getHistory().size() > length) {
                length = testCase.getHistory().size();
            }
        }

        return length;
    }

    /**
     * Returns the first case whose history has exactly this many results, or null if none does.
     */
    public TestCaseData getTestCaseHistoryByHistoryLength(int length) {
        TestCaseData testCaseData = null;
        for (TestCaseData historyData : data) {
            if (historyData.getHistory().size() == length) {
                testCaseData = historyData;
                break;
            }
        }
        return testCaseData;
    }

    //return labels vector for creating header
    public List<String> getExecutionLabelsVector() {
        //get sorted date vector
        List<Date> sortedVector = getExecutionDatesVector();
        //create label vector
        List<String> labels = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy KK:mm a");
        for (Date date : sortedVector) {
            boolean labelSet = false;
            //find results with this date
            for (TestCaseData historyData : data) {
                for (TestCaseResult result : historyData.getHistory()) {
                    // One label per date, taken from the first result with that date in case
                    // order, so labels line up with getExecutionDatesVector.
                    if (date.compareTo(result.getDate()) == 0) {
                        labels.add(String.format("%s %s", result.getExecutionNote(), dateFormat.format(result.getDate())));
                        labelSet = true;
                        break;
                    }
                }
                if (labelSet) {
                    break;
                }
            }
        }

        return labels;
    }

    //return execution dates sorted
    public List<Date> getExecutionDatesVector() {
        //create Set of unique dates
        Set<Date> dates = new HashSet<>();
        //search testcases for dates
        for (TestCaseData historyData : data) {
            for (TestCaseResult result : historyData.getHistory()) {
                dates.add(result.getDate());
            }
        }

        //normalize dates vector
        List<Date> sortedVector = new ArrayList<>(dates);

        //sort dates vector
        Collections.sort(sortedVector);

        return sortedVector;
    }

    public void deleteExecutionResultsByDate(Date date) {
        //for all test cases
        for (TestCaseData historyData : data) {
            // Each case adds its removed result to its accumulated totals; cases without that date
            // are left unchanged.
            historyData.deleteResultFromHistoryByDate(date);
        }
    }

    //delete test case from array
    public void deleteTestCaseData(String testCaseName) {
        // Case-sensitive, unlike the lookup in addTestCaseResult. Breaking right after remove
        // avoids ConcurrentModificationException.
        for (TestCaseData testCase : data) {
            if (testCase.getName().equals(testCaseName)) {
                data.remove(testCase);
                break;
            }
        }
    }
}
