/*
 * Command-line entry point that loads accumulated test execution history from a serialized data
 * file, optionally merges results read back from an existing XLS report, trims and prunes that
 * history, saves it back and optionally regenerates the report. parseArgs turns the arguments into
 * a key map, and that map drives each step in a fixed order. Import runs before trimming so
 * imported columns obey the same limits. Saving runs before report generation so the report is
 * built from the data that was written. getDataFromXLS reads the first sheet cell by cell,
 * decoding each column header into a note and date and each cell's background colour into a
 * status.
 */
package com.drarolin.statsng;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.read.biff.BiffException;

public class Main {

    private static final String GET_DATA_FROM_XLS_PROPERTY = "com.drarolin.statsng.getDataFromXLS";
    private static final String OUTPUT_DIRECTORY_PROPERTY = "com.drarolin.statsng.outputDirectory";
    private static final String HELP_PROPERTY = "help";

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // Unrecognised arguments are ignored, so a mistyped key silently falls back to its default
        // or to skipping that step.
        Map<String, String> keys = parseArgs(args);

        if (keys.get(HELP_PROPERTY) != null) {
            printHelp();
            // Exits before any file is read, so help needs no data file argument.
            System.exit(0);
        }

        //read collected data
        ResultsArray data = TimeExecutionCollector.deserializeData(keys.get("com.drarolin.statsng.datafile"));

        //change history size
        int historySize = keys.get("com.drarolin.statsng.historySize") != null ? Integer.parseInt(keys.get("com.drarolin.statsng.historySize")) : 25;
        // Applied to every loaded case at once, so a value smaller than a case's current history
        // moves that case's oldest results into its accumulated per-status totals.
        data.setHistorySize(historySize);

        //get data from XLS if needed
        if (keys.get(GET_DATA_FROM_XLS_PROPERTY) != null && keys.get(GET_DATA_FROM_XLS_PROPERTY).equalsIgnoreCase("true")) {
            //require output directory to get existing results
            if (keys.get(OUTPUT_DIRECTORY_PROPERTY) == null) {
                // Import is skipped, not aborted: processing continues with the data already
                // loaded.
                System.out.println("To get data from XLS report parameter '" + OUTPUT_DIRECTORY_PROPERTY + "' must be set.");
            } else {
                if (keys.get("com.drarolin.statsng.XLSFileName") != null) {
                    // getDataFromXLS reads the file name from this system property, defaulting to
                    // stats.xls, so it has to be set before that call.
                    System.setProperty("com.drarolin.statsng.XLSFileName", keys.get("com.drarolin.statsng.XLSFileName"));
                }
                getDataFromXLS(data, keys.get(OUTPUT_DIRECTORY_PROPERTY));
            }
        }

        //trim not needed columns
        if (keys.get("com.drarolin.statsng.maxTableSize") != null) {
            // Snapshot of the distinct dates across all cases, sorted ascending and taken before
            // any deletion, so indexes stay fixed while the loop below deletes.
            List<Date> executionDates = data.getExecutionDatesVector();
            // A non-numeric value throws NumberFormatException and ends the run before the data
            // file is saved.
            int tableSize = Integer.valueOf(keys.get("com.drarolin.statsng.maxTableSize"));

            // Drops the oldest dates until at most tableSize remain. With 30 dates and tableSize
            // 25, executionDates[0] to executionDates[4] are deleted. Each deleted result is added
            // to its case's accumulated totals rather than lost.
            for (int i = 0; (executionDates.size() - i) > tableSize; i++) {
                data.deleteExecutionResultsByDate(executionDates.get(i));
            }
        }

        //delete test cases without historical execution data
        if (keys.get("com.drarolin.statsng.deleteTestWithoutHistory") != null && keys.get("com.drarolin.statsng.deleteTestWithoutHistory").equalsIgnoreCase("true")) {
            // Names are collected first and deleted afterwards because removing from the case list
            // while iterating over it would throw ConcurrentModificationException.
            List<String> casesToDelete = new ArrayList<>();
            for (TestCaseData testCase : data.getTestCasesResults()) {
                // An empty history means every result of the case has been moved into its
                // accumulated totals, for example by the trimming above.
                if (testCase.getHistory().size() == 0) {
                    casesToDelete.add(testCase.getName());
                }
            }
            for (String testName : casesToDelete) {
                data.deleteTestCaseData(testName);
            }
        }

        //save serialized data
        TimeExecutionCollector.serializeData(data, keys.get("com.drarolin.statsng.datafile"));

