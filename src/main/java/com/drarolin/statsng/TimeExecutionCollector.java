package com.drarolin.statsng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.CellView;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.testng.IReporter;
import org.testng.ISuite;
import org.testng.ISuiteResult;
import org.testng.ITestContext;
import org.testng.xml.XmlSuite;

/**
 * This class collects data about each test case execution and generate results
 * as an XLS file. There are different system properties which have impact on
 * building results. They are located next as final strings. Please use "Constants
 * description" block to read about each of them and review comments into code.
 * Class have to be used as a Listener.
 */

public class TimeExecutionCollector implements IReporter {

    /**
     * Constants description:
     * DATA_FILE_PROPERTY - full path and filename into your system to store statistics data.
     * This property is required. If file does not exist - new one will be created. If property
     * is not set an exception is thrown and printed, and no data is stored.
     * HISTORY_SIZE_PROPERTY - max history size for each test case to store.
     * TABLE_SIZE_PROPERTY - max table size. When number of executed columns with results
     * more than defined in this property - older columns will be removed and report will not contain
     * such data.
     * DELETE_TESTS_WITHOUT_HISTORY_PROPERTY - when set to "true", test cases whose history is empty
     * are removed from the stored data.
     * GENERATE_XLS_PROPERTY - "true" to generate the XLS report. Defaults to "false".
     * XLS_FILENAME_PROPERTY - file name to store generated report.
     * DOCUMENT_TITLE_PROPERTY - the name of the document
     * BUILD_INFORMATION_PROPERTY - sting with data to help identify other conditions for test case execution
     * FOR EXAMPLE: {CHROME_VERSION, SOFTWARE_VERSION, TESTENV} (CHROME V. 24.2 (32BIT), v. 9.1, QAH_STAB)
     */

    public static final String DATA_FILE_PROPERTY =
            "com.drarolin.statsng.datafile";

    public static final String HISTORY_SIZE_PROPERTY =
            "com.drarolin.statsng.historySize";

    public static final String TABLE_SIZE_PROPERTY =
            "com.drarolin.statsng.maxTableSize";

    public static final String DELETE_TESTS_WITHOUT_HISTORY_PROPERTY =
            "com.drarolin.statsng.deleteTestWithoutHistory";

    public static final String GENERATE_XLS_PROPERTY =
            "com.drarolin.statsng.generateXLS";

    public static final String XLS_FILENAME_PROPERTY =
            "com.drarolin.statsng.XLSFileName";

    public static final String DOCUMENT_TITLE_PROPERTY =
            "com.drarolin.statsng.XLSReportTitle";

    public static final String BUILD_INFORMATION_PROPERTY =
            "com.drarolin.statsng.buildInformation";

