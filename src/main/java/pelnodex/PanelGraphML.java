/*
 * Loads a delimited text table, either from a file or from the rows held in StaticFields, and
 * shows it in a PelnoDexTable. The user can filter the rows by a metric threshold and an ID
 * pattern, then write the best-scoring rows as a GraphML file whose nodes are the values of two ID
 * columns and whose edges carry the metric. A file load parses on a background thread and stores
 * the result in three parallel fields (_tableData, _tableColumns, _tableTypes), then schedules
 * refreshTable on the event dispatch thread. refreshTable builds the table, fills the column
 * combos, disables the import controls and enables the selection and generate controls. The
 * selection and generate listeners dereference `table`, so they can only run once a load has
 * completed.
 */
package pelnodex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The parsed table lives in _tableData, _tableColumns and _tableTypes, which always change
 * together. The controls are three titled sub-panels placed at fixed pixel positions above a
 * scrolling table view.
 */
public class PanelGraphML extends JPanel {
    
    /**
     * Row-major cells, each an Integer, Float or String as given by the _tableTypes entry for its
     * column. Written by ProcessDataThread or btnLoadFromMemoryListener and read by every listener
     * that filters or generates.
     */
    private Object[][] _tableData;
    /**
     * Header text per column, with the same length as a row of _tableData. Combo items are these
     * names, and findColumn maps them back to indices.
     */
    private String[] _tableColumns;
    private Class<?>[] _tableTypes;
    
    /**
     * Replaced on each refreshTable and null before the first load. This is why the panels that
     * use it start disabled.
     */
    private PelnoDexTable table;
    private JScrollPane scrollTable;
    private JPanel panelImport;
    private JPanel panelSelect;
    private JPanel panelGenerate;
    
    /**
     * Index 0 picks the header row automatically, 1 treats the first row as header, and 2 means
     * there is no header row.
     */
    private JComboBox comboColumnNames;
    private JComboBox comboSeparator;
    
    /**
     * Filled by refreshTable. Metric and rank list only Float columns, and the reference and
     * display combos list only String columns, so Integer columns appear in none of them.
     */
    private JComboBox comboMetric;
    private JComboBox comboRef1;
    private JComboBox comboRef2;
    private JComboBox comboRank;
    private JComboBox comboDisp1;
    private JComboBox comboDisp2;
    
    private JCheckBox checkShowRankColumn;
    private JCheckBox checkShowDisplayColumns;
    private JCheckBox checkShowEdgeLabel;
    private JCheckBox checkShowEdgeWidth;
    
    private JTextField textThreshold;
    private JTextField textReference;
    private JTextField textRowsInSelection;
    private JTextField textMostPairs;
    private JButton btnEdgeLineNegativeColor;
    
    /**
     * Annotation file chosen for node labels. When it is set and display columns are checked,
     * generation reads labels from it instead of from the display columns.
     */
    private File fileNameGenes = null;
    /**
     * Hex colour used for edges with a negative metric. It is kept equal to the colour button's
     * text and background.
     */
    private String edgeLineNegativeColor = "#FF0000";
    
