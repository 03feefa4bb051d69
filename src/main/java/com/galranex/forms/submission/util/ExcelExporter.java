/*
 * Writes a list of form submissions into an Excel workbook using Apache POI. There is one sheet
 * per form type id, and on each sheet a block per form type version, latest version first.
 * ExcelExporter.export groups and sorts the submissions and names the sheets. It then passes each
 * group to a FormSubmissionExporter, which writes a summary block, the header rows and the
 * submission rows. FormSubmissionExporter keeps a row and column cursor, plus maps from header id
 * to header cell. Each version block must write its header before its values, because values find
 * their column through the header registered under the same id.
 */
package com.galranex.forms.submission.util;

import com.galranex.ecore.EVisitor;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.GroupControlSubmission;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.submission.type.GroupControlSubmissionType;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.FormsUtil;

import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellRangeAddress;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SubmissionExporter by producing an HSSF workbook and writing it to the given stream
 * once every sheet is filled.
 */
public class ExcelExporter extends SubmissionExporter {
  public static final Logger LOGGER = LoggerFactory
      .getLogger("com.obvefen.forms.submission.XLSExporter");

  /**
   * The max excel cell content limit is 32767
   */
  public static final int EXCEL_CELL_CONTENT_LIMIT = 32767;

  /**
   * If the cell content reaches 32767 characters it is cut and this string is appended to the end
   */
  public static final String TRUNCATED_STRING = "[TRUNCATED...]";

  /**
   * The request attributes supply the saved field order, and the application supplies the tenant
   * id and name for the summary block. The workbook is written to os only after all sheets are
   * built, so an exception part way leaves nothing written.
   */
  @Override
  public void export(HttpServletRequest req, Application app, List<FormSubmission> submissions,
      QueryParameters params, Long total, OutputStream os) throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();

    HSSFSheet sheet = null;