    /**
     * generateReport method. This method is required by interface.
     * @param xmlSuites - testNG structure
     * @param suites - testNG structure
     * @param outputDirectory - testNG structure
     */
    @Override
    public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites,
                               String outputDirectory) {
        // Any exception in this block is printed and swallowed, so the test run itself is never
        // failed by the reporter. A missing data file property or a non-numeric size property
        // means nothing is saved.
        try {
            // Deserialize stored data to memory array
            String dataFile = System.getProperty(DATA_FILE_PROPERTY);
            // Throws when the data file property is unset. Only a missing file is treated as a
            // fresh start.
            ResultsArray data = deserializeData(dataFile);
            // Set max size for history for each test case
            int historySize = Integer.valueOf(System.getProperty(HISTORY_SIZE_PROPERTY, "25"));
            // A non-numeric value makes Integer.valueOf throw, which aborts the whole report
            // through the outer catch.
            data.setHistorySize(historySize);

            // Use current date as the date of execution
            Date currentDate = new Date();
            // Read system property if needed
            // This can be used to identify source of current execution
            String executionNote = System.getProperty(BUILD_INFORMATION_PROPERTY, "na_browser (0.0.0.0)");
            // Gather new test execution data:
            // Loop over all suites and test cases
            // and add results data to memory array
            for (ISuite suite : suites) {
                for (ISuiteResult result : suite.getResults().values()) {
                    // One row per TestNG test context, keyed by the context name, not per test
                    // method.
                    ITestContext context = result.getTestContext();
                    String testCaseName = context.getName();
                    // Whole seconds, truncated by integer division: 2999 ms becomes 2.
                    int duration = (int) ((context.getEndDate()
                            .getTime() - context.getStartDate().getTime()) / 1000);
                    // Failure wins over skip, and skip wins over pass. A context with both failed
                    // and skipped methods is stored as "f".
                    String status = (context.getFailedTests().size() > 0) ? TestCaseResult.FAILED_TEST :
                            (context.getSkippedTests().size() > 0) ? TestCaseResult.SKIPPED_TEST : TestCaseResult.PASSED_TEST;

                    // Every result of this run shares the same Date object value. The report later
                    // matches cells to columns by exact date equality.
                    data.addTestCaseResult(testCaseName, status, duration, currentDate, executionNote);
                }
            }

            // Now find how many columns are exist in report
            List<Date> executionDates = data.getExecutionDatesVector();
            int tableSize = Integer.valueOf(System.getProperty(TABLE_SIZE_PROPERTY, "30"));
            // Remove oldest columns by date time if we reach table size allowed
            for (int i = 0; executionDates.size() - i > tableSize; i++) {
                // Deletes from the front of the list until at most tableSize dates remain. With 33
                // dates and size 30, indexes 0, 1 and 2 are removed. The size is expected to be
                // zero or more.
                data.deleteExecutionResultsByDate(executionDates.get(i));
            }

            // delete  test cases with zero length run time history
            if (System.getProperty(DELETE_TESTS_WITHOUT_HISTORY_PROPERTY, "false").
                    equalsIgnoreCase("true")) {

                // Names are collected first and deleted in a second loop, so the list being
                // iterated is not changed during iteration.
                List<String> casesToDelete = new ArrayList<String>();
                for (TestCaseData tc : data.getTestCasesResults()) {
                    if (tc.getHistory().size() == 0) {
                        casesToDelete.add(tc.getName());
                    }
                }
                for (String testName : casesToDelete) {
                    data.deleteTestCaseData(testName);
                }
            }

            // Serialize collected statistics data to the file
            serializeData(data, dataFile);
            // Generate XLS report
            // if it is needed - flag is set
            if (System.getProperty(GENERATE_XLS_PROPERTY, "false").
                    equalsIgnoreCase("true")) {
                // Runs after serialization, so a failure while writing the report still leaves the
                // statistics saved.
                generateXLS(data, outputDirectory);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Serialize collected statistics data to a file (object based serialization)
     *
     * @param data - data to save
     * @param file - file to save data
     */
    public static void serializeData(ResultsArray data, String file) {
        // An IOException here is only printed, and generateReport then goes on to the XLS
        // step. Both streams are closed either way.
        try (FileOutputStream fileOut = new FileOutputStream(file);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restore data from a file and return an object with results
     *
     * @param file - file name
     * @return ResultsArray object
     * @throws Exception - something happened
     */
    public static ResultsArray deserializeData(String file) throws Exception {
        ResultsArray data;
        if (file == null) {
            throw new Exception("File property (" + DATA_FILE_PROPERTY + ") must be set!");
        }
        // Only FileNotFoundException is recovered. A corrupt or incompatible file propagates,
        // so generateReport stops before overwriting it. Both streams are closed either way.
        try (FileInputStream fileIn = new FileInputStream(file);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            data = (ResultsArray) in.readObject();
        } catch (FileNotFoundException e) {
            // Return a new array as file does not exist
            // It is allowed. File will be created at the end.
            data = new ResultsArray();
        }
        return data;
    }

    /**
     * Write data to the XLS file
     *
     * @param data             - data to use
     * @param outputDirectory - they are from IReporter
     * @throws java.io.IOException
     * @throws jxl.write.WriteException
     */
    public static void generateXLS(ResultsArray data, String outputDirectory)
            throws IOException, WriteException {

        String fileName = System.getProperty(XLS_FILENAME_PROPERTY, "stats.xls");
        // Written into the TestNG output directory, replacing any earlier report of the same name.
        WritableWorkbook workbook = Workbook.createWorkbook(new File(outputDirectory, fileName));

        try {
            // Redefines the palette entries for this workbook only. getCellFormat uses these same
            // constants, so status cells get these shades.
            workbook.setColourRGB(Colour.RED, 0xff, 0x44, 0x44);
            workbook.setColourRGB(Colour.YELLOW, 0xff, 0xaa, 0x00);
            workbook.setColourRGB(Colour.GREEN, 0x44, 0xaa, 0x44);
            WritableSheet sheet = workbook.createSheet("Run Time", 0);
            SheetSettings sheetSettings = sheet.getSettings();
            // Keeps the first two columns (name, average) and the first two rows (title, header)
            // visible while scrolling.
            sheetSettings.setVerticalFreeze(2);
            sheetSettings.setHorizontalFreeze(2);
            // Autosize first column
            CellView cell = sheet.getColumnView(0);
            cell.setAutosize(true);
            sheet.setColumnView(0, cell);

            // Current column and row numbers (1-based)
            int column = 1;
            // Coordinates here are 1-based; writeToCell converts them for jxl.
            int row = 1;
            // Title
            String title = System.getProperty(DOCUMENT_TITLE_PROPERTY, "Execution Run Time (Seconds)");
            // Row 1 holds the title in column 1. Column 2 stays empty, and the colour legend sits in
            // columns 3 to 5.
            writeToCell(sheet, title, "", true, false, false, column++, row);
            // Add space between title and passed text
            column++;
            writeToCell(sheet, "Passed Test", TestCaseResult.PASSED_TEST, false, true, false, column++, row);
            writeToCell(sheet, "Blocked Test", TestCaseResult.SKIPPED_TEST, false, true, false, column++, row);
            writeToCell(sheet, "Failed Test", TestCaseResult.FAILED_TEST, false, true, false, column, row);
            column = 1;
            row = 2;
            writeToCell(sheet, "Test Case", "", true, false, false, column++, row);
            writeToCell(sheet, "Avg.time (PASSED)", "", true, true, true, column++, row);
            List<Date> executionDates = data.getExecutionDatesVector();
            // Labels start at column 3. They must have the same order and count as the execution
            // dates, or headers sit above the wrong data column.
            for (String label : data.getExecutionLabelsVector()) {
                writeToCell(sheet, label, "", false, true, true, column++, row);
            }

            // Process data and write to XLS
            for (TestCaseData tc : data.getTestCasesResults()) {
                // Test case rows start at row 3, below the header.
                row++;
                column = 1;
                // Column 1 - test case name
                writeToCell(sheet, tc.getName(), "", false, false, false, column++, row);
                // Column 2 - calculate average passed time based on totals of earlier executions
                // and the stored history
                long totalPassedTime = tc.getTotalPrevExecutionTime(TestCaseResult.PASSED_TEST);
                // Combines totals kept outside the history with passed history entries. For example,
                // 100 s over 4 earlier passes plus history passes of 10 and 20 gives 130 / 6 = 21.67,
                // rounded to 22. No passes gives 0 and avoids dividing by zero.
                int executionTimes = tc.getNumberPrevExecutions(TestCaseResult.PASSED_TEST);
                for (TestCaseResult tr : tc.getHistory()) {
                    if (tr.getStatus().equals(TestCaseResult.PASSED_TEST)) {
                        totalPassedTime += tr.getDuration();
                        executionTimes++;
                    }
                }
                long avgPassedDuration = executionTimes != 0 ?
                        Math.round((float) totalPassedTime / executionTimes) : 0;

                writeToCell(sheet, String.valueOf(avgPassedDuration), "", true, false, true, column, row);
                // column is 2 here and is incremented before each date, so the first date lands in
                // column 3, matching the header.
                for (Date date : executionDates) {
                    column++;
                    CellView cellView = sheet.getColumnView(column - 1);
                    // Column width is in 1/256 of a character, so 3072 is 12 characters.
                    cellView.setSize(3072);
                    sheet.setColumnView(column - 1, cellView);
                    for (TestCaseResult tr : tc.getHistory()) {
                        // A cell is written only where a history entry has exactly this run's date.
                        // Otherwise it stays empty.
                        if (date.compareTo(tr.getDate()) == 0) {
                            writeToCell(sheet, String.valueOf(tr.getDuration()),
                                    tr.getStatus(), false, false, true, column, row);
                        }
                    }
                }
            }

            // All data is written, save XLS file and exit
            workbook.write();
        } finally {
            // The file is complete only after write and close both succeed. The workbook is closed
            // even when a cell or the write fails.
            workbook.close();
        }
    }

    /**
     * Function to get cell format
     * It returns background color, bold text and similar stuff
     *
     * @param executionStatus - status of column from the ResultsArray
     * @param bold            - is text bold
     * @param wrap            - is text wrapped
     * @param centerAlignment - is text centered
     * @return WritableCellFormat object
     * @throws jxl.write.WriteException - something happened
     */
    private static WritableCellFormat getCellFormat(String executionStatus,
                                                    boolean bold, boolean wrap, boolean centerAlignment)
            throws WriteException {

        final WritableFont font = new WritableFont
                (WritableFont.createFont("Calibri"), 11);
        if (bold) {
            font.setBoldStyle(WritableFont.BOLD);
        }
        WritableCellFormat format = new WritableCellFormat(font);
        format.setWrap(wrap);
        if (centerAlignment) {
            format.setAlignment(Alignment.CENTRE);
        }
        // Any other status, such as the "" used for titles and headers, gets no background.
        Colour background = executionStatus.equals(TestCaseResult.FAILED_TEST) ? Colour.RED :
                (executionStatus.equals(TestCaseResult.SKIPPED_TEST)) ? Colour.YELLOW :
                        (executionStatus.equals(TestCaseResult.PASSED_TEST)) ? Colour.GREEN : null;
        if (background != null) {
            format.setBackground(background, Pattern.SOLID);
        }

        return format;
    }

    /**
     * Write a text to the XLS (wrapper function)
     *
     * @param sheet           - sheet instance
     * @param text            - text to write to cell
     * @param executionStatus - status of column from the ResultsArray
     * @param bold            - is text bold
     * @param wrap            - is text wrapped
     * @param centerAlignment - is text centered
     * @param x               - column number
     * @param y               - row number
     * @throws jxl.write.WriteException - something happened
     */
    private static void writeToCell(WritableSheet sheet, String text,
                                    String executionStatus, boolean bold, boolean wrap, boolean centerAlignment,
                                    int x, int y) throws WriteException {

        // Converts to jxl's 0-based indexes: (1, 1) becomes cell A1 at (0, 0).
        Label label = new Label(x - 1, y - 1, text,
                getCellFormat(executionStatus, bold, wrap, centerAlignment));
        sheet.addCell(label);
    }
}
