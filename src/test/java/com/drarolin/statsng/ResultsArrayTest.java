/*
 * Checks how ResultsArray.addTestCaseResult groups results into test cases. Names starting with
 * the same jira key join one case, other names join when equal ignoring case, and a result whose
 * date is already in a case's history is dropped.
 */
package com.drarolin.statsng;

import static org.testng.Assert.assertEquals;

import java.util.Date;
import java.util.List;

import org.testng.annotations.Test;

public class ResultsArrayTest {

    @Test
    public void jiraKeyJoinsCasesWithoutMatchingLongerKeyAndOtherNamesIgnoreCase() {
        ResultsArray data = new ResultsArray();
        // Added first so that the shorter key jira-123 meets an existing case whose longer key
        // must not match.
        data.addTestCaseResult("jira-1234 c", "p", 3, new Date(3000), "");
        data.addTestCaseResult("jira-123 a", "p", 1, new Date(1000), "");
        data.addTestCaseResult("JIRA-123 b", "p", 2, new Date(2000), "");
        data.addTestCaseResult("Login", "p", 4, new Date(1000), "");
        data.addTestCaseResult("LOGIN", "p", 5, new Date(2000), "");

        List<TestCaseData> cases = data.getTestCasesResults();
        assertEquals(cases.size(), 3);
        assertEquals(cases.get(0).getHistory().size(), 1);
        // A joined case keeps the name it was first added under.
        assertEquals(cases.get(1).getName(), "jira-123 a");
        assertEquals(cases.get(1).getHistory().size(), 2);
        assertEquals(cases.get(2).getHistory().size(), 2);
    }

    @Test
    public void resultWithDateAlreadyInHistoryIsIgnored() {
        ResultsArray data = new ResultsArray();
        data.addTestCaseResult("Login", "p", 4, new Date(1000), "");
        data.addTestCaseResult("Login", "f", 5, new Date(1000), "");

        List<TestCaseResult> history = data.getTestCasesResults().get(0).getHistory();
        assertEquals(history.size(), 1);
        assertEquals(history.get(0).getStatus(), "p");
    }
}
