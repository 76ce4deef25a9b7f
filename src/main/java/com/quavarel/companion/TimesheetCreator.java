/*
 * Builds an Excel timesheet workbook with the jxl library from Parse "TimeClock" records between
 * two dates. write opens the output file and workbook, then getData starts a background query. Its
 * callback groups entries by the employee's "last, first" name, adds a Summary sheet at index 0
 * and one sheet per employee, and fills each employee sheet through createLabel and addEntry. It
 * then fills the Summary through createSummary before writing and closing the workbook. Cell
 * formats held in fields are built by createLabel and reused by the add helpers, so createLabel
 * must run before any caption or label is written.
 */
package com.quavarel.companion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.UnderlineStyle;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class TimesheetCreator {
    /**
     * Shared cell formats, rebuilt on every createLabel call. addCaption uses timesBold and
     * addLabel and addNumber use times, so they stay null until createLabel has run once.
     */
    private WritableCellFormat timesBoldUnderline;
    private WritableCellFormat times, timesBold;
    private String outputFile;
    /**
     * Counts employees whose entries have all been scanned in the query callback.
     */
    int employeeCount = 0;
    /**
     * Distinct "lastname, firstname" strings in the order first seen. Because entries arrive
     * sorted by clock_in, this sets the order of employee sheets and Summary rows. It is cleared
     * at the start of each getData call.
     */
    ArrayList<String> eNames = new ArrayList<String>();
    /**
     * Row offset within the current employee sheet, reset to 0 per employee, so each employee's
     * first entry lands on jxl row 6 (Excel row 7).
     */
    int entryCount = 0;
    /**
     * Column letters used by xy; only indices 0 to 25 map to a letter.
     */
    private String[] alpha = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V","W","X", "Y", "Z"};
    private Activity activity;
    /**
     * Period bounds, used both as the query filter and in the printed pay period text.
     */
    private Date from, to;
    public TimesheetCreator(Activity act, Date fr, Date t) {
        activity = act;
        from = fr;
        to = t;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Creates QuavaRel/test/test.xls on external storage, replacing any earlier file's contents,
     * and hands the open workbook to getData. The path is returned as soon as the query has been
     * started; the sheets are written and the stream is closed later, inside the query callback.
     */
    public String write() throws IOException, WriteException {
        Log.d("excel", "creating file");
        String FILE = Environment.getExternalStorageDirectory() + File.separator + "QuavaRel";
        File dir = new File(FILE + "/test");
        // mkdirs creates both QuavaRel and test when they are missing and does nothing when they
        // already exist.
        dir.mkdirs();
        File file = new File(dir, "test.xls");
        FileOutputStream fos = new FileOutputStream(file);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));
        Log.d("excel", "file created, creating workbook");
        WritableWorkbook workbook = Workbook.createWorkbook(fos, wbSettings);
        getData(workbook);
        return file.getPath();
    }
    /**
     * Runs the TimeClock query in the background and builds every sheet inside its callback,
     * because the workbook can only be filled once the entries have arrived.
     */
    private void getData(final WritableWorkbook workbook) {
        Log.d("excel", "from " + from.toString()); Log.d("excel", "to " + to.toString());
        eNames.clear();
        Log.d("excel", "getting data");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TimeClock");
        // Both bounds are strict, so an entry whose clock_in equals from or to exactly is
        // excluded.
        query.whereGreaterThan("clock_in", from);
        query.whereLessThan("clock_in", to);
        // Only completed shifts with an employee pointer are returned. include fetches the
        // employee object along with each entry, so its name fields can be read without a second
        // query.
        query.whereExists("clock_in"); query.whereExists("clock_out");
        query.whereExists("employee");
        query.include("employee");
        // Ascending order keeps each employee's rows chronological on their sheet and fixes the
        // first-seen order of eNames.
        query.orderByAscending("clock_in");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> entries, ParseException e) {
                // A null list means the query failed, and e carries the reason shown in the toast.
                // A non-null empty list skips the loop entirely, so no sheet is created and write
                // and close are never reached.
                if (entries != null) {
                    Log.d("excel", "found time entries: " + entries.size());
                    for (int i = 0; i < entries.size(); i++) { // Go through all entries
                        Log.d("excel", "getting employees");
                        final ParseObject ent = entries.get(i);
                        String employee = ent.getParseObject("employee").getString("lastname") + ", " + ent.getParseObject("employee").getString("firstname");
                        Log.d("excel", employee);
                        // Matching is by the name string, so two employees with the same last and
                        // first name share one sheet.
                        if (!eNames.contains(employee)) {
                            Log.d("excel", "recorded " + employee);
                            eNames.add(employee);
                        }
                        // All sheets are built only once, after the last entry has been scanned
                        // and eNames is complete.
                        if (i == entries.size() - 1) {
                            Log.d("excel", "retrieving entries");
                            employeeCount = 0;
                            // Summary takes index 0, so employee k's sheet lives at index k + 1 in
                            // every getSheet call below.
                            workbook.createSheet("Summary", 0);
                            for (int k = 0; k < eNames.size(); k++) { // Go through all employees
                                workbook.createSheet(eNames.get(k), k + 1);
                                entryCount = 0;
                                try {
                                    // Writes this sheet's header block and rebuilds the shared
                                    // formats that the following label calls use.
                                    createLabel(workbook.getSheet(k + 1));
                                } catch (WriteException e1) {
                                    e1.printStackTrace();
                                }
                                // Every entry is rescanned for each employee, so the work grows
                                // with employees times entries.
                                for (int j = 0; j < entries.size(); j++) {
                                    // look for this employee's time entries
                                    Log.d("excel", "checking entry " + j);
                                    final ParseObject en = entries.get(j);
                                        String empName = en.getParseUser("employee").getString("lastname") + ", " + en.getParseUser("employee").getString("firstname");
                                    if (eNames.get(k).equals(empName)) { // found an entry by this employee
                                        Date clockIn = en.getDate("clock_in");
                                        Date clockOut = en.getDate("clock_out");
                                        Date break1In = en.getDate("break_in_1");
                                        Date break1Out = en.getDate("break_out_1");
                                        Date break2In = en.getDate("break_in_2");
                                        Date break2Out = en.getDate("break_out_2");
                                        Date lunchIn = en.getDate("lunch_in");
                                        Date lunchOut = en.getDate("lunch_out");
                                        Log.d("excel", "adding entry, j = " + j);
                                        try {
                                            // Name and id go to jxl row 4 (Excel row 5), rewritten
                                            // identically for each of this employee's entries.
                                            // createSummary's formulas read them back from A5, B5
                                            // and C5.
                                            addLabel(workbook.getSheet(k + 1), 0, 4, en.getParseUser("employee").getString("lastname"));
                                            addLabel(workbook.getSheet(k + 1), 1, 4, en.getParseUser("employee").getString("firstname"));
                                            addLabel(workbook.getSheet(k + 1), 2, 4, en.getParseUser("employee").getObjectId());
                                        } catch (WriteException e1) {
                                            e1.printStackTrace();
                                        }
                                        try {
                                            // entryCount rather than j picks the row, so this
                                            // employee's rows stay contiguous even when other
                                            // employees' entries sit between them in the list.
                                            addEntry(workbook.getSheet(k + 1), entryCount, clockIn, clockOut, break1In, break1Out, break2In, break2Out, lunchIn, lunchOut);
                                        } catch (WriteException e1) {
                                            e1.printStackTrace();
                                        }
                                        entryCount++;
                                        // The last entry belongs to this employee, so this sheet
                                        // is complete. Only when this is also the last employee
                                        // are the summary and the file finished.
                                        if (j == entries.size() - 1) {
                                            Log.d("excel", "entry batch done");
                                            employeeCount++;
                                            if (k == eNames.size() - 1) {
                                                try {
                                                    createSummary(workbook.getSheet(0));
                                                } catch (WriteException e1) {
                                                    e1.printStackTrace();
                                                }
                                                Log.d("excel", "all done");
                                                try {
                                                    workbook.write();
                                                } catch (IOException e1) {
                                                    e1.printStackTrace();
                                                }
                                                try {
                                                    workbook.close();
                                                } catch (IOException e1) {
                                                    e1.printStackTrace();
                                                } catch (WriteException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        // The last entry belongs to someone else. createSummary
                                        // runs here for every such employee, filling the Summary
                                        // sheet again each time. For the last employee, k and j
                                        // both at their ends always reach write and close through
                                        // this branch or the one above, so the file is finished
                                        // exactly once.
                                        if (j == entries.size() - 1) {
                                            try {
                                                createSummary(workbook.getSheet(0));
                                            } catch (WriteException e1) {
                                                e1.printStackTrace();
                                            }
                                            Log.d("excel", "entry batch done");
                                            employeeCount++;
                                            if (k == eNames.size() - 1) {
                                                Log.d("excel", "all done");
                                                try {
                                                    workbook.write();
                                                } catch (IOException e1) {
                                                    e1.printStackTrace();
                                                }
                                                try {
                                                    workbook.close();
                                                } catch (IOException e1) {
                                                    e1.printStackTrace();
                                                } catch (WriteException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.w("excel", e.getMessage());
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Fills sheet 0 with a logo, a heading, who generated it and when, the pay period and one row
     * per employee. The employee cells are formulas pointing into that employee's sheet, so the
     * Summary follows the sheets' values. It needs times and timesBold, which createLabel has
     * already built.
     */
    private void createSummary(WritableSheet sheet) throws WriteException {
        final Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mctitle);
        // Row 0 is made taller to hold the logo placed at A1.
        sheet.setRowView(0, 600);
        if (sheet.getWritableCell(0, 0).getContents() == null) {
            addImage(sheet, 1, 1, 0, 0, icon);
        }
        addCaption(sheet, 1, 0, "Timesheet Summary");
        // Widths are in characters; columns A and B hold the name and id.
        sheet.setColumnView(0, 30); sheet.setColumnView(1, 30);
        addLabel(sheet, 0, 1, "Generated by: " + ParseUser.getCurrentUser().get("firstname") + " " + ParseUser.getCurrentUser().get("lastname"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEEE, MM-dd-yyyy, HH:mm:ss aa");
        SimpleDateFormat time2Format = new SimpleDateFormat("EEEE, MM-dd-yyyy");
        addLabel(sheet, 0, 2, "Generated on: " + timeFormat.format(new Date()));
        addLabel(sheet, 0, 3, "For Pay Period: " + time2Format.format(from) + " to " + time2Format.format(to));
        addCaption(sheet, 0, 4, "Employee Name");
        addCaption(sheet, 1, 4, "Employee ID");
        addCaption(sheet, 2, 4, "Recorded Hours");
        // Employee p goes to jxl row p + 5, which is Excel row p + 6. For example, two employees
        // fill rows 6 and 7 under the captions in row 5.
        for (int p = 0; p < eNames.size(); p++) {
            Log.d("excel", eNames.size() + "");
            Log.d("excel", eNames.get(p));
            // Copy lastname, firstname
            addFormula(sheet, 0, p + 5, "CONCATENATE('" + eNames.get(p) + "'!B5,\", \",'" + eNames.get(p) + "'!A5)");
            addFormula(sheet, 1, p + 5, "'" + eNames.get(p) + "'!C5"); // copy id
            // Summing the whole L column also covers the "Overall Total" caption, which SUM skips
            // as text.
            addFormula(sheet, 2, p + 5, "SUM('" + eNames.get(p) + "'!L:L)"); // copy overall total
        }
    }

    /**
     * Writes one shift on zero-based row entCount + 6. Because xy takes Excel's one-based rows,
     * each formula refers to row entCount + 7. For entCount 0, the cells are A7 to N7.
     */
    private void addEntry(WritableSheet sheet, int entCount, Date clockIn, Date clockOut, Date break1In, Date break1Out, Date break2In, Date break2Out, Date lunchIn, Date lunchOut) throws WriteException {
        addDate(sheet, 0, entCount + 6, clockIn);
        addTime(sheet, 1, entCount + 6, clockIn);
        if (clockOut != null) {
            addTime(sheet, 2, entCount + 6, clockOut);
        }
        String from = xy(1, entCount + 7);
        String to = xy(2, entCount + 7);
        // Time cells hold fractions of a day, so the difference times 24 gives hours. For example,
        // 08:00 to 16:30 is 0.354 day, or 8.5 hours.
        addFormula(sheet, 3, entCount + 6, "(" + to + "-" + from + ")*24");
        // A break or lunch pair that is left fully blank adds zero to the break formula, because
        // blank cells count as zero in the subtraction.
        if (break1In != null)
            addTime(sheet, 4, entCount + 6, break1In);
        if (break1Out != null)
            addTime(sheet, 5, entCount + 6, break1Out);
        if (break2In != null)
            addTime(sheet, 6, entCount + 6, break2In);
        if (break2Out != null)
            addTime(sheet, 7, entCount + 6, break2Out);
        if (lunchIn != null)
            addTime(sheet, 8, entCount + 6, lunchIn);
        if (lunchOut != null)
            addTime(sheet, 9, entCount + 6, lunchOut);
        String b1f = xy(4, entCount + 7);
        String b1t = xy(5, entCount + 7);
        String b2f = xy(6, entCount + 7);
        String b2t = xy(7, entCount + 7);
        String lf = xy(8, entCount + 7);
        String lt = xy(9, entCount + 7);
        // Break hours from the three pairs. For example, pauses of 16, 15 and 15 minutes give 46
        // minutes, or 0.77 hours.
        addFormula(sheet, 10, entCount + 6, "((" + b1t + "-" + b1f + ")+(" + b2t + "-" + b2f + ")+(" + lt + "-" + lf + "))*24");
        String brk = xy(10, entCount + 7);
        String rw = xy(3, entCount + 7);
        // Overall hours are raw hours minus break hours. For example, 8.5 - 0.77 = 7.73.
        addFormula(sheet, 11, entCount + 6, rw + "-" + brk);
        // Running total in column M from L7 down to this row. For the third entry (entCount 2) it
        // is SUM(L7:L9).
        addFormula(sheet, 12, entCount + 6, createSum(11, 7, 11, entCount + 7));
        // The Pay Period cell (N12) sums L7 to the current row, and is rewritten for every entry.
        addFormula(sheet, 13, 11, createSum(11, 7, 11, entCount + 7));

    }

    /**
     * Builds the shared Times 10 pt formats (plain, bold underlined and bold) and writes the fixed
     * header block of an employee sheet. This block has the title, generator and time lines, the
     * pay period at E3, name and id captions in row 4, and the fourteen column captions in row 6
     * whose columns addEntry fills. It must run before any addCaption or addLabel call.
     */
    private void createLabel(WritableSheet sheet)
            throws WriteException {
        // Lets create a times font

        WritableFont times10pt = new WritableFont(WritableFont.TIMES, 10);
        // Define the cell format
        times = new WritableCellFormat(times10pt);
        // Don't wrap the cells
        times.setWrap(false);

        // create a bold font with underlines
        WritableFont times10ptBoldUnderline = new WritableFont(WritableFont.TIMES, 10, WritableFont.BOLD, false, UnderlineStyle.SINGLE);
        timesBoldUnderline = new WritableCellFormat(times10ptBoldUnderline);
        // Don't wrap the cells
        timesBoldUnderline.setWrap(false);

        WritableFont times10ptBold = new WritableFont(WritableFont.TIMES, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE);
        timesBold = new WritableCellFormat(times10ptBold);
        // Don't wrap the cells
        timesBold.setWrap(false);

        CellView cv = new CellView();
        cv.setAutosize(true);
        cv.setFormat(times);
        cv.setFormat(timesBoldUnderline);
        cv.setFormat(timesBold);

        int col = 0;
        int widthInChars = 30;
        // Column A is widened to 30 characters to fit the long date text written by addDate.
        sheet.setColumnView(col, widthInChars);
        // Merges A1:N1, A2:D2 and A3:D3, so the title spans all fourteen data columns and the two
        // text lines stay clear of the pay period at E3.
        sheet.mergeCells(0,0,13,0);
        sheet.mergeCells(0,1,3,1);
        sheet.mergeCells(0,2,3,2);
        addCaption(sheet, 0, 0, "QuavaRel Timesheet");
        addLabel(sheet, 0, 1, "Generated by: " + ParseUser.getCurrentUser().get("firstname") + " " + ParseUser.getCurrentUser().get("lastname"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEEE, MM-dd-yyyy, HH:mm:ss aa");
        SimpleDateFormat time2Format = new SimpleDateFormat("EEEE, MM-dd-yyyy");
        addLabel(sheet, 0, 2, "Generated on: " + timeFormat.format(new Date()));
        addLabel(sheet, 4, 2, "For Pay Period: " + time2Format.format(from) + " to " + time2Format.format(to));
        addCaption(sheet, 0, 3, "Last Name");
        addCaption(sheet, 1, 3, "First Name");
        addCaption(sheet, 2, 3, "Employee ID");
        addCaption(sheet, 0, 5, "Date");
        addCaption(sheet, 1, 5, "Raw From");
        addCaption(sheet, 2, 5, "Raw To");
        addCaption(sheet, 3, 5, "Raw Total");
        addCaption(sheet, 4, 5, "Break 1 From");
        addCaption(sheet, 5, 5, "Break 1 To");
        addCaption(sheet, 6, 5, "Break 2 From");
        addCaption(sheet, 7, 5, "Break 2 To");
        addCaption(sheet, 8, 5, "Lunch From");
        addCaption(sheet, 9, 5, "Lunch To");
        addCaption(sheet, 10, 5, "Break Total");
        addCaption(sheet, 11, 5, "Overall Total");
        addCaption(sheet, 12, 5, "To Date");
        addCaption(sheet, 13, 5, "Pay Period");
    }

    /**
     * Writes five rows of fixed sample shifts in the same layout as addEntry. Each shift runs from
     * 8:01:23 to 16:06:34 with pauses of 16, 15 and 15 minutes, giving about 8.09 raw hours, 0.77
     * break hours and 7.32 overall.
     */
    private void createContent(WritableSheet sheet) throws WriteException,
            RowsExceededException {
        Calendar cal = Calendar.getInstance();
        cal.set(2015, 10, 21, 8, 1, 23);
        for (int i = 0; i < 5; i++) {
            cal.set(2015, 10, 21 + i, 8, 1, 23);
            addDate(sheet, 0, i + 6, cal.getTime());
            addTime(sheet, 1, i + 6, cal.getTime());
            cal.set(2015, 10, 21 + i, 16, 6, 34);
            addTime(sheet, 2, i + 6, cal.getTime());
            String from = xy(1, i + 7);
            String to = xy(2, i + 7);
            addFormula(sheet, 3, i + 6, "(" + to + "-" + from + ")*24");
            cal.set(2015, 10, 21 + i, 10, 2, 34);
            addTime(sheet, 4, i + 6, cal.getTime());
            cal.set(2015, 10, 21 + i, 10, 18, 34);
            addTime(sheet, 5, i + 6, cal.getTime());
            cal.set(2015, 10, 21 + i, 14, 15, 34);
            addTime(sheet, 6, i + 6, cal.getTime());
            cal.set(2015, 10, 21 + i, 14, 30, 34);
            addTime(sheet, 7, i + 6, cal.getTime());
            cal.set(2015, 10, 21 + i, 12, 15, 34);
            addTime(sheet, 8, i + 6, cal.getTime());
            cal.set(2015, 10, 21 + i, 12, 30, 34);
            addTime(sheet, 9, i + 6, cal.getTime());
            String b1f = xy(4, i + 7);
            String b1t = xy(5, i + 7);
            String b2f = xy(6, i + 7);
            String b2t = xy(7, i + 7);
            String lf = xy(8, i + 7);
            String lt = xy(9, i + 7);
            addFormula(sheet, 10, i + 6, "((" + b1t + "-" + b1f + ")+(" + b2t + "-" + b2f + ")+(" + lt + "-" + lf + "))*24");
            String brk = xy(10, i + 7);
            String rw = xy(3, i + 7);
            addFormula(sheet, 11, i + 6, rw + "-" + brk);
            addFormula(sheet, 12, i + 6, createSum(11, 7, 11, i + 7));
            if (i == 4) {
                // With five rows, the last data row is Excel row 11, so N12 sums L7:L11.
                addFormula(sheet, 13, 11, createSum(11, 7, 11, 11));
            }
        }
    }

    /**
     * Turns a zero-based column and an already one-based row into an A1 reference; for example,
     * xy(11, 7) gives L7. Columns outside 0 to 25 return null, which string concatenation renders
     * as the text null.
     */
    private String xy(int x, int y) {
        return (x < 26 && x > -1) ? alpha[x] + y : null;
    }

    /**
     * Builds a range sum; for example, createSum(11, 7, 11, 9) gives SUM(L7:L9).
     */
    private String createSum(int frX, int frY, int toX, int toY) {
        String from = xy(frX, frY);
        String to = xy(toX, toY);
        return "SUM(" + from + ":" + to + ")";
    }

    /**
     * Writes a text cell in the bold caption format.
     */
    private void addCaption(WritableSheet sheet, int column, int row, String s)
            throws RowsExceededException, WriteException {
        Label label;
        label = new Label(column, row, s, timesBold);
        sheet.addCell(label);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. The image is anchored at column and
     * row and spans xScale by yScale cells.
     */
    private void addImage(WritableSheet sheet, int xScale, int yScale, int column, int row, Bitmap bitmap) throws WriteException, RowsExceededException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        sheet.addImage(new WritableImage(column, row, xScale, yScale, byteArray));
    }
    /**
     * Writes an integer cell in the plain times format.
     */
    private void addNumber(WritableSheet sheet, int column, int row,
                           Integer integer) throws WriteException, RowsExceededException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer.intValue(), times);
        sheet.addCell(number);
    }

    private void addLabel(WritableSheet sheet, int column, int row, String s)
            throws WriteException, RowsExceededException {
        Label label;
        label = new Label(column, row, s, times);
        sheet.addCell(label);
    }

    /**
     * Each formula cell gets a fresh "#.##" format that shows at most two decimals, for example
     * 7.3197 as 7.32. The formula text is passed to jxl unchanged.
     */
    private void addFormula(WritableSheet sheet, int column, int row, String s)
            throws WriteException, RowsExceededException {
        StringBuffer buf = new StringBuffer();
        buf.append(s);
        NumberFormat twodps = new NumberFormat("#.##");
        WritableCellFormat twodpsFormat = new WritableCellFormat(twodps);
        Formula f = new Formula(column, row, buf.toString(), twodpsFormat);
        sheet.addCell(f);
    }
    /**
     * Stores the full timestamp as a date cell shown as weekday, month name, day and year; only
     * the display drops the time of day.
     */
    private void addDate(WritableSheet sheet, int column, int row, Date d) throws WriteException, RowsExceededException {
        jxl.write.DateFormat customDateFormat = new jxl.write.DateFormat ("[$-F800]dddd, mmmm dd, yyyy");
        WritableCellFormat dateFormat = new WritableCellFormat(customDateFormat);
        jxl.write.DateTime dateCell = new jxl.write.DateTime(column, row, d, dateFormat);
        sheet.addCell(dateCell);
    }
    /**
     * The cell keeps the whole date and time and only shows hh:mm:ss, so subtracting two time
     * cells in a formula gives the elapsed fraction of a day.
     */
    private void addTime(WritableSheet sheet, int column, int row, Date d) throws WriteException, RowsExceededException {
        jxl.write.DateFormat customDateFormat = new jxl.write.DateFormat ("hh:mm:ss");
        WritableCellFormat dateFormat = new WritableCellFormat(customDateFormat);
        jxl.write.DateTime dateCell = new jxl.write.DateTime(column, row, d, dateFormat);
        sheet.addCell(dateCell);
    }
    /**
     * Builds a creator for the period and returns the path from write. That path comes back before
     * the background query has filled the file.
     */
    public static String main(Activity act, Date from, Date to) throws WriteException, IOException {
        TimesheetCreator test = new TimesheetCreator(act, from, to);
        String filename = test.write();
        Log.d("timesheet", "Please check the result file under ../QuavaRel/test/test.xls ");
        return filename;
    }
}
