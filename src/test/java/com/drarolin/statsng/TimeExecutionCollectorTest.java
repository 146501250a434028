/*
 * Runs the project's own TestNG suite end to end, with the collector's properties pointing at a
 * temporary data file, XLS generation turned on and a build note set. It then checks the stored
 * result of each test case and that a report was written. Properties are restored in a finally
 * block before any assertion.
 */
package com.drarolin.statsng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.testng.TestNG;
import org.testng.annotations.Test;

public class TimeExecutionCollectorTest {

    @Test
    public void suiteRunStoresOneResultPerTestContextAndWritesReport() throws Exception {
        Properties saved = (Properties) System.getProperties().clone();
        Path dir = Files.createTempDirectory("statsng");
        String file = dir.resolve("stats.dat").toString();
        System.setProperty(TimeExecutionCollector.DATA_FILE_PROPERTY, file);
        System.setProperty(TimeExecutionCollector.GENERATE_XLS_PROPERTY, "true");
        System.setProperty(TimeExecutionCollector.BUILD_INFORMATION_PROPERTY, "CHROME (32BIT)");
        try {
            // The project's own suite: the reporter is registered in testng.xml
            TestNG testng = new TestNG(false);
            testng.setTestSuites(Collections.singletonList("testng.xml"));
            testng.setOutputDirectory(dir.toString());
            testng.run();
        } finally {
            System.setProperties(saved);
        }

        StringBuilder rows = new StringBuilder();
        for (TestCaseData tc : TimeExecutionCollector.deserializeData(file).getTestCasesResults()) {
            // The data file is new, so each case holds just this run's result.
            TestCaseResult result = tc.getHistory().get(0);
            rows.append(tc.getName()).append(' ').append(result.getStatus()).append(' ')
                    .append(result.getExecutionNote()).append(';');
        }
        // The build information becomes each result's execution note.
        assertEquals(rows.toString(),
                "TestCase1 f CHROME (32BIT);TestCase2 s CHROME (32BIT);TestCase3 p CHROME (32BIT);");
        assertTrue(new File(dir.toFile(), "stats.xls").exists());
    }
}