        //generate XLS if needed
        if (keys.get("com.drarolin.statsng.generateXLS") != null && keys.get("com.drarolin.statsng.generateXLS").equalsIgnoreCase("true")) {
            //create XLS report
            if (keys.get(OUTPUT_DIRECTORY_PROPERTY) == null) {
                // As with import, a missing directory only skips this step; the data file has
                // already been saved at this point.
                System.out.println("To generate XLS report parameter '" + OUTPUT_DIRECTORY_PROPERTY + "' must be set.");
            } else {
                if (keys.get("com.drarolin.statsng.XLSFileName") != null) {
                    System.setProperty("com.drarolin.statsng.XLSFileName", keys.get("com.drarolin.statsng.XLSFileName"));
                }
                if (keys.get("com.drarolin.statsng.XLSReportTitle") != null) {
                    // The title is handed over as a system property, set before generateXLS is
                    // called.
                    System.setProperty("com.drarolin.statsng.XLSReportTitle", keys.get("com.drarolin.statsng.XLSReportTitle"));
                }

                TimeExecutionCollector.generateXLS(data, keys.get(OUTPUT_DIRECTORY_PROPERTY));
            }
        }
    }

    /**
     * Builds a map from the recognised keys to their values by matching each argument against
     * every key=value prefix; a later argument with the same key overwrites an earlier one. The
     * bare word help, in any letter case, sets the help flag.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> keys = new HashMap<>();
        for (String argument : args) {
            if (argument.equalsIgnoreCase(HELP_PROPERTY)) {
                keys.put(HELP_PROPERTY, "help_mode");
            }
            if (argument.startsWith("com.drarolin.statsng.datafile=")) {
                // replaceFirst treats the prefix as a regular expression, but because the argument
                // already starts with it, the first match is at position zero and only the prefix
                // is stripped.
                keys.put("com.drarolin.statsng.datafile", argument.replaceFirst("com.drarolin.statsng.datafile=", ""));
            }
            if (argument.startsWith("com.drarolin.statsng.historySize=")) {
                keys.put("com.drarolin.statsng.historySize", argument.replaceFirst("com.drarolin.statsng.historySize=", ""));
            }
            if (argument.startsWith("com.drarolin.statsng.maxTableSize=")) {
                keys.put("com.drarolin.statsng.maxTableSize", argument.replaceFirst("com.drarolin.statsng.maxTableSize=", ""));
            }
            if (argument.startsWith("com.drarolin.statsng.generateXLS=")) {
                keys.put("com.drarolin.statsng.generateXLS", argument.replaceFirst("com.drarolin.statsng.generateXLS=", ""));
            }
            if (argument.startsWith(OUTPUT_DIRECTORY_PROPERTY + "=")) {
                keys.put(OUTPUT_DIRECTORY_PROPERTY, argument.replaceFirst(OUTPUT_DIRECTORY_PROPERTY + "=", ""));
            }
            if (argument.startsWith("com.drarolin.statsng.XLSFileName=")) {
                keys.put("com.drarolin.statsng.XLSFileName", argument.replaceFirst("com.drarolin.statsng.XLSFileName=", ""));
            }
            if (argument.startsWith("com.drarolin.statsng.XLSReportTitle=")) {
                keys.put("com.drarolin.statsng.XLSReportTitle", argument.replaceFirst("com.drarolin.statsng.XLSReportTitle=", ""));
            }
            if (argument.startsWith("com.drarolin.statsng.getDataFromXLS=")) {
                keys.put(GET_DATA_FROM_XLS_PROPERTY, argument.replaceFirst("com.drarolin.statsng.getDataFromXLS=", ""));
            }
            if (argument.startsWith("com.drarolin.statsng.deleteTestWithoutHistory=")) {
                keys.put("com.drarolin.statsng.deleteTestWithoutHistory", argument.replaceFirst("com.drarolin.statsng.deleteTestWithoutHistory=", ""));
            }

        }
        return keys;
    }

    /**
     * Reads results back from the first sheet of the report in outputDirectory and adds them to
     * data. Positions are 1-based. Column 1 from row 3 down holds case names, and row 2 holds a
     * header for each execution column. Each cell from column 3, row 3 onward holds a duration,
     * and its background colour gives the status.
     */
    public static void getDataFromXLS(ResultsArray data, String outputDirectory) throws IOException, BiffException, ParseException {
        //get file from directory
        String fileName = System.getProperty("com.drarolin.statsng.XLSFileName", "stats.xls");
        // A missing or unreadable file throws and ends the run before the data file is saved.
        Workbook workbook = Workbook.getWorkbook(new File(outputDirectory, fileName));
        Sheet sheet = workbook.getSheet(0);

        //get test cases names list
        List<String> testCaseNames = new ArrayList<String>();
        // Names are read once in row order, so the inner loop below can look up each row's name by
        // index instead of rereading column 1.
        for (int r = 3; r <= sheet.getRows(); r++) {
            testCaseNames.add(getTextFromCell(sheet, 1, r));
        }

        //adding results
        for (int c = 3; c <= sheet.getColumns(); c++) {
            try {
                String label = getTextFromCell(sheet, c, 2);
                // The note is the header text before the first space followed by digits; with no
                // such match the note stays empty.
                Pattern p = Pattern.compile("^(.*?) [0-9]+");
                Matcher m = p.matcher(label);
                String notes = "";
                if (m.find()) {
                    notes = m.group(1);
                }

                //get date
                p = Pattern.compile("\\) (.*)$");
                // The date is whatever follows the first closing parenthesis and space in the
                // header.
                m = p.matcher(label);
                String dateLabel = "";
                if (m.find()) {
                    dateLabel = m.group(1);
                }
                // KK is the 0 to 11 hour paired with the AM/PM marker, the same pattern
                // ResultsArray uses when building header labels.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy KK:mm a");
                // An empty date label or one not in this format throws ParseException, caught
                // below so only this column is skipped.
                Date date = dateFormat.parse(dateLabel);

                //read column data
                //iterate over rows
                int caseIndex = 0;
                // caseIndex advances in step with r, so row r maps to testCaseNames entry r - 3.
                for (int r = 3; r <= sheet.getRows(); r++) {
                    //get test case name
                    String testCaseName = testCaseNames.get(caseIndex++);
                    //get test duration
                    String stringDuration = getTextFromCell(sheet, c, r);
                    // An empty cell means the case has no result in that execution column and is
                    // skipped.
                    if (stringDuration.length() > 0) {
                        int duration = Integer.parseInt(stringDuration);
                        //get test status
                        String status = getResultStatusFromCell(sheet, c, r);
                        //write results to Data
                        data.addTestCaseResult(testCaseName, status, duration, date, notes);
                    }
                }

            } catch (ParseException ex) {
                // c - 2 numbers result columns from 1, since results start at column 3.
                System.out.println("Unable parse one of the results column (" + (c - 2) + "), skipping it.");
            }
        }

        workbook.close();
    }

    //get cell content
    private static String getTextFromCell(Sheet sheet, int x, int y) {
        // Converts the 1-based column x and row y used by callers to the 0-based indexes jxl
        // expects.
        return sheet.getCell(x - 1, y - 1).getContents();
    }

    //get result status from results set as pass/fail/skip
    private static String getResultStatusFromCell(Sheet sheet, int x, int y) {
        // Status is decoded by comparing the background colour's description with the descriptions
        // of the three status colours.
        String backgroundName = sheet.getCell(x - 1, y - 1).getCellFormat().getBackgroundColour().getDescription();
        String status = "";

        // A colour other than red, yellow or green leaves the status empty.
        if (backgroundName.equals(Colour.RED.getDescription())) {
            status = TestCaseResult.FAILED_TEST;
        }
        if (backgroundName.equals(Colour.YELLOW.getDescription())) {
            status = TestCaseResult.SKIPPED_TEST;
        }
        if (backgroundName.equals(Colour.GREEN.getDescription())) {
            status = TestCaseResult.PASSED_TEST;
        }

        return status;
    }

    private static void printHelp() {
        System.out.println("Parameters list:");
        System.out.println("com.drarolin.statsng.datafile - full path to data file with execution results;");
        System.out.println("com.drarolin.statsng.historySize - execution history length;");
        System.out.println("com.drarolin.statsng.maxTableSize - maximum history columns number in table (not equals to history length!);");
        System.out.println("com.drarolin.statsng.deleteTestWithoutHistory - set 'true' to delete test's data without latest execution records (where only Average value present);");
        System.out.println("com.drarolin.statsng.outputDirectory - directory where XLS report saved or will be created. Required for XLS report generation and getting data from report.");
        System.out.println("com.drarolin.statsng.XLSFileName - name of XLS report file;");
        System.out.println("com.drarolin.statsng.getDataFromXLS - set 'true' to get results from existing XLS report and save them to data file;");
        System.out.println("com.drarolin.statsng.generateXLS - set 'true' to generate XLS report;");
        System.out.println("com.drarolin.statsng.XLSReportTitle - heading title in report. Used in report creation process;");
    }

}
