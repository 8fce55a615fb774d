/*
 * Loads two-column expression files on background threads, one per file, skipping lines that start
 * with #, ! or ^, detecting a tab or comma separator and whether the first remaining line is a
 * header. Each parsed file is stored twice: as an ID-to-value map in the shared
 * StaticFields.DataMap, DataList and DataListUnique, and as raw rows in this panel's three table
 * maps used for display. Refresh builds the union of all IDs into StaticFields.SetGenes, and
 * Export writes one value per gene in that set for every loaded file. Because export reads the set
 * from the last Refresh, files loaded or removed afterwards are not reflected in it until Refresh
 * is pressed again.
 */
package pelnodex;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

// panel for importing data files, single or a whole directory
public class PanelImportData extends JPanel
{
  private JList _list;
  private DefaultListModel _listModel;
  private JScrollPane _scrollTable;
  private JLabel _labelSamples;
  private JLabel _labelGenes;
  private JLabel _labelRows;
  // data for tables
  private SortedMap<File, Object[][]> _tableData = Collections.synchronizedSortedMap(new TreeMap<File, Object[][]>());
  /**
   * Worker threads put into these maps while the event thread reads them, hence the synchronized
   * wrappers; a file's entries are only shown once all three are present.
   */
  private SortedMap<File, String[]> _tableColumns = Collections.synchronizedSortedMap(new TreeMap<File, String[]>());
  private SortedMap<File, Class<?>[]> _tableTypes = Collections.synchronizedSortedMap(new TreeMap<File, Class<?>[]>());

