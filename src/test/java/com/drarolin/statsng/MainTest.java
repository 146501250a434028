/*
 * Tests the command-line entry point Main. Each test seeds a data file with
 * TimeExecutionCollector.serializeData, runs Main.main with key=value arguments, then checks the
 * saved data, the generated XLS sheet or the captured standard output. setUp gives every test its
 * own temporary directory and data file path. System properties are snapshotted before each test
 * and restored after it, so nothing a run sets carries into the next. Help mode is the exception
 * and runs in a child JVM.
 */
package com.drarolin.statsng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class MainTest {

    private Properties savedProperties;
    private Path dir;
    private String dataFile;

    @BeforeMethod
    public void setUp() throws Exception {
        // Cloned because System.setProperties installs the given object itself, so this copy stays
        // unchanged however the live properties are modified during the test.
        savedProperties = (Properties) System.getProperties().clone();
        // A new directory per test keeps the data files and reports of one test apart from
        // another's.
        dir = Files.createTempDirectory("statsng");
        dataFile = dir.resolve("stats.dat").toString();
    }

    @AfterMethod
    public void restoreProperties() {
        System.setProperties(savedProperties);
    }

    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    /**
     * Swaps System.out for an autoflushing buffer so Main's printed messages can be asserted; the
     * finally block puts the real stream back even if Main throws.
     */
    private static String runMain(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Flattens data into one comparable string. Each case gives its name and a colon, then each
     * history entry adds a space, the status and duration run together, the note and the date in
     * milliseconds, and the case ends with a semicolon. For example, status p, duration 20 and
     * note n give " p20 n " followed by the millis.
     */
    private static String summary(ResultsArray data) {
        StringBuilder text = new StringBuilder();
        for (TestCaseData tc : data.getTestCasesResults()) {
            text.append(tc.getName()).append(':');
            for (TestCaseResult result : tc.getHistory()) {
                text.append(' ').append(result.getStatus()).append(result.getDuration()).append(' ')
                        .append(result.getExecutionNote()).append(' ').append(result.getDate().getTime());
            }
            text.append(';');
        }
        return text.toString();
    }

    @Test
    public void helpPrintsParametersAndLeavesDataFileAlone() throws Exception {
        File output = dir.resolve("help.txt").toFile();
        // Main exits the JVM in help mode, so it runs as a child process
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "help",
                "com.drarolin.statsng.datafile=" + dataFile)
                .redirectErrorStream(true).redirectOutput(output).start();

        // Exit code 0 is required; the output file also receives stderr because of
        // redirectErrorStream.
        assertEquals(process.waitFor(), 0);
        String printed = new String(Files.readAllBytes(output.toPath()));
        assertTrue(printed.startsWith("Parameters list:"), printed);
        assertTrue(printed.contains("com.drarolin.statsng.XLSReportTitle - "));
        // Help must return before the data file named in the arguments is created.
        assertFalse(new File(dataFile).exists());
    }

    @Test
    public void maintenanceTrimsHistoryAndTableThenDeletesCasesWithoutHistory() throws Exception {
        ResultsArray data = new ResultsArray();
        // The distinct dates are Jan 1 to 4, and only a holds more results than the history size
        // of 2 used below.
        data.addTestCaseResult("a", "f", 10, date("2026-01-02 10:00"), "n");
        data.addTestCaseResult("a", "p", 20, date("2026-01-03 10:00"), "n");
        data.addTestCaseResult("a", "p", 30, date("2026-01-04 10:00"), "n");
        data.addTestCaseResult("b", "p", 40, date("2026-01-01 10:00"), "n");
        data.addTestCaseResult("c", "p", 50, date("2026-01-02 10:00"), "n");
        TimeExecutionCollector.serializeData(data, dataFile);

        runMain("com.drarolin.statsng.datafile=" + dataFile, "com.drarolin.statsng.historySize=2",
                "com.drarolin.statsng.maxTableSize=3", "com.drarolin.statsng.deleteTestWithoutHistory=true");

        // historySize moves a's oldest result into its totals; the table then keeps the three
        // newest dates, which empties b
        ResultsArray saved = TimeExecutionCollector.deserializeData(dataFile);
        assertEquals(summary(saved), "a: p20 n " + date("2026-01-03 10:00").getTime()
                + " p30 n " + date("2026-01-04 10:00").getTime()
                + ";c: p50 n " + date("2026-01-02 10:00").getTime() + ";");
        TestCaseData a = saved.getTestCasesResults().get(0);
        // The trimmed failure from Jan 2 survives only as totals: one prior f execution lasting
        // 10.
        assertEquals(a.getNumberPrevExecutions("f"), Integer.valueOf(1));
        assertEquals(a.getTotalPrevExecutionTime("f"), Long.valueOf(10));
    }

    @Test
    public void reportIsWrittenWithTitleLabelsAveragesAndColours() throws Exception {
        ResultsArray data = new ResultsArray();
        // Set before adding, so the third result pushes the first pass (10) out of the two-entry
        // history into the totals.
        data.setHistorySize(2);
        data.addTestCaseResult("a", "p", 10, date("2026-01-01 10:00"), "build (1)");
        data.addTestCaseResult("a", "p", 21, date("2026-01-02 10:00"), "build (1)");
        data.addTestCaseResult("a", "f", 5, date("2026-01-03 15:30"), "build (2)");
        TimeExecutionCollector.serializeData(data, dataFile);

        runMain("com.drarolin.statsng.datafile=" + dataFile, "com.drarolin.statsng.generateXLS=true",
                "com.drarolin.statsng.outputDirectory=" + dir, "com.drarolin.statsng.XLSFileName=weekly.xls",
                "com.drarolin.statsng.XLSReportTitle=Weekly");

        Sheet sheet = Workbook.getWorkbook(dir.resolve("weekly.xls").toFile()).getSheet(0);
        assertEquals(sheet.getCell(0, 0).getContents(), "Weekly");
        // Row 1 headers join a history entry's note and date, with the date in a 12-hour
        // month/day/year format; there is one column per run, starting at column 2.
        assertEquals(sheet.getCell(2, 1).getContents(), "build (1) 01/02/26 10:00 AM");
        assertEquals(sheet.getCell(3, 1).getContents(), "build (2) 01/03/26 03:30 PM");
        assertEquals(sheet.getCell(0, 2).getContents(), "a");
        // The trimmed pass (10) counts with the pass in history (21): 15.5 rounds to 16
        assertEquals(sheet.getCell(1, 2).getContents(), "16");
        assertEquals(sheet.getCell(2, 2).getContents(), "21");
        // Cell colour follows status: p gives green and f gives red.
        assertEquals(sheet.getCell(2, 2).getCellFormat().getBackgroundColour(), Colour.GREEN);
        assertEquals(sheet.getCell(3, 2).getContents(), "5");
        assertEquals(sheet.getCell(3, 2).getCellFormat().getBackgroundColour(), Colour.RED);

        // The same data without outputDirectory: Main must print the error and write no report,
        // which is checked in the working directory.
        String printed = runMain("com.drarolin.statsng.datafile=" + dataFile, "com.drarolin.statsng.generateXLS=true",
                "com.drarolin.statsng.XLSFileName=statsng-no-directory.xls");
        assertTrue(printed.contains("parameter 'com.drarolin.statsng.outputDirectory' must be set."));
        assertFalse(new File("statsng-no-directory.xls").exists());
    }

    @Test
    public void importReadsReportBackIntoFreshDataFile() throws Exception {
        ResultsArray data = new ResultsArray();
        data.addTestCaseResult("a", "p", 10, date("2026-01-01 10:00"), "build (1)");
        data.addTestCaseResult("a", "f", 5, date("2026-01-02 15:30"), "build (2)");
        // b has no result on Jan 2, and the round trip below requires the import to add none for
        // it.
        data.addTestCaseResult("b", "s", 7, date("2026-01-01 10:00"), "build (1)");
        TimeExecutionCollector.serializeData(data, dataFile);
        runMain("com.drarolin.statsng.datafile=" + dataFile, "com.drarolin.statsng.generateXLS=true",
                "com.drarolin.statsng.outputDirectory=" + dir);

        String freshFile = dir.resolve("fresh.dat").toString();
        // Only outputDirectory and the default report name lead the import to the sheet written
        // above; the fresh data file does not exist yet.
        String printed = runMain("com.drarolin.statsng.datafile=" + freshFile,
                "com.drarolin.statsng.getDataFromXLS=true", "com.drarolin.statsng.outputDirectory=" + dir);

        // Equal summaries show that status, duration, note and date all survive the sheet; the
        // seeded dates fall on whole minutes, which is as fine as the header dates above go.
        assertEquals(summary(TimeExecutionCollector.deserializeData(freshFile)), summary(data));
        // Column 5 holds only the colour legend, so its empty header cannot be parsed
        assertTrue(printed.contains("Unable parse one of the results column (3), skipping it."), printed);
    }
}