    // The groups come from a HashMap, so sheet order follows the map's iteration order, not the
    // order of the input list.
    Map<String, List<FormSubmission>> byFormType = groupByFormType(submissions);
    for (String formTypeId : byFormType.keySet()) {
      List<FormSubmission> submissionsByFormType = byFormType.get(formTypeId);
      if (submissionsByFormType.isEmpty())
        continue;
      // sort so latest version is first
      Collections.sort(submissionsByFormType, new Comparator<FormSubmission>() {
        @Override
        public int compare(FormSubmission l, FormSubmission r) {
          // reverse order
          Integer rv = r.getFormType().getFormTypeVersion();
          Integer lv = l.getFormType().getFormTypeVersion();
          // Integer versions are compared descending, and a null version goes after any numbered
          // one; for example l=v3 and r=v5 gives 5-3=2, so v5 comes first.
          if (rv == lv)
            return 0;
          if (rv == null)
            return -1;
          if (lv == null)
            return 1;
          return (rv - lv);
        }
      });

      // The first submission after sorting has the highest version, so the sheet takes that
      // version's form type name.
      String sheetName = getSheetName(submissionsByFormType.get(0).getFormType());
      // If the name is taken, "(1)", "(2)", ... are tried in turn until a free name is found.
      if (wb.getSheet(sheetName) != null) {
        int i = 1;
        while (wb.getSheet(getNumberedSheetName(sheetName, i)) != null)
          i++;
        sheet = wb.createSheet(getNumberedSheetName(sheetName, i));
      } else {
        sheet = wb.createSheet(sheetName);
      }
      // The column order comes from the FormType request attribute, or else the FlowType one; with
      // neither, the list stays empty and fields follow the form type's own order.
      List<String> saveIds = Collections.emptyList();
      FormType ft = (FormType) req.getAttribute(FormType.class.getName());
      if (ft != null) {
        saveIds = ft.getSaveIds();
      } else {
        FlowType flt = (FlowType) req.getAttribute(FlowType.class.getName());
        if (flt != null) {
          saveIds = flt.getSaveIds();
        }
      }
      // The versions are sorted ascending and then reversed, so the newest version block is
      // written highest on the sheet.
      Map<Integer, List<FormSubmission>> byFormTypeVersion = groupByVersion(submissionsByFormType);
      List<Integer> versions = new ArrayList<Integer>(byFormTypeVersion.keySet());
      Collections.sort(versions);
      Collections.reverse(versions);
      // The summary block starts at row 1, leaving row 0 empty.
      int rowNum = 1;
      // One exporter is used per sheet, anchored at column 0; it keeps its styles across all
      // version blocks of that sheet.
      FormSubmissionExporter exporter = new FormSubmissionExporter(wb, sheet, (short) 0);
      // The count written is the size of the whole submissions list, across all form types, not
      // just this sheet's share.
      rowNum = exporter.export(params.from, params.to, submissions.size(), rowNum, app.getOwner()
          .getTenant().getId(), app.getName());
      for (Integer version : versions) {
        List<FormSubmission> fss = byFormTypeVersion.get(version);
        if (fss.size() == 0) {
          continue;
        }
        // sort so latest submission is first
        Collections.sort(fss, new Comparator<FormSubmission>() {
          @Override
          public int compare(FormSubmission o1, FormSubmission o2) {
            // Null submissions sort before non-null ones; the submitted dates are then compared so
            // that newer dates come first.
            if (o1 == o2) {
              return 0;
            }
            if ((o1 == null) && (o2 != null)) {
              return -1;
            }
            if ((o1 != null) && (o2 == null)) {
              return 1;
            }
            // latest submission is always on top
            Date d1 = o1.getSubmittedDate();
            Date d2 = o2.getSubmittedDate();
            // A missing date sorts after any present date, and two missing dates compare equal.
            if ((d1 == null) || (d2 == null))
              return (d1 == null) ? ((d2 == null) ? 0 : 1) : -1;
            return d2.compareTo(d1);
          }
        });
        // Both export calls return the last row they used, so adding 2 leaves one blank row before
        // the next block.
        rowNum = exporter.export(fss.get(0).getFormType(), saveIds, fss, rowNum + 2);
      }
    }
    wb.write(os);
  }

  /**
   * Removes the characters \ / ? * [ ] . : from the name and keeps at most its first 30
   * characters.
   */
  private static String getSheetName(FormSubmissionType formType) {
    String name = formType.getName().replaceAll("[\\\\/\\?\\*\\[\\]\\.\\:]", "");
    if (name.length() > 30) {
      name = name.substring(0, 30);
    }
    return name;
  }

  /**
   * Appends "(i)" to name, shortening name so the result stays within 31 characters.
   */
  private static String getNumberedSheetName(String name, int i) {
    // For example, a 30-character name with i=12 gets the suffix "(12)" of 4 characters, so 27
    // characters of the name are kept, giving 31 in total.
    String suffix = "(" + i + ")";
    return name.substring(0, Math.min(name.length(), 31 - suffix.length())) + suffix;
  }

  /**
   * Buckets submissions by form type version and keeps their input order within each bucket; a
   * null version becomes its own key, which HashMap allows.
   */
  private static Map<Integer, List<FormSubmission>> groupByVersion(List<FormSubmission> submissions) {
    Map<Integer, List<FormSubmission>> result = new HashMap<Integer, List<FormSubmission>>();
    Iterator<FormSubmission> iter = submissions.iterator();
    while (iter.hasNext()) {

      FormSubmission submission = iter.next();
      Integer version = submission.getFormType().getFormTypeVersion();
      List<FormSubmission> byVersion = result.get(version);
      if (byVersion == null) {
        byVersion = new ArrayList<FormSubmission>();
        result.put(version, byVersion);
      }
      byVersion.add(submission);

    }
    return result;
  }

  /**
   * Buckets submissions by form type id and keeps their input order within each list.
   */
  private static Map<String, List<FormSubmission>> groupByFormType(List<FormSubmission> submissions) {
    Map<String, List<FormSubmission>> result = new HashMap<String, List<FormSubmission>>();
    Iterator<FormSubmission> iter = submissions.iterator();
    while (iter.hasNext()) {

      FormSubmission submission = iter.next();
      String formTypeId = submission.getFormType().getFormTypeId();
      List<FormSubmission> byFormType = result.get(formTypeId);
      if (byFormType == null) {
        byFormType = new ArrayList<FormSubmission>();
        result.put(formTypeId, byFormType);
      }
      byFormType.add(submission);

    }
    return result;
  }

  /**
   * Writes one sheet's summary block and version blocks, visiting nested group control types to
   * build multi-row headers and expandable submission rows.
   */
  public static class FormSubmissionExporter extends EVisitor<Object> {
    /**
     * These palette slots are overwritten with custom colours in the constructor, so every sheet
     * of the workbook shares them.
     */
    protected static final short HEADER_COLOR_INDEX = 47;
    protected static final short VALUE_COLOR_INDEX = 42;
    protected static final short ODD_COLOR_INDEX = 22;

    protected static final String VERSION_HEADER = "{0} (v{1})";
    protected static final String LABEL_SEQ = "#";
    protected static final String LABEL_STATE = "State";
    protected static final String LABEL_ERR = "Status";
    protected static final String LABEL_CREATED = "Started   Date";
    protected static final String LABEL_UPDATED = "Updated   Date";
    protected static final String LABEL_REVISION = "Revision";
    protected static final String LABEL_SUBMITTER = "Submitted By ID";
    protected static final String LABEL_SUBMITTER_NAME = "Submitted By Name";
    protected static final String LABEL_SUBMITTER_IP = "Submitter  IP";
    protected static final String LABEL_SUBMIT_TAG = "Submit Tag";
    protected static final String LABEL_LOCK_DATE = "Lock Date";
    protected static final String LABEL_LOCK_USER = "Lock User ID";
    protected static final String LABEL_LOCK_USER_NAME = "Lock User Name";
    protected static final String LABEL_AGE = "Age/Duration (sec)";

    /**
     * The first row of the current version block, where its title goes; the top border is drawn on
     * it.
     */
    private int startRowNum;
    private short startColNum;

    /**
     * The write cursor: createCell writes at currentRowNum and advances currentColNum by one.
     */
    private int currentRowNum;
    private short currentColNum;
    /**
     * The highest row reached through nextRow; during a header it marks the deepest header row,
     * and the block export returns it.
     */
    private int maxRowNum;
    private HSSFWorkbook workbook;
    private HSSFSheet sheet;
    /**
     * Header cells made by createCell, grouped by row, so that exportHeader can merge each of them
     * down to the last header row.
     */
    private Map<Integer, List<HSSFCell>> cellsByRow = new HashMap<Integer, List<HSSFCell>>();
    /**
     * Maps a control type id, or a fixed label such as LABEL_SEQ, to its header cell; createValue
     * uses this to find a value's column.
     */
    private Map<String, HSSFCell> cellByLabel = new HashMap<String, HSSFCell>();
    private HSSFDataFormat dataFormat;

    // cells' styles
    private HSSFCellStyle header1Style;
    private HSSFCellStyle header2Style;
    private HSSFCellStyle header3Style;
    private HSSFCellStyle header3BoldStyle;

    private HSSFCellStyle valueStyle;
    private HSSFCellStyle valueColorStyle;
    private HSSFCellStyle valueOddStyle;

    private HSSFCellStyle dateValueStyle;
    private HSSFCellStyle dateValueOddStyle;
    private HSSFCellStyle dateValueColorStyle;

    private HSSFCellStyle numValueStyle;
    private HSSFCellStyle numValueOddStyle;
    private HSSFCellStyle numValueColorStyle;

    /**
     * Shares the workbook with the caller and changes the workbook-wide custom palette, so the
     * colour indexes below apply to every sheet.
     */
    public FormSubmissionExporter(HSSFWorkbook wb, HSSFSheet sheet, short startColNum) {
      this.workbook = wb;
      this.sheet = sheet;
      this.startColNum = startColNum;
      this.currentColNum = startColNum;

      this.dataFormat = this.workbook.createDataFormat();

      // custom palette colors for headers, values and odd rows
      HSSFPalette palette = wb.getCustomPalette();
      // Light Cyan
      palette.setColorAtIndex(HEADER_COLOR_INDEX, (byte) 221, (byte) 238, (byte) 238);
      // Light Green
      palette.setColorAtIndex(VALUE_COLOR_INDEX, (byte) 238, (byte) 255, (byte) 238);
      // Gray
      palette.setColorAtIndex(ODD_COLOR_INDEX, (byte) 235, (byte) 235, (byte) 235);

    }

    /**
     * Writes label/value pairs (Tenant, optional Application, From, To, # Submissions) one per
     * row, in columns startColNum+1 and +2. Dates are formatted like "Jan 05, 2020". It returns
     * the row of the last pair, not the next free row; for example, from row 1 with an application
     * the pairs fill rows 1 to 5 and 5 is returned.
     */
    public int export(Date from, Date to, int totalSubmissions, int rowNum, String tenant,
        String application) {
      SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
      HSSFRow row = getRow(rowNum);
      HSSFCell cell = row.createCell((short) (startColNum + 1));
      cell.setCellValue("Tenant");
      cell = row.createCell((short) (startColNum + 2));
      cell.setCellValue(tenant);
      if (application != null) {
        rowNum++;
        row = getRow(rowNum);
        cell = row.createCell((short) (startColNum + 1));
        cell.setCellValue("Application");
        cell = row.createCell((short) (startColNum + 2));
        cell.setCellValue(application);        
      }
      rowNum++;
      row = getRow(rowNum);
      cell = row.createCell((short) (startColNum + 1));
      cell.setCellValue("From");
      cell = row.createCell((short) (startColNum + 2));
      cell.setCellValue(df.format(from));
      rowNum++;
      row = getRow(rowNum);
      cell = row.createCell((short) (startColNum + 1));
      cell.setCellValue("To");
      cell = row.createCell((short) (startColNum + 2));
      cell.setCellValue(df.format(to));
      rowNum++;
      row = getRow(rowNum);
      cell = row.createCell((short) (startColNum + 1));
      cell.setCellValue("# Submissions");
      cell = row.createCell((short) (startColNum + 2));
      cell.setCellValue(totalSubmissions);
      return rowNum;
    }

    /**
     * Resets the cursors and header maps for a new version block, orders the control types, writes
     * the header, then writes one row group per submission. Returns the last row used.
     */
    public int export(FormSubmissionType fst, List<String> saveIds, List<FormSubmission> fss,
        int startRowNum) {
      this.startRowNum = startRowNum;
      this.currentRowNum = startRowNum;
      this.currentColNum = this.startColNum;
      this.cellsByRow.clear();
      this.cellByLabel.clear();

      // exportOrderedCST gets the control types named in saveIds, in saveIds order, then every
      // other non-group type in the form type's order.
      List<ControlSubmissionType> exportOrderedCST = new ArrayList<ControlSubmissionType>(fst
          .getControlTypes().size());
      // order CST in the order in which user specified fields should be exposed
      Map<String, ControlSubmissionType> controlSubmissionTypeMap = new HashMap<String, ControlSubmissionType>(
          fst.getControlTypes().size());
      for (ControlSubmissionType cst : fst.getControlTypes()) {
        controlSubmissionTypeMap.put(cst.getControlTypeId(), cst);
      }
      // Saved ids with no matching control type in this version are skipped.
      for (String savedId : saveIds) {
        ControlSubmissionType cst = controlSubmissionTypeMap.get(savedId);
        if (cst != null) {
          exportOrderedCST.add(cst);
        }
      }

      // add remaining non-group CST to the end of exportOrderedCST
      for (ControlSubmissionType cst : fst.getControlTypes()) {
        if (!exportOrderedCST.contains(cst) && !(cst instanceof GroupControlSubmissionType))
          exportOrderedCST.add(cst);
      }

      // The header must come first, since createValue looks up columns registered by createHeader
      // and createHeaderGroup.
      exportHeader(fst, exportOrderedCST);

      // Submissions are numbered from 1; the number drives the "#" column and the alternating row
      // colours.
      for (int i = 0; i < fss.size(); i++) {

        export(fss.get(i), i + 1, exportOrderedCST);
        nextRow();
      }
      return this.maxRowNum;
    }

    /**
     * Each style getter builds its style once per exporter, on first use, and returns the same
     * object after that, so every cell given that style shares it.
     */
    protected HSSFCellStyle getHeader1Style() {
      if (this.header1Style == null) {
        this.header1Style = this.workbook.createCellStyle();
        this.header1Style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 12);
        f.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        this.header1Style.setFont(f);
      }
      return this.header1Style;
    }

    protected HSSFCellStyle getHeader2Style() {
      if (this.header2Style == null) {
        this.header2Style = this.workbook.createCellStyle();
        this.header2Style.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        this.header2Style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        this.header2Style.setFillForegroundColor(HEADER_COLOR_INDEX);
        this.header2Style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 11);
        f.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        this.header2Style.setFont(f);
      }
      return this.header2Style;
    }

    protected HSSFCellStyle getHeader3BoldStyle() {
      if (this.header3BoldStyle == null) {
        this.header3BoldStyle = this.workbook.createCellStyle();
        this.header3BoldStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        this.header3BoldStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);
        this.header3BoldStyle.setFillForegroundColor(HEADER_COLOR_INDEX);
        this.header3BoldStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 9);
        f.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        f.setItalic(true);
        this.header3BoldStyle.setFont(f);
      }
      return this.header3BoldStyle;
    }

    protected HSSFCellStyle getHeader3Style() {
      if (this.header3Style == null) {
        this.header3Style = this.workbook.createCellStyle();
        this.header3Style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        this.header3Style.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);
        this.header3Style.setFillForegroundColor(HEADER_COLOR_INDEX);
        this.header3Style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 9);
        f.setItalic(true);
        this.header3Style.setFont(f);
      }
      return this.header3Style;
    }

    protected HSSFCellStyle getValueOddStyle() {
      if (this.valueOddStyle == null) {
        this.valueOddStyle = this.workbook.createCellStyle();
        this.valueOddStyle.setFillForegroundColor(ODD_COLOR_INDEX);
        this.valueOddStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.valueOddStyle.setFont(f);
      }
      return this.valueOddStyle;
    }

    protected HSSFCellStyle getValueColorStyle() {
      if (this.valueColorStyle == null) {
        this.valueColorStyle = this.workbook.createCellStyle();
        this.valueColorStyle.setFillForegroundColor(VALUE_COLOR_INDEX);
        this.valueColorStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.valueColorStyle.setFont(f);
      }
      return this.valueColorStyle;
    }

    protected HSSFCellStyle getValueStyle() {
      if (this.valueStyle == null) {
        this.valueStyle = this.workbook.createCellStyle();
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.valueStyle.setFont(f);
      }
      return this.valueStyle;
    }

    protected HSSFCellStyle getDateValueColorStyle() {
      if (this.dateValueColorStyle == null) {
        this.dateValueColorStyle = this.workbook.createCellStyle();
        this.dateValueColorStyle.setFillForegroundColor(VALUE_COLOR_INDEX);
        this.dateValueColorStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        // Date cells hold Excel serial numbers (see createValue), and this format makes them show
        // as a date and time.
        this.dateValueColorStyle.setDataFormat(this.dataFormat.getFormat("m/d/yy h:mm AM/PM"));
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.dateValueColorStyle.setFont(f);
      }
      return this.dateValueColorStyle;
    }

    protected HSSFCellStyle getDateValueOddStyle() {
      if (this.dateValueOddStyle == null) {
        this.dateValueOddStyle = this.workbook.createCellStyle();
        this.dateValueOddStyle.setFillForegroundColor(ODD_COLOR_INDEX);
        this.dateValueOddStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        this.dateValueOddStyle.setDataFormat(this.dataFormat.getFormat("m/d/yy h:mm AM/PM"));
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.dateValueOddStyle.setFont(f);

      }
      return this.dateValueOddStyle;
    }

    protected HSSFCellStyle getDateValueStyle() {
      if (this.dateValueStyle == null) {
        this.dateValueStyle = this.workbook.createCellStyle();
        this.dateValueStyle.setDataFormat(this.dataFormat.getFormat("m/d/yy h:mm AM/PM"));
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.dateValueStyle.setFont(f);
      }
      return this.dateValueStyle;
    }

    protected HSSFCellStyle getNumberValueColorStyle() {
      if (this.numValueColorStyle == null) {
        this.numValueColorStyle = this.workbook.createCellStyle();
        this.numValueColorStyle.setFillForegroundColor(VALUE_COLOR_INDEX);
        this.numValueColorStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        // Calendar values in createValue use these number styles, which carry the built-in format
        // index 22.
        this.numValueColorStyle.setDataFormat((short) 22);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.numValueColorStyle.setFont(f);
      }
      return this.numValueColorStyle;
    }

    protected HSSFCellStyle getNumberValueOddStyle() {
      if (this.numValueOddStyle == null) {
        this.numValueOddStyle = this.workbook.createCellStyle();
        this.numValueOddStyle.setFillForegroundColor(ODD_COLOR_INDEX);
        this.numValueOddStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        this.numValueOddStyle.setDataFormat((short) 22);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.numValueOddStyle.setFont(f);
      }
      return this.numValueOddStyle;
    }

    protected HSSFCellStyle getNumberValueStyle() {
      if (this.numValueStyle == null) {
        this.numValueStyle = this.workbook.createCellStyle();
        this.numValueStyle.setDataFormat((short) 22);
        HSSFFont f = this.workbook.createFont();
        f.setFontHeightInPoints((short) 10);
        this.numValueStyle.setFont(f);
      }
      return this.numValueStyle;
    }

    /**
     * Builds the block header. The version title goes at startRowNum, the fixed columns and
     * top-level field headers go one row lower, and group children go one row lower per nesting
     * level. Every header cell is then merged down to the deepest header row.
     */
    protected void exportHeader(FormSubmissionType fst, List<ControlSubmissionType> orderedCST) {

      short colNum = this.currentColNum;
      // Moves down from the title row to the first header row; colNum keeps the first column so
      // the title can span every column.
      nextRow();
      // The sequence column gets a fixed width; autoSizeColumn later covers only the columns after
      // it.
      this.sheet.setColumnWidth(this.currentColNum, (short) (0.75 * 1366));
      createHeader(LABEL_SEQ, null, getHeader3BoldStyle());
      createHeader(LABEL_CREATED, null, getHeader3BoldStyle());
      createHeader(LABEL_UPDATED, null, getHeader3BoldStyle());
      createHeader(LABEL_STATE, null, getHeader3BoldStyle());
      createHeader(LABEL_AGE, null, getHeader3BoldStyle());
      createHeader(LABEL_LOCK_USER, null, getHeader3BoldStyle());
      createHeader(LABEL_LOCK_USER_NAME, null, getHeader3BoldStyle());
      createHeader(LABEL_LOCK_DATE, null, getHeader3BoldStyle());
      createHeader(LABEL_REVISION, null, getHeader3BoldStyle());
      createHeader(LABEL_ERR, null, getHeader3BoldStyle());
      createHeader(LABEL_SUBMITTER, null, getHeader3BoldStyle());
      createHeader(LABEL_SUBMITTER_NAME, null, getHeader3BoldStyle());
      createHeader(LABEL_SUBMIT_TAG, null, getHeader3BoldStyle());
      createHeader(LABEL_SUBMITTER_IP, null, getHeader3BoldStyle());

      // The finally block still writes the title, merges and borders if building the field headers
      // throws.
      try {
        exportHeaderControlTypes(orderedCST, getOrderedControlTypes(orderedCST, null, 0));
      } finally {

        // Goes back up to startRowNum, so the version title spans from colNum to the last column
        // created.
        previousRow();
        HSSFCell h = createHeaderGroup(MessageFormat.format(VERSION_HEADER, fst.getName(), fst
            .getFormTypeVersion()), colNum, null, getHeader2Style());
        HSSFRow row = getRow(this.currentRowNum);
        // Makes the title row 1.7 times its current height.
        row.setHeight((short) (row.getHeight() * 1.7));
        h.setCellStyle(getHeader2Style());

        // Only cells from createCell are in cellsByRow; group cells from createHeaderGroup are
        // not, so they stay one row high. For example, with a group at row 8 and its children at
        // row 9, a plain field header at row 8 merges over rows 8 to 9.
        Iterator<Integer> iter = cellsByRow.keySet().iterator();
        while (iter.hasNext()) {
          Integer rowNum = iter.next();
          if (rowNum >= this.maxRowNum)
            continue;

          Iterator<HSSFCell> hCells = cellsByRow.get(rowNum).iterator();
          while (hCells.hasNext()) {
            // merge each header cell down to the last header row
            HSSFCell headerCell = hCells.next();

            Region region = new Region(rowNum, headerCell.getCellNum(), this.maxRowNum, headerCell
                .getCellNum());
            this.sheet.addMergedRegion(region);
          }
        }

        // autosize every column after the sequence column
        for (short i = (short) (this.startColNum + 1); i < this.currentColNum; i++) {
          this.sheet.autoSizeColumn(i);
        }
        // Must run last, because it moves currentRowNum to the first data row.
        finishHeader();
      }

    }

    /**
     * Returns cs or its nearest ancestor whose group control type is parent, or null if there is
     * none.
     */
    protected ControlSubmissionType getAncestorThatHasParent(ControlSubmissionType cs,
        GroupControlSubmissionType parent) {
      // Walks up the group chain from cs. With parent null this returns the top-level ancestor: a
      // control C in group G, where G has no group, gives G.
      do {
        if (cs.getGroupControlType() == parent)
          return cs;
        cs = cs.getGroupControlType();
      } while (cs != null);
      return null;
    }

    /**
     * Returns, keyed by position in orderedCST, the distinct children of parent found from
     * startingIndexOfParent onward. Runs of consecutive entries with the same child collapse to
     * the first position. Example: with [A, G.x, G.y, B] and parent null, the result is {0:A, 1:G,
     * 3:B}; for parent G from index 1 it is {1:x, 2:y}.
     */
    protected SortedMap<Integer, ControlSubmissionType> getOrderedControlTypes(
        List<ControlSubmissionType> orderedCST, GroupControlSubmissionType parent,
        Integer startingIndexOfParent) {
      SortedMap<Integer, ControlSubmissionType> rootControlTypes = new TreeMap<Integer, ControlSubmissionType>();
      ControlSubmissionType lastCST = null;
      int i = 0;
      for (Iterator<ControlSubmissionType> iter = orderedCST.iterator(); iter.hasNext(); i++) {
        ControlSubmissionType cs = iter.next();
        if (i < startingIndexOfParent)
          continue;
        ControlSubmissionType rootCST = getAncestorThatHasParent(cs, parent);
        // The scan stops at the first entry outside parent, so a group's members must follow each
        // other directly in orderedCST; with parent null this never happens.
        if (rootCST == null)
          break;
        // Only the previous entry is compared, so a child is added again if its members are
        // separated by other entries.
        if ((lastCST == null) || (lastCST.getId() != rootCST.getId())) {
          rootControlTypes.put(i, rootCST);
          lastCST = rootCST;
        }

      }
      return rootControlTypes;
    }

    /**
     * Walks the children in key order: groups recurse into a nested header row, and leaf types get
     * one header cell each.
     */
    protected void exportHeaderControlTypes(List<ControlSubmissionType> orderedCST,
        SortedMap<Integer, ControlSubmissionType> csts) {
      for (Map.Entry<Integer, ControlSubmissionType> entry : csts.entrySet()) {
        ControlSubmissionType cst = entry.getValue();
        if (cst instanceof GroupControlSubmissionType) {
          exportHeader(orderedCST, (GroupControlSubmissionType) cst, entry.getKey());

        } else {
          exportHeader(cst);
        }
      }

    }

    /**
     * Writes the group's children one row lower, then comes back up and puts a merged group label
     * over exactly the columns they used. The key is the group id, so its column is the group's
     * first column.
     */
    protected void exportHeader(List<ControlSubmissionType> orderedCST, GroupControlSubmissionType gst,
        Integer startingIndexOfGC) {
      nextRow();
      short colNum = this.currentColNum;

      try {

        exportHeaderControlTypes(orderedCST, getOrderedControlTypes(orderedCST, gst, startingIndexOfGC));

      } finally {

        previousRow();
        // Repeating groups get " *" after their label, as repeating fields do in the leaf header.
        HSSFCell c = createHeaderGroup(gst.getLabel(), colNum, gst.getId(), getHeader3Style());
        if (gst.isRepeating()) {
          c.setCellValue(c.getStringCellValue() + " *");

        }

      }
    }

    /**
     * Adds one header cell at the cursor, keyed by the control type id, with " *" marking a
     * repeating field.
     */
    protected void exportHeader(ControlSubmissionType cst) {
      HSSFCellStyle style = getHeader3BoldStyle();
      getRow(this.currentRowNum);
      createHeader(cst.getLabel() + (cst.isRepeating() ? " *" : ""), cst.getId(), style);

    }

    /**
     * Puts the cursor on the first data row and draws a medium top border along the title row. It
     * then draws a thin bottom border along the deepest header row.
     */
    public void finishHeader() {
      this.currentRowNum = this.maxRowNum + 1;

      // The border is set on the cell's style object, which any other cell sharing that style also
      // uses.
      for (short i = this.startColNum; i < this.currentColNum; i++) {
        HSSFCell c = getCell(this.startRowNum, i);
        if (c != null) {
          // top border
          c.getCellStyle().setBorderTop(HSSFCellStyle.BORDER_MEDIUM);
          c.getCellStyle().setTopBorderColor(HSSFColor.BLACK.index);
        }
      }

      // Columns with no cell on the last header row, such as fixed columns merged down from above,
      // get a new cell with the header3 style so the bottom border reaches every column.
      for (short i = this.startColNum; i < this.currentColNum; i++) {
        HSSFCell c = getCell(this.currentRowNum - 1, i);
        if (c == null) {
          c = getRow(this.currentRowNum - 1).createCell(i);
          c.setCellStyle(getHeader3Style());
        }
        c.getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_THIN);
        c.getCellStyle().setBottomBorderColor(HSSFColor.BLACK.index);
      }
    }

    /**
     * Returns null when the row or cell does not exist, unlike getRow, which creates missing rows.
     */
    protected HSSFCell getCell(int rowNum, short colNum) {
      HSSFCell cell = null;
      HSSFRow row = this.sheet.getRow(rowNum);
      if (row != null) {
        cell = row.getCell(colNum);
      }
      return cell;
    }

    /**
     * Writes one submission starting at currentRowNum. The fixed columns go on the main row, then
     * the control values; extra rows for repeated or stacked values go below and are grouped under
     * the main row.
     */
    protected void export(FormSubmission fs, int submissionNum,
        List<ControlSubmissionType> exportOrderedCST) {

      int rowNum = this.currentRowNum;

      createValue(this.currentRowNum, LABEL_SEQ, submissionNum, submissionNum);
      createValue(this.currentRowNum, LABEL_STATE, fs.getState().getName(), submissionNum);
      createValue(this.currentRowNum, LABEL_AGE, fs.getAgeOrDuration(), submissionNum);
      createValue(this.currentRowNum, LABEL_LOCK_USER, fs.getLockUserIdentifier(), submissionNum);
      createValue(this.currentRowNum, LABEL_LOCK_USER_NAME, fs.getLockUserInfo(), submissionNum);
      createValue(this.currentRowNum, LABEL_LOCK_DATE, fs.getLockDate(), submissionNum);
      createValue(this.currentRowNum, LABEL_ERR, (((fs.getError() != null) && fs.getError()) ? "Error"
          : "Success"), submissionNum);
      createValue(this.currentRowNum, LABEL_CREATED, fs.getCreated(), submissionNum);
      createValue(this.currentRowNum, LABEL_UPDATED, fs.getSubmittedDate(), submissionNum);
      createValue(this.currentRowNum, LABEL_REVISION, fs.getRevision(), submissionNum);
      createValue(this.currentRowNum, LABEL_SUBMITTER,
          fs.getSubmitterId() == null ? "anonymous" : fs.getSubmitterId(), submissionNum);
      createValue(this.currentRowNum, LABEL_SUBMITTER_NAME,
          fs.getSubmitterId() == null ? "anonymous" : fs.getSubmitterInfo(), submissionNum);
      HSSFCell c = createValue(this.currentRowNum, LABEL_SUBMITTER_IP, fs.getSubmitterIp(),
          submissionNum);
      // Moves the column cursor past the last fixed column, so createValue calls by id line up
      // with the header.
      this.currentColNum = (short) (c.getCellNum() + 1);
      try {
        int oldRowNum = this.currentRowNum;
        // The main row acts as the submission row, the first value row and the current last used
        // row all at once; the last row used is returned.
        this.currentRowNum = exportControls(fs, getOrderedControlTypes(exportOrderedCST, null, 0), exportOrderedCST,
            submissionNum, this.currentRowNum, this.currentRowNum, this.currentRowNum, false);

        // For example, main row 10 with a repeating field of two values returns 12; since 12-10 >
        // 1 the cursor becomes 13, so rows 11 to 13 are grouped and the caller's nextRow starts
        // the next submission at 14.
        if (this.currentRowNum - oldRowNum > 1)
          this.currentRowNum++;
      } finally {
        // Runs even if writing values throws, so any rows already written under this submission
        // are still grouped.
        createGroup(rowNum, this.currentRowNum);
      }

    }

    /**
     * Collects the submissions of a control type, one per group instance, keyed by the group
     * control id or by "" outside a group. A later submission with the same key replaces the
     * earlier one, and the result follows sorted key order.
     */
    protected List<ControlSubmission> getControlSubmissionsForType(FormSubmission fs,
        ControlSubmissionType cst) {
      SortedMap<String, ControlSubmission> controlSubmissionMap = new TreeMap<String, ControlSubmission>();
      for (ControlSubmission cs : fs.getControls()) {
        if (cs.getControlType().getId() == cst.getId()) {
          controlSubmissionMap.put(cs.getGroupControl() != null ? cs.getGroupControl().getId() : "",
              cs);
        }
      }
      List<ControlSubmission> ret = new ArrayList<ControlSubmission>(controlSubmissionMap.size());
      ret.addAll(controlSubmissionMap.values());
      return ret;
    }

    /**
     * Writes the values of the control types in orderedCST for one submission. subRowNum is the
     * submission's main row, rowNum is where non-repeating values start, and repeatingRowNum is
     * the last row already used. The first pass writes non-repeating values; the second places
     * each repeating field or group below the rows in use. Returns the new last used row.
     */
    protected int exportControls(FormSubmission fs, SortedMap<Integer, ControlSubmissionType> orderedCST,
        List<ControlSubmissionType> exportOrderedCST, int submissionNum, int subRowNum, int rowNum,
        int repeatingRowNum, boolean inRepeat) {
      // Records the row where each repeating group starts; it is new on each call, so it only
      // catches a group seen twice in this orderedCST.
      Map<String, Integer> repeatRowNumMap = new HashMap<String, Integer>();

      // handle non-repeating controls
      int additionalRepeatingRows = 0;
      for (Map.Entry<Integer, ControlSubmissionType> cstEntry : orderedCST.entrySet()) {
        Integer startingPosition = cstEntry.getKey();
        ControlSubmissionType cst = cstEntry.getValue();

        short colNum = getHeaderColNum(cst.getId());
        HSSFRow row = getRow(rowNum);
        HSSFCell cell = row.getCell(colNum);
        if (cell == null) {
          cell = row.createCell(colNum);
        }
        // Each column gets a blank striped cell on the value row first, so the stripe colour runs
        // across columns with no value.
        cell.setCellValue("");
        cell.setCellStyle(submissionNum % 2 == 0 ? getValueColorStyle() : getValueOddStyle());

        // Repeating types keep only this blank and are written in the second pass, below the
        // non-repeating rows.
        if (cst.isRepeating())
          continue;

        int r = rowNum;
        int addedRows = 0;
        // this could be a group type
        List<ControlSubmission> csList = getControlSubmissionsForType(fs, cst);
        for (ControlSubmission cs : csList) {
          if (cs instanceof GroupControlSubmission) {
            // A group instance recurses on the same row r, and the rows it adds past
            // repeatingRowNum count toward this control's height.
            addedRows += exportControls(fs,
                getOrderedControlTypes(exportOrderedCST, (GroupControlSubmissionType) cst, startingPosition),
                exportOrderedCST, submissionNum, subRowNum, r, repeatingRowNum, inRepeat)
                - repeatingRowNum;
            continue;
          }
          String colId = cs.getControlType().getId();
          // Several submissions of one non-repeating type (from different group instances) stack
          // on rows r, r+1, and so on.
          HSSFCell c = createValue(r++, colId, cs.getValue(), submissionNum);
          addedRows++;
          this.currentColNum = (short) (c.getCellNum() + 1);

          // fill the holes
          if ((subRowNum != repeatingRowNum) && inRepeat) {
            colNum = getHeaderColNum(colId);
            row = getRow(subRowNum);
            cell = row.getCell(colNum);
            if (cell == null) {
              cell = row.createCell(colNum);
            }
            cell.setCellValue("...");
            cell.setCellStyle(submissionNum % 2 == 0 ? getValueColorStyle() : getValueOddStyle());
          }
        }

        // Keeps the tallest stack among this level's controls.
        if (addedRows > additionalRepeatingRows)
          additionalRepeatingRows = addedRows;

      }

      // For example, with rowNum=10 and repeatingRowNum=10, a type with three values fills rows 10
      // to 12, so repeatingRowNum becomes 12 and repeating output starts at 13.
      repeatingRowNum += (additionalRepeatingRows - 1) > 0 ? (additionalRepeatingRows - 1) : 0;

      // handle repeating controls
      for (Map.Entry<Integer, ControlSubmissionType> cstEntry : orderedCST.entrySet()) {
        Integer startingPosition = cstEntry.getKey();
        ControlSubmissionType cst = cstEntry.getValue();

        if (!cst.isRepeating())
          continue;

        // Each repeating group starts on the next free row and recurses with inRepeat true; its
        // return value becomes the new last used row.
        if (cst instanceof GroupControlSubmissionType) {
          Integer rowNumToStartRepeat = repeatRowNumMap.get(cst.getId());
          if (rowNumToStartRepeat == null) {
            rowNumToStartRepeat = ++repeatingRowNum;
            repeatRowNumMap.put(cst.getId(), rowNumToStartRepeat);
          }
          repeatingRowNum = exportControls(fs,
              getOrderedControlTypes(exportOrderedCST, (GroupControlSubmissionType) cst, startingPosition),
              exportOrderedCST, submissionNum, subRowNum, rowNumToStartRepeat, rowNumToStartRepeat, true);
          continue;
        }

        String colId = cst.getId();
        // Each value of a repeating field takes a new row below the last used one, in the order of
        // fs.getControls().
        for (ControlSubmission cs : fs.getControls()) {
          if (cs.getControlType().getId() == cst.getId()) {
            repeatingRowNum++;
            createValue(repeatingRowNum, colId, cs.getValue(), submissionNum);
          }
        }
        // exhausted current repeating CST, fill the holes
        short colNum = getHeaderColNum(colId);
        // The main row shows "..." in this column, even when the field has no values.
        HSSFRow row = getRow(subRowNum);
        HSSFCell cell = row.getCell(colNum);
        if (cell == null) {
          cell = row.createCell(colNum);
        }
        cell.setCellValue("...");
        cell.setCellStyle(submissionNum % 2 == 0 ? getValueColorStyle() : getValueOddStyle());

      }

      // The caller uses this last used row to size the submission's row group.
      return repeatingRowNum;

    }

    /**
     * Groups the rows after the main row up to endRow and collapses them, so that only the main
     * row shows until it is expanded.
     */
    protected void createGroup(int rowNum, int endRow) {
      // only create group if additional rows
      if ((endRow - rowNum) > 0) {
        this.sheet.groupRow(rowNum + 1, endRow);
        this.sheet.setRowGroupCollapsed(rowNum + 1, true);
      }
    }

    /**
     * The label must already have been registered by createHeader or createHeaderGroup in this
     * block; otherwise get returns null and getCellNum throws NullPointerException.
     */
    public short getHeaderColNum(String label) {
      return cellByLabel.get(label).getCellNum();
    }

    protected void previousRow() {
      this.currentRowNum--;
    }

    /**
     * Only this method raises maxRowNum; rows that exportControls jumps to directly do not raise
     * it.
     */
    protected void nextRow() {
      this.currentRowNum++;
      this.maxRowNum = Math.max(this.currentRowNum, this.maxRowNum);
    }

    /**
     * Fetches the row, creating it on first use, so callers can write anywhere without checking.
     */
    protected HSSFRow getRow(int rowNum) {
      HSSFRow row = this.sheet.getRow(rowNum);
      if (row == null) {
        row = this.sheet.createRow(rowNum);
      }
      return row;
    }

    /**
     * The label goes through FormsUtil.removeXMLTags before display. It is registered under colId,
     * or under the label itself for the fixed columns; a repeated key replaces the earlier cell.
     */
    protected HSSFCell createHeader(String label, String colId, HSSFCellStyle style) {
      HSSFCell cell = createCell(style);
      cell.setCellValue(FormsUtil.removeXMLTags(label));
      cellByLabel.put(colId != null ? colId : label, cell);
      return cell;
    }

    /**
     * Takes the cursor cell and moves one column right; the cell is also recorded in cellsByRow
     * for the vertical merge in exportHeader.
     */
    protected HSSFCell createCell(HSSFCellStyle style) {
      HSSFRow row = getRow(this.currentRowNum);
      HSSFCell cell = row.createCell(this.currentColNum++);

      List<HSSFCell> cells = cellsByRow.get(row.getRowNum());
      if (cells == null) {
        cells = new ArrayList<HSSFCell>();
        cellsByRow.put(row.getRowNum(), cells);
      }
      cells.add(cell);

      if (style != null) {
        cell.setCellStyle(style);
      }

      return cell;
    }

    /**
     * Spans from colNum to the column before the cursor, which is the last column written by the
     * group's children.
     */
    protected HSSFCell createHeaderGroup(String label, short colNum, String colId, HSSFCellStyle style) {
      HSSFCell cell = createGroupedCell(this.currentRowNum, colNum,
          (short) (Math.max(this.currentColNum - 1, 0)), style);
      cell.setCellValue(FormsUtil.removeXMLTags(label));
      cellByLabel.put(colId, cell);
      return cell;
    }

    /**
     * Styles every cell in the range so the fill and borders cover the whole merged area. The
     * first cell is then created again, styled, and returned to hold the value.
     */
    protected HSSFCell createGroupedCell(int rowNum, short startColNum, short endColNum,
        HSSFCellStyle style) {
      CellRangeAddress region = new CellRangeAddress(rowNum, rowNum, startColNum, endColNum);
      for (int i = region.getFirstColumn(); i <= region.getLastColumn(); i++) {
        HSSFRow row = getRow(rowNum);
        row.createCell(i).setCellStyle(style);
      }
      HSSFCell cell = getRow(rowNum).createCell(region.getFirstColumn());
      if (style != null)
        cell.setCellStyle(style);
      this.sheet.addMergedRegion(region);
      return cell;
    }

    /**
     * The value's class chooses the cell type and style: Date, Calendar, Boolean, Number, or text
     * for anything else, with null written as "". The column comes from getHeaderColNum(colId).
     */
    protected HSSFCell createValue(int row, String colId, Object value, int submissionNum) {
      HSSFCell cell = null;
      // Submissions are numbered from 1, so odd numbers (including the first) get the grey odd
      // styles and even numbers get the coloured ones.
      boolean color = submissionNum % 2 == 0;

      if (value instanceof Date) {
        cell = getRow(row).createCell(getHeaderColNum(colId), HSSFCell.CELL_TYPE_STRING);
        cell.setCellStyle(color ? getDateValueColorStyle() : getDateValueOddStyle());
        // The Date becomes an Excel serial number, which the date style shows as a date and time.
        cell.setCellValue(HSSFDateUtil.getExcelDate((Date) value));
      } else if (value instanceof Calendar) {
        cell = getRow(row).createCell(getHeaderColNum(colId), HSSFCell.CELL_TYPE_STRING);
        cell.setCellStyle(color ? getNumberValueColorStyle() : getNumberValueOddStyle());
        cell.setCellValue((Calendar) value);
      } else if (value instanceof Boolean) {
        cell = getRow(row).createCell(getHeaderColNum(colId), HSSFCell.CELL_TYPE_BOOLEAN);
        cell.setCellStyle(color ? getValueColorStyle() : getValueOddStyle());
        cell.setCellValue(((Boolean) value).booleanValue());
      } else if (value instanceof Number) {
        cell = getRow(row).createCell(getHeaderColNum(colId), HSSFCell.CELL_TYPE_NUMERIC);
        cell.setCellStyle(color ? getValueColorStyle() : getValueOddStyle());
        // Numbers go through toString and Double.parseDouble, so Integer, Long and BigDecimal all
        // end up as double cell values.
        cell.setCellValue(Double.parseDouble(value.toString()));
      } else {
        cell = getRow(row).createCell(getHeaderColNum(colId), HSSFCell.CELL_TYPE_STRING);
        cell.setCellStyle(color ? getValueColorStyle() : getValueOddStyle());
        String str = (value != null) ? value.toString() : "";
        // For example, 40000 characters keep the first 32767-14-1 = 32752, and the 14-character
        // marker brings the total to 32766.
        if (str.length() >= EXCEL_CELL_CONTENT_LIMIT) {
          str = str.substring(0, (EXCEL_CELL_CONTENT_LIMIT - TRUNCATED_STRING.length() - 1))
              + TRUNCATED_STRING;
        }
        cell.setCellValue(str);
      }
      return cell;
    }

  }

  /**
   * Orders control types: non-repeating before repeating; within the same repeating state,
   * non-group before group; two groups, or two non-groups, compare equal.
   */
  public static class HeaderComparator implements Comparator<ControlSubmissionType> {
    @Override
    public int compare(ControlSubmissionType l, ControlSubmissionType r) {
      if (!l.isRepeating() && r.isRepeating()) {
        // non repeating fields come first
        return -1;
      }
      if (l.isRepeating() && !r.isRepeating())
        return 1;
      if (l.isRepeating() == l.isRepeating()) {
        if ((l instanceof GroupControlSubmissionType) && (r instanceof GroupControlSubmissionType)) {
          return 0;
        }
        if (r instanceof GroupControlSubmissionType)
          return -1;
        if (l instanceof GroupControlSubmissionType)
          return 1;
      }
      return 0;
    }
  }

}