  public PanelImportData()
  {
    // create panel
    JPanel panelImport = new JPanel(null);
    panelImport.setBorder(BorderFactory.createTitledBorder("Import options"));
    panelImport.setBounds(10, 10, 830, 570);
    Insets ins = panelImport.getInsets();

    // button for opening files
    JButton btnOpenFiles = new JButton("Open files");
    btnOpenFiles.setBounds(10 + ins.left, 10 + ins.top, 250, 25);
    btnOpenFiles.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        btnOpenFilesListener(event);
      }
    });
    // button for opening directory
    JButton btnOpenDirectory = new JButton("Open directory");
    btnOpenDirectory.setBounds(10 + ins.left, 45 + ins.top, 250, 25);
    btnOpenDirectory.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        btnOpenDirectoryListener(event);
      }
    });
    // button "Remove" for removing selected files
    JButton btnRemoveFiles = new JButton("Remove selected files");
    btnRemoveFiles.setBounds(10 + ins.left, 80 + ins.top, 250, 25);
    btnRemoveFiles.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        btnRemoveFilesListener(event);
      }
    });
    // label with info
    JLabel labelInfo = new JLabel(
        "<html><body>" +
            "<p>Multiple files can be selected with Ctrl or Shift. All files in a directory can be opened with the second button.</p>" +
            "<br/>" +
            "<p>File lines starting with ^, !, # are skipped. " +
            "Column names and column separator are automatically detected, even if they are mixed between the files.</p>" +
            "<br/>" +
            "<p>Files should have two columns: first one -- string for ID Reference, second one -- float for Value.</p>" +
            "</body></html>");
    labelInfo.setBounds(280 + ins.left, 10 + ins.top, 520, 100);
    labelInfo.setVerticalAlignment(JLabel.TOP);
    // list of files
    _listModel = new DefaultListModel();
    _list = new JList(_listModel);
    _list.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent event)
      {
        listMouseClicked(event);
      }
    });
    JScrollPane scrollList = new JScrollPane(_list);
    scrollList.setBounds(10 + ins.left, 120 + ins.top, 600, 200);
    // label with number of samples
    _labelSamples = new JLabel("Samples: Refresh");
    _labelSamples.setBounds(630 + ins.left, 120 + ins.top, 170, 20);
    // label with number of genes, button for refreshing
    _labelGenes = new JLabel("Number of genes: Refresh");
    _labelGenes.setBounds(630 + ins.left, 150 + ins.top, 170, 20);
    JButton btnRefreshGenes = new JButton("Refresh");
    btnRefreshGenes.setBounds(630 + ins.left, 180 + ins.top, 150, 25);
    btnRefreshGenes.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        btnRefreshGenesListener(event);
      }
    });
    // info display for tables
    _scrollTable = new JScrollPane();
    _scrollTable.setBounds(10 + ins.left, 330 + ins.top, 600, 200);
    // row count label and button for exporting all vectors
    _labelRows = new JLabel("Data rows: Click on file");
    _labelRows.setBounds(630 + ins.left, 330 + ins.top, 170, 20);
    JButton btnExportVectors = new JButton("Export vectors");
    btnExportVectors.setBounds(630 + ins.left, 360 + ins.top, 150, 25);
    btnExportVectors.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        btnExportVectorsListener(event);
      }
    });

    panelImport.add(btnOpenFiles);
    panelImport.add(btnOpenDirectory);
    panelImport.add(btnRemoveFiles);
    panelImport.add(labelInfo);
    panelImport.add(scrollList);
    panelImport.add(_labelSamples);
    panelImport.add(_labelGenes);
    panelImport.add(btnRefreshGenes);
    panelImport.add(_scrollTable);
    panelImport.add(_labelRows);
    panelImport.add(btnExportVectors);

    // add everything to main panel
    setLayout(null);
    add(panelImport);
  }

  // open files button listener
  private void btnOpenFilesListener(ActionEvent event)
  {
    JFileChooser openFiles = new JFileChooser();
    openFiles.setMultiSelectionEnabled(true);
    openFiles.setCurrentDirectory(StaticFields.LastDir);
    if (openFiles.showOpenDialog(PanelImportData.this) == JFileChooser.APPROVE_OPTION)
    {
      File[] fileList = openFiles.getSelectedFiles();
      if (fileList.length > 0)
      {
        // The first selected file, not its folder, is stored; JFileChooser opens the parent folder
        // when given a file that is not a directory.
        StaticFields.LastDir = fileList[0]; // set new lastdir

        for (int i = 0; i < fileList.length; i++)
        {
          ProcessDataThread th = new ProcessDataThread(fileList[i]); // call new thread methods
          // Threads run unordered, so files appear in the list in the order their parsing
          // finishes, not the order selected.
          new Thread(th, fileList[i].getName()).start();
        }
      }
    }
  }

  // open directories button listener
  private void btnOpenDirectoryListener(ActionEvent event)
  {
    JFileChooser openDirectory = new JFileChooser();
    openDirectory.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    openDirectory.setCurrentDirectory(StaticFields.LastDir);
    if (openDirectory.showOpenDialog(PanelImportData.this) == JFileChooser.APPROVE_OPTION)
    {
      if (openDirectory.getSelectedFile().exists())
      {
        File[] fileList = openDirectory.getSelectedFile().listFiles();
        ArrayList<File> realFiles = new ArrayList<File>();
        // get only files from directory; listFiles gives null for a directory that cannot be read
        if (fileList != null && fileList.length > 0)
        {
          for (int i = 0; i < fileList.length; i++)
            if (fileList[i].isFile())
              realFiles.add(fileList[i]);
        } else
          return;
        // start new threads
        if (realFiles.size() > 0)
        {
          // LastDir changes only when the directory held at least one regular file; subdirectories
          // are ignored and not searched.
          StaticFields.LastDir = openDirectory.getSelectedFile();
          for (int i = 0; i < realFiles.size(); i++)
          {
            ProcessDataThread th = new ProcessDataThread(realFiles.get(i));
            new Thread(th, realFiles.get(i).getName()).start();
          }
        } else
          return;
      }
    }
  }

  // process data separately
  private class ProcessDataThread implements Runnable
  {
    private File fileName;

    private ProcessDataThread(File fileName)
    {
      this.fileName = fileName;
    }

    @Override
    public void run()
    {
      // read in data
      try (BufferedReader reader = new BufferedReader(new FileReader(fileName)))
      {
        // pass large comment blocks
        String fileLine = reader.readLine();
        // Skips the leading block of comment lines; the first line that does not start with #, !
        // or ^ is taken as header or first data row.
        while (fileLine != null && (fileLine.startsWith("#") || fileLine.startsWith("!") || fileLine.startsWith("^")))
          fileLine = reader.readLine(); // after this, we have line with column names in fileLine
        // an empty file, or one of comment lines only, has no line to read
        if (fileLine == null)
          throw new EOFException();
        // automatic detection of file separator
        String separator = "\t";
        // Tab wins over comma when both occur, e.g. "ID_REF\tVALUE,x" splits on tab. A line with
        // neither keeps tab, giving one column, and the later read of index 1 throws
        // ArrayIndexOutOfBoundsException, which is logged.
        if (fileLine.contains("\t"))
          separator = "\t";
        else if (fileLine.contains(","))
          separator = ",";
        // check if we have header or not
        String[] firstLine = fileLine.split(separator);
        // The width of this first line fixes the column count for the whole table, including rows
        // read later.
        String[] columnNames = new String[firstLine.length];
        ArrayList<String[]> dataLines = new ArrayList<String[]>();
        TreeMap<String, String> dataReal = new TreeMap<String, String>();
        // Any line containing "ID" or "id" anywhere counts as a header, e.g. "ID_REF\tVALUE";
        // otherwise the line is kept as data.
        if (fileLine.contains("ID") || fileLine.contains("id"))
        // we have header
          for (int i = 0; i < firstLine.length; i++)
            columnNames[i] = firstLine[i];
        // we have no header
        else
        {
          // Without a header, names are generated as Column0, Column1, and so on, and the first
          // line becomes both a table row and a map entry.
          for (int i = 0; i < firstLine.length; i++)
            columnNames[i] = "Column" + i; // we expect only two-column files
          dataLines.add(firstLine);
          // A single-field first line throws ArrayIndexOutOfBoundsException here, before anything
          // is stored.
          dataReal.put(firstLine[0], firstLine[1]);
        }
        // read data in cycle
        fileLine = reader.readLine(); // here, we start reading real data
        // Reads to end of file; an exception anywhere in this loop abandons the file before any
        // shared list or table map is touched.
        while (fileLine != null)
        {
          if (fileLine.startsWith("#") || fileLine.startsWith("!") || fileLine.startsWith("^"))
          {
            fileLine = reader.readLine(); // pass comment lines among the data too
            continue;
          }
          dataLines.add(fileLine.split(separator)); // not a good solution, since it generates many objects
          // Column 0 is the gene ID and column 1 its value; a repeated ID keeps the last value in
          // the map while every row stays in dataLines, so row count and gene count can differ.
          dataReal.put(fileLine.split(separator)[0], fileLine.split(separator)[1]);
          fileLine = reader.readLine();
        }
        // add to lists, unless the same path or file name is already loaded
        if (!(StaticFields.DataList.contains(fileName) || StaticFields.DataListUnique.contains(fileName.getName())))
        {
          // Shared data is added only if neither this path nor any loaded file with the same name
          // exists; e.g. with a/x.txt loaded, b/x.txt is skipped here, though its table data is
          // still stored below.
          StaticFields.DataMap.put(fileName, dataReal);
          StaticFields.DataList.add(fileName);
          StaticFields.DataListUnique.add(fileName.getName());
          // The list model is changed on the event thread, since several import threads may finish
          // at once.
          SwingUtilities.invokeLater(() -> _listModel.addElement(fileName));
        }
        // info used for displaying table
        Object[][] dataTable = new Object[dataLines.size()][firstLine.length];
        // Rows wider than the first line are cut to its width; a narrower row throws
        // ArrayIndexOutOfBoundsException, after the file was already added to the shared lists, so
        // it shows in the list without a table.
        for (int i = 0; i < dataLines.size(); i++)
        for (int j = 0; j < firstLine.length; j++)
          dataTable[i][j] = dataLines.get(i)[j];
        Class[] columnTypes = new Class[firstLine.length];
        // Types come from the first row, whose cells are split strings, so each column is typed
        // String either way.
        for (int j = 0; j < firstLine.length; j++)
          columnTypes[j] = dataTable.length > 0 ? dataTable[0][j].getClass() : String.class; // a header-only file has no rows
        // Put order is data, columns, types, so refreshTable may see a file before its last entry
        // arrives and then shows nothing.
        _tableData.put(fileName, dataTable);
        _tableColumns.put(fileName, columnNames);
        _tableTypes.put(fileName, columnTypes);
      } catch (IOException ex)
      {
        // import threads may fail at the same time, so each append holds the lock
        synchronized (StaticFields.class)
        {
          // Appending to the shared log string is a read-modify-write, so the class lock keeps
          // concurrent failures from losing messages.
          StaticFields.LogFile += "ImportData: IOException: Could not read file " + fileName + "<br/>";
        }
      } catch (ArrayIndexOutOfBoundsException ex)
      {
        synchronized (StaticFields.class)
        {
          StaticFields.LogFile += "ImportData: ArrayIndexOutOfBoundsException: Could not read file " + fileName + "<br/>";
        }
      }
    }
  }

  // button for removing selected files
  private void btnRemoveFilesListener(ActionEvent event)
  {
    int[] indices = _list.getSelectedIndices();
    for (int i = indices.length - 1; i >= 0; i--) // remove elements in backwards order, since otherwise total number is decreased
    {
      // Each removed file leaves the three shared structures, keyed by File and by name, so a file
      // with that name can be imported again; the panel's table maps are not changed.
      File fileName = (File) _listModel.get(indices[i]);
      StaticFields.DataMap.remove(fileName);
      StaticFields.DataList.remove(fileName);
      StaticFields.DataListUnique.remove(fileName.getName());
      _listModel.remove(indices[i]);
    }
  }

  // on left mouse click -- display data
  private void listMouseClicked(MouseEvent event)
  {
    int[] indices = _list.getSelectedIndices();
    if (indices.length > 0)
    {
      // Only the first selected entry is displayed when several are selected.
      File fileName = (File) _listModel.get(indices[0]);
      refreshTable(fileName);
      // The row label is updated only for files with stored table data, so a file that failed
      // during table building leaves the old count shown.
      if (_tableData.containsKey(fileName))
        _labelRows.setText("Data rows: " + _tableData.get(fileName).length);
    }
  }

  // display table in panel
  private void refreshTable(File fileName)
  {
    // All three entries must exist; otherwise the previous table stays in view.
    if (_tableData.containsKey(fileName) && _tableColumns.containsKey(fileName) && _tableTypes.containsKey(fileName))
    {
      PelnoDexTable table = new PelnoDexTable(_tableData.get(fileName), _tableColumns.get(fileName), _tableTypes.get(fileName),
          false);
      _scrollTable.setViewportView(table);
    }
  }

  // update genes count
  private void btnRefreshGenesListener(ActionEvent event)
  {
    if (StaticFields.DataList.size() > 0)
    {
      TreeSet<String> setGenes = new TreeSet<String>();
      for (int i = 0; i < StaticFields.DataList.size(); i++)
      {
        // DataList and DataMap are filled together on import and cleared together on removal, so
        // every listed file has a map here.
        Set<String> set = StaticFields.DataMap.get(StaticFields.DataList.get(i)).keySet();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext())
        {
          String key = iterator.next();
          if (!setGenes.contains(key))
            setGenes.add(key);
        }
      }
      // The TreeSet holds each gene once in sorted order, e.g. files with IDs {g1,g2} and {g2,g3}
      // give 3 genes, which is the order export writes them in.
      StaticFields.SetGenes = setGenes;
      // Forces the file list to repaint after the counts change.
      _list.updateUI();
      _labelSamples.setText("Samples: " + StaticFields.DataList.size());
      _labelGenes.setText("Number of genes: " + setGenes.size());
    } else
      return;
  }

  // export all vectors
  private void btnExportVectorsListener(ActionEvent event)
  {
    // Nothing is exported until at least one file is loaded and Refresh has produced a non-empty
    // gene set.
    if (StaticFields.DataList.size() == 0 || StaticFields.SetGenes.size() == 0)
      return;

    // create export options window
    final JDialog dialog = new JDialog();
    final int width = 300;
    final int height = 200;
    // label that informs about what we are doing
    JLabel labelExport = new JLabel(
        "<html><body>" +
            "<p>This exports all gene values as vectors. Vectors are exported as rows." +
            " If in the file a gene is not present, its value is written as 'null'.</p>" +
            "</body></html>");
    labelExport.setBounds(20, 10, 250, 50);
    labelExport.setVerticalAlignment(JLabel.TOP);
    // checkbox for converting nulls to zeros
    final JCheckBox exportZero = new JCheckBox("Replace 'null' with '0'");
    exportZero.setBounds(20, 70, 250, 20);
    // exporting vectors as columns
    final JCheckBox exportColumns = new JCheckBox("Export vectors as columms");
    exportColumns.setBounds(20, 100, 250, 20);
    // export button
    final JButton btnExport = new JButton("Export");
    btnExport.setBounds(20, 130, 120, 25);
    btnExport.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        // The dialog is closed first so the save chooser opened by exportVectors is not shown
        // beneath it.
        dialog.dispose(); // close dialog
        exportVectors(exportZero.isSelected(), exportColumns.isSelected());
      }
    });
    // close button
    JButton btnClose = new JButton("Close");
    btnClose.setBounds(150, 130, 120, 25);
    btnClose.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        dialog.dispose(); // close dialog
      }
    });

    // add everything to dialog
    dialog.setTitle("Export vectors");
    dialog.setLayout(null);
    dialog.add(labelExport);
    dialog.add(exportZero);
    dialog.add(exportColumns);
    dialog.add(btnExport);
    dialog.add(btnClose);

    // size and position of dialog
    Dimension dialogSize = new Dimension(width, height);
    dialog.setMinimumSize(dialogSize);
    dialog.setPreferredSize(dialogSize);
    dialog.setMaximumSize(dialogSize);
    dialog.setResizable(false);
    // Centers the dialog on the screen, e.g. a 1920x1080 screen gives x = 960 - 150 = 810 and y =
    // 540 - 100 = 440.
    dialog.setBounds(StaticFields.ScreenSize.width / 2 - width / 2, StaticFields.ScreenSize.height / 2 - height / 2,
        width, height);
    // The modal dialog blocks this listener until Export or Close disposes it.
    dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
    // Closing by the window frame behaves like Close and exports nothing.
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setVisible(true);
  }

  // exports vectors
  private void exportVectors(boolean expZero, boolean expColumns)
  {
    JFileChooser saveFile = new JFileChooser();
    saveFile.setMultiSelectionEnabled(false);
    saveFile.setCurrentDirectory(StaticFields.LastDir);
    if (saveFile.showSaveDialog(PanelImportData.this) == JFileChooser.APPROVE_OPTION)
    {
      File saveFileName = saveFile.getSelectedFile();
      String path = saveFile.getSelectedFile().getPath();
      // The check is case sensitive, so "out" becomes "out.txt" and "out.TXT" becomes
      // "out.TXT.txt".
      if (!path.endsWith(".txt"))
        saveFileName = new File(path + ".txt");
      // The parent is the same for the chosen name and the name with .txt appended, so either
      // gives the right folder.
      StaticFields.LastDir = saveFile.getSelectedFile().getParentFile(); // set new lastdir
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(saveFileName, false)))
      {
        // export as rows
        if (!expColumns)
          for (String key : StaticFields.SetGenes)
          {
            // Each row is the gene ID followed by one tab-separated value per file in DataList
            // order, e.g. "g1\t2.5\tnull", or "g1\t2.5\t0" with zero replacement.
            writer.write(key);
            for (int i = 0; i < StaticFields.DataList.size(); i++)
            {
              String value = StaticFields.DataMap.get(StaticFields.DataList.get(i)).get(key);
              if (value == null && expZero)
                value = "0";
              // String concatenation turns a missing value into the text "null".
              writer.write("\t" + value);
            }
            writer.newLine();
          }
        else
          // export as columns
        {
          // In column mode the first line lists the genes, then each file gets one line with no
          // file name column, in DataList order.
          Object[] genes = StaticFields.SetGenes.toArray();
          // write header
          for (int i = 0; i < genes.length; i++)
          {
            writer.write((String) genes[i]);
            if (i != genes.length - 1)
              writer.write("\t");
          }
          writer.newLine();
          // write data
          for (int i = 0; i < StaticFields.DataList.size(); i++)
          {
            for (int j = 0; j < genes.length; j++)
            {
              // The Object key works because the map's TreeMap lookup compares it as a String.
              String value = StaticFields.DataMap.get(StaticFields.DataList.get(i)).get(genes[j]);
              if (value == null && expZero)
                value = "0";
              // String.valueOf writes "null" for a missing value when zero replacement is off,
              // matching row mode.
              writer.write(String.valueOf(value));
              if (j != genes.length - 1)
                writer.write("\t");
            }
            writer.newLine();
          }
        }
        // try-with-resources closes the writer after this flush, also when writing throws.
        writer.flush();
      } catch (IOException ex)
      {
        // The writer is closed when writing fails partway, and a partial file may remain.
        StaticFields.LogFile += "ImportData: IOException: File creation failed " + saveFileName + "<br/>";
      }
    }
  }
}