    public PanelGraphML() {
        
        // A null layout means each child is placed only by its setBounds call, offset by the
        // titled border's insets.
        panelImport = new JPanel(null);
        panelImport.setBorder(BorderFactory.createTitledBorder("Import options"));
        panelImport.setBounds(10, 10, 290, 160);
        Insets insetsImport = panelImport.getInsets();
        
        JButton btnOpenFile = new JButton("Open file");
        btnOpenFile.setBounds(10 + insetsImport.left, 5 + insetsImport.top, 260, 25);
        btnOpenFile.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOpenFileListener(evt);
            }
        });
        
        JLabel labelColumnNames = new JLabel("Column names are");
        labelColumnNames.setBounds(10 + insetsImport.left, 40 + insetsImport.top, 100, 20);
        
        JLabel labelSeparator = new JLabel("Column separator is");
        labelSeparator.setBounds(10 + insetsImport.left, 70 + insetsImport.top, 100, 20);
        
        comboColumnNames = new JComboBox(new Object[]{"automatically detected", "at first row", "not present"});
        comboColumnNames.setBounds(120 + insetsImport.left, 40 + insetsImport.top, 150, 20);
        
        // Index 0 detects the separator from the first data line, index 1 forces tab and index 2
        // forces comma.
        comboSeparator = new JComboBox(new Object[]{"automatically detected", "tab \\t", "comma ,"});
        comboSeparator.setBounds(120 + insetsImport.left, 70 + insetsImport.top, 150, 20);
        
        JButton btnLoadFromMemory = new JButton("Load data from memory");
        btnLoadFromMemory.setBounds(10 + insetsImport.left, 100 + insetsImport.top, 260, 25);
        btnLoadFromMemory.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               btnLoadFromMemoryListener(evt);
            }
        });
                    
        panelImport.add(btnOpenFile);
        panelImport.add(labelColumnNames);
        panelImport.add(labelSeparator);
        panelImport.add(comboColumnNames);
        panelImport.add(comboSeparator);
        panelImport.add(btnLoadFromMemory);
        
        panelSelect = new JPanel(null);
        panelSelect.setBorder(BorderFactory.createTitledBorder("Selection options"));
        panelSelect.setBounds(310, 10, 625, 160);
        Insets insetsSelect = panelSelect.getInsets();
        
        JLabel labelMetric = new JLabel("Metric");
        labelMetric.setBounds(10 + insetsSelect.left, 10 + insetsSelect.top, 100, 20);
        
        JLabel labelRef1 = new JLabel("ID Reference 1");
        labelRef1.setBounds(10 + insetsSelect.left, 40 + insetsSelect.top, 100, 20);
        
        JLabel labelRef2 = new JLabel("ID Reference 2");
        labelRef2.setBounds(10 + insetsSelect.left, 70 + insetsSelect.top, 100, 20);
        
        comboMetric = new JComboBox();
        comboMetric.setBounds(120 + insetsSelect.left, 10 + insetsSelect.top, 150, 20);
        
        comboRef1 = new JComboBox();
        comboRef1.setBounds(120 + insetsSelect.left, 40 + insetsSelect.top, 150, 20);
        
        comboRef2 = new JComboBox();
        comboRef2.setBounds(120 + insetsSelect.left, 70 + insetsSelect.top, 150, 20);
        
        JLabel labelThreshold = new JLabel("Set threshold value on selected metric");
        labelThreshold.setBounds(290 + insetsSelect.left, 10 + insetsSelect.top, 200, 20);
        
        JLabel labelReference = new JLabel("Show only pairs with this ID Reference");
        labelReference.setBounds(290 + insetsSelect.left, 40 + insetsSelect.top, 200, 20);
        
        JLabel labelRowsInSelection = new JLabel("Rows in selection");
        labelRowsInSelection.setBounds(290 + insetsSelect.left, 70 + insetsSelect.top, 200, 20);
        
        textThreshold = new JTextField();
        textThreshold.setBounds(500 + insetsSelect.left, 10 + insetsSelect.top, 100, 20);
        
        textReference = new JTextField();
        textReference.setBounds(500 + insetsSelect.left, 40 + insetsSelect.top, 100, 20);
        
        textRowsInSelection = new JTextField();
        textRowsInSelection.setBounds(500 + insetsSelect.left, 70 + insetsSelect.top, 100, 20);
        textRowsInSelection.setEditable(false);
        
        JButton btnViewSelection = new JButton("View selection");
        btnViewSelection.setBounds(290 + insetsSelect.left, 100 + insetsSelect.top, 310, 25);
        btnViewSelection.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnViewSelectionListener(evt);
            }
        });
        
        panelSelect.add(labelMetric);
        panelSelect.add(labelRef1);
        panelSelect.add(labelRef2);
        panelSelect.add(comboMetric);
        panelSelect.add(comboRef1);
        panelSelect.add(comboRef2);
        panelSelect.add(labelThreshold);
        panelSelect.add(labelReference);
        panelSelect.add(labelRowsInSelection);
        panelSelect.add(textThreshold);
        panelSelect.add(textReference);
        panelSelect.add(textRowsInSelection);
        panelSelect.add(btnViewSelection);
        
        panelGenerate = new JPanel(null);
        panelGenerate.setBorder(BorderFactory.createTitledBorder("Generate options"));
        panelGenerate.setBounds(10, 175, 925, 160);
        Insets insetsGenerate = panelGenerate.getInsets();
        
        JLabel labelRank = new JLabel("Rank Column");
        labelRank.setBounds(10 + insetsGenerate.left, 10 + insetsGenerate.top, 100, 20);
        
        JLabel labelDisp1 = new JLabel("Display Column 1");
        labelDisp1.setBounds(10 + insetsGenerate.left, 40 + insetsGenerate.top, 100, 20);
        
        JLabel labelDisp2 = new JLabel("Display Column 2");
        labelDisp2.setBounds(10 + insetsGenerate.left, 70 + insetsGenerate.top, 100, 20);
        
        comboRank = new JComboBox();
        comboRank.setBounds(120 + insetsGenerate.left, 10 + insetsGenerate.top, 150, 20);
        
        comboDisp1 = new JComboBox();
        comboDisp1.setBounds(120 + insetsGenerate.left, 40 + insetsGenerate.top, 150, 20);
        
        comboDisp2 = new JComboBox();
        comboDisp2.setBounds(120 + insetsGenerate.left, 70 + insetsGenerate.top, 150, 20);
        
        JButton btnLoadGeneSymbols = new JButton("Load affymetrix for genes");
        btnLoadGeneSymbols.setBounds(10 + insetsGenerate.left, 100 + insetsGenerate.top, 260, 25);
        btnLoadGeneSymbols.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadGeneSymbolsListener(evt);
            }
        });
        
        checkShowRankColumn = new JCheckBox("Add the Rank Column next to Metric in the graph");
        checkShowRankColumn.setBounds(290 + insetsGenerate.left, 10 + insetsGenerate.top, 300, 20);
        
        checkShowDisplayColumns = new JCheckBox("Add the Display Columns next to ID References");
        checkShowDisplayColumns.setBounds(290 + insetsGenerate.left, 40 + insetsGenerate.top, 300, 20);
        
        checkShowEdgeLabel = new JCheckBox("Add the selected Metric values as edge labels");
        checkShowEdgeLabel.setBounds(290 + insetsGenerate.left, 70 + insetsGenerate.top, 300, 20);
        // Edge labels and metric-based edge widths are on by default.
        checkShowEdgeLabel.setSelected(true);
        
        checkShowEdgeWidth = new JCheckBox("Add different thickness of edges based on Metric values");
        checkShowEdgeWidth.setBounds(290 + insetsGenerate.left, 100 + insetsGenerate.top, 300, 20);
        checkShowEdgeWidth.setSelected(true);
        
        JLabel labelMostPairs = new JLabel("<html><body><p>Take only this most correlated pairs on selected metric</p></body></html>");
        labelMostPairs.setBounds(590 + insetsGenerate.left, 10 + insetsGenerate.top, 200, 30);
        labelMostPairs.setVerticalAlignment(SwingConstants.TOP);
        
        JLabel labelEdgeLineNegativeColor = new JLabel("<html><body><p>Edge color for negative metric values</p></body></html>");
        labelEdgeLineNegativeColor.setBounds(590 + insetsGenerate.left, 40 + insetsGenerate.top, 200, 30);
        labelEdgeLineNegativeColor.setVerticalAlignment(SwingConstants.TOP);
        
        textMostPairs = new JTextField();
        textMostPairs.setBounds(800 + insetsGenerate.left, 10 + insetsGenerate.top, 100, 20);
        
        // The initial text and background match the default of edgeLineNegativeColor, so the
        // button shows the colour that will be written.
        btnEdgeLineNegativeColor = new JButton("#FF0000");
        btnEdgeLineNegativeColor.setBounds(800 + insetsGenerate.left, 40 + insetsGenerate.top, 100, 20);
        btnEdgeLineNegativeColor.setBackground(Color.RED);
        btnEdgeLineNegativeColor.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEdgeNegativeColorListener(evt);
            }
        });
        
        JButton btnGenerateGraph = new JButton("Generate graph");
        btnGenerateGraph.setBounds(590 + insetsGenerate.left, 100 + insetsGenerate.top, 310, 25);
        btnGenerateGraph.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGenerateGraphListener(evt);
            }
        });
        
        panelGenerate.add(labelRank);
        panelGenerate.add(labelDisp1);
        panelGenerate.add(labelDisp2);
        panelGenerate.add(comboRank);
        panelGenerate.add(comboDisp1);
        panelGenerate.add(comboDisp2);
        panelGenerate.add(btnLoadGeneSymbols);
        panelGenerate.add(checkShowRankColumn);
        panelGenerate.add(checkShowDisplayColumns);
        panelGenerate.add(checkShowEdgeLabel);
        panelGenerate.add(checkShowEdgeWidth);
        panelGenerate.add(labelMostPairs);
        panelGenerate.add(textMostPairs);
        panelGenerate.add(labelEdgeLineNegativeColor);
        panelGenerate.add(btnEdgeLineNegativeColor);
        panelGenerate.add(btnGenerateGraph);
        
        // The fixed size gives the absolutely positioned sub-panels room in the NORTH slot of the
        // outer BorderLayout, which otherwise would size this panel from its (layout-less)
        // children.
        JPanel panelGraphML = new JPanel(null);
        panelGraphML.setMinimumSize(new Dimension(900, 340));
        panelGraphML.setPreferredSize(new Dimension(900, 340));
        
        panelGraphML.add(panelImport);
        panelGraphML.add(panelSelect);
        panelGraphML.add(panelGenerate);
        
        scrollTable = new JScrollPane();
        
        // Both panels stay disabled until refreshTable enables them. At that point the import
        // panel is disabled, so the combos, which refreshTable only appends to, are filled once.
        enablePanel(panelSelect, false);
        enablePanel(panelGenerate, false);
        
        setLayout(new BorderLayout(5,5));
        add(panelGraphML, BorderLayout.NORTH);
        add(scrollTable, BorderLayout.CENTER);
        
    }
    
    /**
     * Toggles only the direct children of the panel. All controls here are added directly to their
     * sub-panel, so that covers each of them.
     */
    private void enablePanel(JPanel panel, boolean state) {
        Component[] compArray = panel.getComponents();
        for (int i = 0; i < compArray.length; i++)
            compArray[i].setEnabled(state);
    }
    
    /**
     * Runs the file read on a new thread named after the file, so the dialog returns without
     * waiting for parsing. LastDir keeps the selected file itself;
     * JFileChooser.setCurrentDirectory walks up to a directory when given a file.
     */
    private void btnOpenFileListener(java.awt.event.ActionEvent evt) {
        
        JFileChooser openFile = new JFileChooser();
        openFile.setMultiSelectionEnabled(false);
        openFile.setCurrentDirectory(StaticFields.LastDir);
        
        if ((openFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) && (openFile.getSelectedFile().exists())) {
            
            StaticFields.LastDir = openFile.getSelectedFile();
            
            ProcessDataThread th = new ProcessDataThread(openFile.getSelectedFile());
            new Thread(th, openFile.getSelectedFile().getName()).start();
            
        }
        
    }
    
    /**
     * Reads the whole file, picks the separator and header per the import combos, infers one type
     * per column from all rows, converts cells to that type and hands the result to refreshTable.
     * It reads the combo selections from this background thread.
     */
    private class ProcessDataThread implements Runnable {
        
        private File fileName;
        
        private ProcessDataThread(File fileName) {
            this.fileName = fileName;
        }
        
        @Override
        public void run() {
            // try-with-resources closes the reader on every path, including the EOFException
            // thrown for an empty file, which is caught as an IOException and logged.
            try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
                
                String fileLine;
                
                // skip comment and metadata lines
                fileLine = reader.readLine();
                while (fileLine != null && (fileLine.startsWith("#") || fileLine.startsWith("!") || fileLine.startsWith("^"))) {
                    fileLine = reader.readLine();
                }
                // A file made only of comment lines, or an empty file, has no line to read.
                if (fileLine == null)
                    throw new EOFException();
                
                // With auto-detect, a first line "ID_REF\tVALUE" gives tab, "a,b" gives comma, and
                // "abc" keeps the tab default, which yields one column per row.
                String separator = "\t";
                if (comboSeparator.getSelectedIndex() == 0) {
                    if (fileLine.contains("\t"))
                        separator = "\t";
                    else if (fileLine.contains(","))
                        separator = ",";
                } else if (comboSeparator.getSelectedIndex() == 2)
                    separator = ",";
                
                // The separator is used as a regex by split. The limit -1 keeps trailing empty
                // fields, so a row with an empty last cell keeps its width.
                String[] firstLine = fileLine.split(separator, -1);
                String[] columnNames = new String[firstLine.length];
                ArrayList<String[]> dataLines = new ArrayList<String[]>();
                
                // Auto mode takes the first line as header when it contains "ID" or "id" anywhere.
                // "ID_REF\tVALUE" becomes the header; a first data row containing a word like
                // "valid" would also match.
                if (comboColumnNames.getSelectedIndex() == 0) {
                    
                    if (fileLine.contains("ID") || fileLine.contains("id"))
                    {
                        for (int i = 0; i < firstLine.length; i++)
                            columnNames[i] = firstLine[i];
                    } else {
                        for (int i = 0; i < firstLine.length; i++)
                            columnNames[i] = "Column" + i;
                        // Without a header, the first line is real data and is kept as row 0, and
                        // columns get the names Column0, Column1 and so on.
                        dataLines.add(firstLine);
                    }
                    
                } else if (comboColumnNames.getSelectedIndex() == 1) {
                    
                    for (int i = 0; i < firstLine.length; i++)
                        columnNames[i] = firstLine[i];
                    
                } else if (comboColumnNames.getSelectedIndex() == 2) {
                    
                    for (int i = 0; i < firstLine.length; i++)
                        columnNames[i] = "Column" + i;
                    
                    dataLines.add(firstLine);
                }
                
                // Every remaining line becomes a row. An empty line becomes a single-cell row.
                fileLine = reader.readLine();
                while (fileLine != null) {
                    dataLines.add(fileLine.split(separator, -1));
                    fileLine = reader.readLine();
                }
                
                // Types are decided over all rows before any conversion, so each cell is parsed
                // with the type of its whole column rather than its own.
                Class[] columnTypes = tableGetColumnTypes(dataLines);
                // The table width is taken from the first data row. A shorter later row throws
                // IndexOutOfBoundsException, and that exception is logged as a failed read.
                String[] dataLine = dataLines.get(0);
                Object[][] dataTable = new Object[dataLines.size()][dataLine.length];
                
                for (int i = 0; i < dataLines.size(); i++) {
                    for (int j = 0; j < dataLine.length; j++) {
                        // An Integer column holds only integer-typed cells and a Float column only
                        // Integer or Float cells, which is what makes these parse calls line up
                        // with the inferred type.
                        if (columnTypes[j] == Integer.class)
                            dataTable[i][j] = Integer.parseInt(dataLines.get(i)[j]);
                        else if (columnTypes[j] == Float.class)
                            dataTable[i][j] = Float.parseFloat(dataLines.get(i)[j]);
                        else
                            dataTable[i][j] = dataLines.get(i)[j];
                    }
                }
                
                // The three fields are assigned together just before the event-thread refresh that
                // reads them.
                _tableData = dataTable;
                _tableColumns = columnNames;
                _tableTypes = columnTypes;
                
                // refreshTable touches Swing components, so it runs on the event dispatch thread.
                SwingUtilities.invokeLater(() -> refreshTable());
                
            } catch (java.io.IOException ex) {
                // Read failures are only appended to the shared log. The previous table, if any,
                // and the panel states are left as they were.
                StaticFields.LogFile += "GraphML: IOException: Could not read file " + fileName + "<br/>";
            } catch (IndexOutOfBoundsException ex) {
                StaticFields.LogFile += "GraphML: IndexOutOfBoundsException: Could not read file " + fileName + "<br/>";
            } catch (OutOfMemoryError err) {
                // Out of memory ends the whole program with exit status 64 after the message
                // dialog closes.
                err.printStackTrace();
                JOptionPane.showMessageDialog(null, "<html><body><p>Out of memory. <br/>Start from the command line like this: <br/>java -Xms512m -Xmx1g -jar PelnoDex.jar <br/>Program terminated.</p></body></html>", "Critical error", JOptionPane.ERROR_MESSAGE);
                System.exit(64);
            }
        }
        
        /**
         * Starts from the type of each cell in the first row, then widens a column when a later
         * cell does not fit. Types only widen, Integer to Float to String, never back.
         */
        private Class<?>[] tableGetColumnTypes(ArrayList<String[]> dataLines) {
            
            // An empty data list makes get(0) throw IndexOutOfBoundsException, which run logs as a
            // failed read.
            String[] line = dataLines.get(0);
            Class[] columnTypes = new Class[line.length];
            
            for (int i = 0; i < line.length; i++)
                columnTypes[i] = getObjectType(line[i]);
            
            // widen a column's type when any cell does not fit it
            for (int i = 0; i < line.length; i++) {
                // String is the widest type, so String columns need no scan. For example, cells
                // "1", "2.5", "x" start as Integer, become Float at "2.5" and String at "x".
                if (columnTypes[i] != String.class) {
                    // Row 0 is scanned again here, which does not change the type. A row shorter
                    // than the first throws here for non-String columns, before the conversion
                    // loop in run.
                    for (int j = 0; j < dataLines.size(); j++) {
                        Class<?> cellClass = getObjectType(dataLines.get(j)[i]);
                        
                        if (columnTypes[i] != cellClass)
                            if (cellClass == String.class)
                                columnTypes[i] = String.class;
                            else if (cellClass == Float.class && columnTypes[i] == Integer.class)
                                columnTypes[i] = Float.class;
                    }
                }
            }
            
            return columnTypes;
        }
        
        /**
         * Integer is tested before Float, so "12" is typed Integer even if it would also parse as
         * a float.
         */
        private Class<?> getObjectType(String str) {
            if (StaticFields.TryParseInteger(str)) {
                return Integer.class;
            } else if (StaticFields.TryParseFloat(str)) {
                return Float.class;
            } else {
                return String.class;
            }
        }
        
    }
    
    /**
     * Must run on the event dispatch thread. It reads the three table fields set by the latest
     * load.
     */
    private void refreshTable() {
        
        table = new PelnoDexTable(_tableData, _tableColumns, _tableTypes, true);
        scrollTable.setViewportView(table);
        
        // Shows the full row count, since no filter has been applied to the new table yet.
        textRowsInSelection.setText(String.valueOf(_tableData.length));
        
        enablePanel(panelImport, false);
        enablePanel(panelSelect, true);
        enablePanel(panelGenerate, true);
        
        // Integer columns are added to no combo, so they can serve as neither metric, rank,
        // reference nor display column.
        for (int i = 0; i < _tableColumns.length; i++) {
            if (_tableTypes[i] == Float.class) {
                comboMetric.addItem(_tableColumns[i]);
                comboRank.addItem(_tableColumns[i]);
            } else if (_tableTypes[i] == String.class) {
                comboRef1.addItem(_tableColumns[i]);
                comboRef2.addItem(_tableColumns[i]);
                comboDisp1.addItem(_tableColumns[i]);
                comboDisp2.addItem(_tableColumns[i]);
            }
        }
        
    }
    
    /**
     * Copies each list row from StaticFields.TableData into a fresh array using the shared column
     * names and types, then refreshes synchronously on the calling event thread. With no rows in
     * memory it does nothing.
     */
    private void btnLoadFromMemoryListener(java.awt.event.ActionEvent evt) {
        
        if (StaticFields.TableData.size() > 0) {
            
            _tableColumns = StaticFields.TableColumns;
            _tableTypes = StaticFields.TableTypes;
            
            // The row width is fixed at the 18 columns. Rows with more cells throw
            // ArrayIndexOutOfBoundsException, and unused cells stay null.
            _tableData = new Object[StaticFields.TableData.size()][_tableColumns.length];
            for (int i = 0; i < StaticFields.TableData.size(); i++) {
                ArrayList<Object> row = StaticFields.TableData.get(i);
                for (int j = 0; j < row.size(); j++)
                    _tableData[i][j] = row.get(j);
            }
            
            refreshTable();
            
        }
    }
    
    /**
     * Applies an AND of up to two row filters to the table's sorter and reports how many rows
     * remain visible. The generate step later reads rows through the same sorter, so this
     * selection limits the graph.
     */
    private void btnViewSelectionListener(java.awt.event.ActionEvent evt) {
        
        ArrayList<RowFilter<Object, Object>> filters = new ArrayList<RowFilter<Object, Object>>();
        
        int metric = table.getPelnoDexTableModel().findColumn((String) comboMetric.getSelectedItem());
        int ref1 = table.getPelnoDexTableModel().findColumn((String) comboRef1.getSelectedItem());
        int ref2 = table.getPelnoDexTableModel().findColumn((String) comboRef2.getSelectedItem());
        
        // An invalid pattern returns before the sorter is touched, leaving the previous filter and
        // row count in place.
        try {
            
            // AFTER keeps only values strictly greater than the threshold. With threshold 0.5, a
            // metric of 0.7 is kept and 0.5 is dropped. Text that does not parse as a float adds
            // no threshold filter.
            if (StaticFields.TryParseFloat(textThreshold.getText()))
                filters.add(RowFilter.numberFilter(RowFilter.ComparisonType.AFTER, Float.parseFloat(textThreshold.getText()), metric));
            
            // The text is a regular expression found anywhere in either reference column, so "AB"
            // matches "xABy". Empty text matches every row.
            filters.add(RowFilter.regexFilter(textReference.getText(), ref1, ref2));
            
        } catch (PatternSyntaxException ex) { return; }
        
        // With only the reference filter present, andFilter applies just that one.
        RowFilter<Object, Object> tableFilter = RowFilter.andFilter(filters);
        table.getPelnoDexTableSorter().setRowFilter(tableFilter);
        
        textRowsInSelection.setText(String.valueOf(table.getPelnoDexTableSorter().getViewRowCount()));
    }
    
    /**
     * Only remembers the chosen annotation file; it is read later, during graph generation.
     * Selecting a file also ticks the display-column option, because annotations are used only
     * when that option is on.
     */
    private void btnLoadGeneSymbolsListener(java.awt.event.ActionEvent evt) {
        
        JFileChooser openFile = new JFileChooser();
        openFile.setMultiSelectionEnabled(false);
        openFile.setCurrentDirectory(StaticFields.LastDir);
        
        if (openFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            
            if (openFile.getSelectedFile().exists()) {
                fileNameGenes = openFile.getSelectedFile();
                StaticFields.LastDir = openFile.getSelectedFile();
            }
            
            // The display combos are disabled because node labels come from the annotation file
            // instead of those columns.
            comboDisp1.setEnabled(false);
            comboDisp2.setEnabled(false);
            
            checkShowDisplayColumns.setSelected(true);
            
            JOptionPane.showMessageDialog(null, "Affymetrix annotations will be loaded on Generate graph.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    private void btnEdgeNegativeColorListener(java.awt.event.ActionEvent evt) {
        
        Color colorRGB = JColorChooser.showDialog(null, "Select color", btnEdgeLineNegativeColor.getBackground());
        if (colorRGB != null) {
            // getRGB returns an ARGB int, and substring(2) drops the two alpha digits. Opaque red
            // gives 0xFFFF0000, then "FFFF0000", then "#FF0000".
            String result = "#"+Integer.toHexString(colorRGB.getRGB()).toUpperCase().substring(2);
            edgeLineNegativeColor = result;
            btnEdgeLineNegativeColor.setText(result);
            btnEdgeLineNegativeColor.setBackground(colorRGB);
        }
    }
    
    /**
     * Sorts the view by metric descending, collects the model rows of the top visible rows,
     * derives the node set from the two reference columns, resolves node labels, writes the
     * GraphML document and can open it in the configured viewer.
     */
    private void btnGenerateGraphListener(java.awt.event.ActionEvent evt) {
        
        JFileChooser saveFile = new JFileChooser();
        saveFile.setMultiSelectionEnabled(false);
        saveFile.setCurrentDirectory(StaticFields.LastDir);
        
        if (saveFile.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        
        File saveFileName = saveFile.getSelectedFile();
        String path = saveFile.getSelectedFile().getPath();
        // The suffix check is case sensitive; "net" becomes "net.graphml", while a name already
        // ending in ".graphml" is kept.
        if (!path.endsWith(".graphml")) {
            path = path + ".graphml";
            saveFileName = new File(path);
        }
        
        // Unlike the open dialogs, this stores the parent directory of the chosen file.
        StaticFields.LastDir = saveFile.getSelectedFile().getParentFile();
        
        // A fixed seed makes node positions repeat between runs for the same node set. Each
        // coordinate falls in 100 to 999.
        Random rInt = new Random(325354);
        String nodeShapeType = "ellipse", nodeFillColor = "#FFCC00";
        String edgeLineStyle = "line", edgeLineWidth = "1.0", edgeLineColor = "#000000";
        
        // Zero, a negative number or non-numeric text means no limit, since the break condition
        // compares against an index that is never negative.
        int mostPairs = 0;
        if (StaticFields.TryParseInteger(textMostPairs.getText()))
            mostPairs = Integer.parseInt(textMostPairs.getText());
        
        int metric = table.getPelnoDexTableModel().findColumn((String) comboMetric.getSelectedItem());
        int ref1 = table.getPelnoDexTableModel().findColumn((String) comboRef1.getSelectedItem());
        int ref2 = table.getPelnoDexTableModel().findColumn((String) comboRef2.getSelectedItem());
        int rank = table.getPelnoDexTableModel().findColumn((String) comboRank.getSelectedItem());
        int disp1 = table.getPelnoDexTableModel().findColumn((String) comboDisp1.getSelectedItem());
        int disp2 = table.getPelnoDexTableModel().findColumn((String) comboDisp2.getSelectedItem());
        
        // Sorting descending puts the largest metric at view row 0. Because the sorter also holds
        // the selection filter, view rows are the filtered rows in metric order.
        ArrayList<RowSorter.SortKey> sortList = new ArrayList<RowSorter.SortKey>();
        sortList.add(new RowSorter.SortKey(metric, SortOrder.DESCENDING));
        table.getPelnoDexTableSorter().setSortKeys(sortList);
        table.getPelnoDexTableSorter().sort();
        
        // Model indices are kept sorted, so edges are written later in table order, not metric
        // order.
        TreeSet<Integer> rowList = new TreeSet<Integer>();
        
        // collect the model rows of the top pairs (all visible rows when no limit is set)
        try {
            // The loop runs up to the full model size. When a filter leaves fewer visible rows,
            // converting a view index past the last one throws, and the empty catch ends
            // collection there. For example, with 100 rows, 30 passing the filter and a limit of
            // 10, the rows of the 10 largest metrics are kept; with no limit, all 30 are kept.
            for (int i = 0; i < _tableData.length; i++) {
                rowList.add(table.getPelnoDexTableSorter().convertRowIndexToModel(i));
                if (i == mostPairs-1 && mostPairs != 0)
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException err) { }
        
        // The cast holds because the metric combo lists only Float columns.
        float[] arrMinMax = new float[rowList.size()];
        int minMaxIndex = 0;
        for (int i : rowList)
            arrMinMax[minMaxIndex++] = (Float) _tableData[i][metric];
        Arrays.sort(arrMinMax);
        
        // minValue and maxValue are the smallest and largest metric among the written edges,
        // whether they are the table's top rows or a filtered selection. A selection without rows
        // writes a graph without edges, so the bounds are not used.
        float minValue = arrMinMax.length > 0 ? arrMinMax[0] : 0;
        float maxValue = arrMinMax.length > 0 ? arrMinMax[arrMinMax.length - 1] : 0;
        
        // A sorted set holds each ID once, so a node shared by several edges is written once, in
        // ID order.
        TreeSet<String> nodeList = new TreeSet<String>();
        for (int i = 0; i < _tableData.length; i++) {
            if (rowList.contains(i)) {
                if (!nodeList.contains(_tableData[i][ref1]))
                    nodeList.add((String) _tableData[i][ref1]);
                
                if (!nodeList.contains(_tableData[i][ref2]))
                    nodeList.add((String) _tableData[i][ref2]);
            }
        }
        
        // Maps node ID to the extra label text. It stays empty when display columns are off, or
        // when the annotation file yields no match.
        TreeMap<String, String> nodeGenes = new TreeMap<String, String>();
        if (fileNameGenes != null && checkShowDisplayColumns.isSelected()) {
            
            try (BufferedReader reader = new BufferedReader(new FileReader(fileNameGenes))) {
                
                String fileLine;
                
                // skip comment and metadata lines
                fileLine = reader.readLine();
                while (fileLine != null && (fileLine.startsWith("#") || fileLine.startsWith("!") || fileLine.startsWith("^"))) {
                    fileLine = reader.readLine();
                }
                // an empty annotation file, or one of comment lines only, holds no annotation
                if (fileLine == null)
                    throw new EOFException();
                
                // Uses the same tab-then-comma detection as automatic import, without a user
                // override.
                String separator = "\t";
                
                if (fileLine.contains("\t"))
                    separator = "\t";
                else if (fileLine.contains(","))
                    separator = ",";
                
                // A first line containing "ID" or "id" is taken as header and skipped. Otherwise
                // it is read as an annotation row.
                if (fileLine.contains("ID") || fileLine.contains("id"))
                    fileLine = reader.readLine();
                
                String[] line;
                // Entries are added to this map as the file is read, so entries put before a
                // failure are still used.
                nodeGenes = new TreeMap<String, String>();
                while (fileLine != null) {
                    // The first field is the node ID and the second the label. A matching line
                    // with fewer than two fields throws ArrayIndexOutOfBoundsException at line[1],
                    // which stops reading the rest of the file.
                    line = fileLine.split(separator);
                    if (nodeList.contains(line[0]))
                        nodeGenes.put(line[0], line[1]);
                    fileLine = reader.readLine();
                }
                
            } catch (java.io.IOException ex) {
                StaticFields.LogFile += "GraphML: IOException: Failed to load affymetrix annotations from " + fileNameGenes + "<br/>";
            } catch (ArrayIndexOutOfBoundsException ex) {
                StaticFields.LogFile += "GraphML: ArrayIndexOutOfBoundsException: Failed to load affymetrix annotations from " + fileNameGenes + "<br/>";
            }
            
        } else if (checkShowDisplayColumns.isSelected()) {
            // Scans all table rows, not only the selected ones, for the first occurrence of each
            // node. A match in reference 1 takes display 1, and otherwise a match in reference 2
            // takes display 2; reference 1 is checked first within a row.
            for (Iterator<String> itGenes = nodeList.iterator(); itGenes.hasNext();) {
                String key = itGenes.next();
                for (int i = 0; i < _tableData.length; i++) {
                    if ( ((String) _tableData[i][ref1]).equals(key) ) {
                        nodeGenes.put(key, (String) _tableData[i][disp1]);
                        break;
                    } else if ( ((String) _tableData[i][ref2]).equals(key) ) {
                        nodeGenes.put(key, (String) _tableData[i][disp2]);
                        break;
                    }
                }
            }
        }
        
        // Opening with append false replaces an existing file of the same name.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(saveFileName, false))) {
            
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.newLine();
            // The y prefix declares the yFiles GraphML extension. The d0 and d1 keys below tell a
            // reader to take node and edge graphics from those data elements.
            writer.write("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:y=\"http://www.yworks.com/xml/graphml\" xsi:schemaLocation=\"http://graphml.graphdrawing.org/xmlns http://www.yworks.com/xml/schema/graphml/1.1/ygraphml.xsd\">");
            writer.newLine();
            writer.write("  <key for=\"node\" id=\"d0\" yfiles.type=\"nodegraphics\" />");
            writer.newLine();
            writer.write("  <key for=\"edge\" id=\"d1\" yfiles.type=\"edgegraphics\" />");
            writer.newLine();
            writer.write("  <graph edgedefault=\"directed\" id=\"G\">");
            writer.newLine();
            
            for (Iterator<String> it = nodeList.iterator(); it.hasNext();) {
                String key = it.next();
                String label = key;
                // A node with no entry in nodeGenes gets the text "(null)", since string
                // concatenation prints null.
                if (checkShowDisplayColumns.isSelected()) {
                    label += "\n(" + nodeGenes.get(key) + ")";
                }
                // Every node is a 135 by 45 ellipse with the same fill colour, placed at a seeded
                // random position.
                graphAddNode(key, label, nodeFillColor, nodeShapeType, 135, 45, rInt.nextInt(900) + 100, rInt.nextInt(900) + 100, writer);
            }
            
            // Only the collected rows become edges, each directed from the reference 1 value to
            // the reference 2 value.
            for (int i = 0; i < _tableData.length; i++) {
                
                if (rowList.contains(i)) {
                    
                    float value = (Float) _tableData[i][metric];
                    String source = (String) _tableData[i][ref1];
                    String target = (String) _tableData[i][ref2];
                    String label = "";
                    String lineColor = edgeLineColor;
                    
                    if (checkShowEdgeLabel.isSelected())
                        label = String.valueOf(value);
                    // The rank value is appended only when edge labels are on, giving for example
                    // "0.93 / 12".
                    if (checkShowEdgeLabel.isSelected() && checkShowRankColumn.isSelected())
                        label += " / " + String.valueOf(_tableData[i][rank]);
                    // When widths are off, edgeLineWidth keeps its initial "1.0" for every edge.
                    if (checkShowEdgeWidth.isSelected())
                        edgeLineWidth = calculateSize(value, minValue, maxValue, 1f, 5f);
                    // Only the colour depends on the sign. The width uses the signed value, so the
                    // most negative edge is the thinnest.
                    if (value < 0)
                        lineColor = edgeLineNegativeColor;
                    
                    graphAddEdge(source, target, label, edgeLineStyle, edgeLineWidth, lineColor, writer);
                    
                }
            }
            
            writer.write("  </graph>");
            writer.newLine();
            writer.write("</graphml>");
            writer.newLine();
            
            // All output is flushed and closed before the viewer is launched, so the viewer reads
            // a complete file.
            writer.flush();
            writer.close();
            
            if (JOptionPane.showConfirmDialog(null, "File created. Do you want to view the graph?", "PelnoDex Information", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
                // If the viewer path is missing from the configuration, ProcessBuilder.start
                // throws NullPointerException on the null command element; the
                // NullPointerException handler below logs it.
                new ProcessBuilder(StaticFields.Config.get("path_to_yed"), saveFileName.getPath()).start();
            }
            
        } catch (java.io.IOException ex) {
            // A failure to launch the viewer also lands here, after the file has already been
            // written.
            StaticFields.LogFile += "GraphML: IOException: " + ex.getMessage() + "<br/>";
        } catch (NullPointerException ex) {
            StaticFields.LogFile += "GraphML: NullPointerException: Failed to get property 'path_to_yed' <br/>";
        }
    }
    
    // escapes text for use in XML content and attribute values
    private static String escapeXml(String text) {
        // Ampersand is replaced first, so the entities added by the later replacements are not
        // escaped twice. "a<b" becomes "a&lt;b". Null input becomes the text "null".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    /**
     * Writes one ShapeNode element for a node. The name is both the id and the key that edges
     * reference. A write failure is logged and generation goes on with the next node.
     */
    private void graphAddNode(String name, String label, String fillColor, String shape, int width, int height, int posX, int posY, BufferedWriter writer) {
        
        try {
            writer.write("\t<node id=\""+escapeXml(name)+"\">");
            writer.newLine();
            writer.write("\t  <data key=\"d0\">");
            writer.newLine();
            writer.write("\t\t<y:ShapeNode>");
            writer.newLine();
            writer.write("\t\t  <y:Geometry height=\""+height+"\" width=\""+width+"\" x=\""+posX+"\" y=\""+posY+"\" />");
            writer.newLine();
            writer.write("\t\t  <y:Fill color=\""+fillColor+"\" transparent=\"false\" />");
            writer.newLine();
            writer.write("\t\t  <y:BorderStyle type=\"line\" width=\"1.0\" color=\"#000000\" />");
            writer.newLine();
            
            // An empty label leaves out the NodeLabel element altogether.
            if (!label.equals("")) {
                writer.write("\t\t  <y:NodeLabel x=\"0.0\" y=\"0.0\" width=\"11.0\" height=\"20.0\" visible=\"true\" alignment=\"center\" fontFamily=\"Dialog\" fontSize=\"8\" fontStyle=\"plain\" textColor=\"#000000\" modelName=\"internal\" modelPosition=\"c\" autoSizePolicy=\"content\">"+escapeXml(label)+"</y:NodeLabel>");
                writer.newLine();
            }
            
            writer.write("\t\t  <y:Shape type=\""+shape+"\" />");
            writer.newLine();
            writer.write("\t\t</y:ShapeNode>");
            writer.newLine();
            writer.write("\t  </data>");
            writer.newLine();
            writer.write("\t</node>");
            writer.newLine();
            
        } catch (java.io.IOException ex) {
            StaticFields.LogFile += "GraphML: IOException: Failed to create node " + name + "<br/>";
        }
        
    }
    
    private void graphAddEdge(String source, String target, String label, String lineStyle, String lineWidth, String lineColor, BufferedWriter writer) {
        
        try {
            // The edge id joins source and target with a hyphen, and source and target must match
            // the escaped node ids written by graphAddNode.
            writer.write("\t<edge id=\""+escapeXml(source)+"-"+escapeXml(target)+"\" source=\""+escapeXml(source)+"\" target=\""+escapeXml(target)+"\">");
            writer.newLine();
            writer.write("\t  <data key=\"d1\">");
            writer.newLine();
            writer.write("\t\t<y:PolyLineEdge>");
            writer.newLine();
            writer.write("\t\t  <y:Path sx=\"0.0\" sy=\"0.0\" tx=\"0.0\" ty=\"0.0\" />");
            writer.newLine();
            writer.write("\t\t  <y:LineStyle type=\""+lineStyle+"\" width=\""+lineWidth+"\" color=\""+lineColor+"\" />");
            writer.newLine();
            
            if (!label.equals("")) {
                writer.write("\t\t  <y:EdgeLabel x=\"0.0\" y=\"0.0\" width=\"21.0\" height=\"19.0\" visible=\"true\" alignment=\"center\" fontFamily=\"Dialog\" fontSize=\"10\" fontStyle=\"plain\" modelName=\"six_pos\" modelPosition=\"tail\" preferredPlacement=\"anywhere\" distance=\"2.0\" ratio=\"0.5\">"+escapeXml(label)+"</y:EdgeLabel>");
                writer.newLine();
            }
            
            writer.write("\t\t  <y:BendStyle smoothed=\"false\" />");
            writer.newLine();
            writer.write("\t\t</y:PolyLineEdge>");
            writer.newLine();
            writer.write("\t  </data>");
            writer.newLine();
            writer.write("\t</edge>");
            writer.newLine();
        } catch (java.io.IOException ex) {
            StaticFields.LogFile += "GraphML: IOException: Failed to create edge "+source+"-"+target+"<br/>";
        }
        
    }
    
    /**
     * Linearly maps a value from [minValue, maxValue] onto [constMin, constMax] and rounds it to a
     * whole number.
     */
    private String calculateSize(float value, float minValue, float maxValue, float constMin, float constMax) {
        
        // delta is the metric span per unit of output. With min 0.2, max 1.0 and an output range
        // of 1 to 5, delta is 0.8 / 4 = 0.2.
        float delta = (maxValue - minValue) / (constMax - constMin);
        // Every written edge lies in [minValue, maxValue], so the result lies in [constMin, constMax].
        float result = constMin + ((value - minValue) / delta);
        
        // When min equals max, delta is zero and the division gives 0/0 = NaN, so a single edge,
        // or edges with equal metrics, get width "1.0".
        if (Float.isNaN(result) || Float.isInfinite(result))
            return "1.0";
        
        // Continuing the example, value 0.6 gives 1 + 0.4 / 0.2 = 3 and is written as "3". Widths
        // are whole numbers, except for the "1.0" fallback.
        return String.valueOf(Math.round(result));
    }
    
}
