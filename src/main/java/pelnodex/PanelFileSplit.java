package pelnodex;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

// class for splitting expression files into separate files per sample
public class PanelFileSplit extends JPanel
{
  // processed input files and created output files
  private DefaultListModel _listModel;
  private DefaultListModel _listModelOutput;

  public PanelFileSplit()
  {
    // create panel
    JPanel panelSplit = new JPanel(null);
    panelSplit.setBorder(BorderFactory.createTitledBorder("Split options"));
    panelSplit.setBounds(10, 10, 640, 540);
    Insets ins = panelSplit.getInsets();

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
    // list of files
    _listModel = new DefaultListModel();
    JList list = new JList(_listModel);
    JScrollPane scrollList = new JScrollPane(list);
    scrollList.setBounds(10 + ins.left, 90 + ins.top, 600, 200);
    _listModelOutput = new DefaultListModel();
    JList listOutput = new JList(_listModelOutput);
    JScrollPane scrollListOutput = new JScrollPane(listOutput);
    scrollListOutput.setBounds(10 + ins.left, 300 + ins.top, 600, 200);
    // label with info
    JLabel labelInfo = new JLabel(
        "<html><body>" +
            "<p>Multiple files can be selected with Ctrl or Shift. All files in a directory can be opened with the second button." +
            " Output directory is created for each file.</p>" +
            "</body></html>");
    labelInfo.setBounds(280 + ins.left, 10 + ins.top, 330, 60);
    labelInfo.setVerticalAlignment(JLabel.TOP);

    panelSplit.add(btnOpenFiles);
    panelSplit.add(btnOpenDirectory);
    panelSplit.add(labelInfo);
    panelSplit.add(scrollList);
    panelSplit.add(scrollListOutput);

    // add everything to main panel
    setLayout(null);
    add(panelSplit);
  }

  // open files button listener
  private void btnOpenFilesListener(ActionEvent event)
  {
    JFileChooser openFiles = new JFileChooser();
    openFiles.setMultiSelectionEnabled(true);
    openFiles.setCurrentDirectory(StaticFields.LastDir);
    if (openFiles.showOpenDialog(PanelFileSplit.this) == JFileChooser.APPROVE_OPTION)
    {
      File[] fileList = openFiles.getSelectedFiles();
      if (fileList.length > 0)
      {
        // For a file selection this stores the first file itself, not its folder, as the next
        // start location.
        StaticFields.LastDir = fileList[0]; // set new lastdir

        for (int i = 0; i < fileList.length; i++)
        {
          // Each file gets its own thread named after the file, so the order of output in the
          // lists is not fixed.
          ProcessDataThread th = new ProcessDataThread(fileList[i]); // call new thread methods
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
    if (openDirectory.showOpenDialog(PanelFileSplit.this) == JFileChooser.APPROVE_OPTION)
    {
      if (openDirectory.getSelectedFile().exists())
      {
        // listFiles returns null when the path is not a readable directory, which ends here.
        File[] fileList = openDirectory.getSelectedFile().listFiles();
        ArrayList<File> realFiles = new ArrayList<File>();
        // get only files from directory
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

  // checks that a file lies within the given directory
  private static boolean isInsideDirectory(File dir, File file) throws IOException
  {
    String base = dir.getCanonicalPath();
    // The separator is appended so that a sibling such as "out_outputX" does not pass as lying
    // inside "out_output".
    if (!base.endsWith(File.separator))
      base += File.separator;
    return file.getCanonicalPath().startsWith(base);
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
      // first, create new output directory
      File dirName = new File(fileName.getPath() + "_output");
      // The return value is ignored; if the directory already exists, the files in it are
      // overwritten per sample.
      dirName.mkdir();
      // read in data
      try (BufferedReader reader = new BufferedReader(new FileReader(fileName)))
      {
        String line = reader.readLine();
        String sample = "";
        BufferedWriter writer = null;
        while (line != null)
        {
          if (line.startsWith("^sample") || line.startsWith("^SAMPLE"))
          {
            if (writer != null)
            {
              writer.flush();
              writer.close();
            }
            // Takes the third space-separated token as the sample name, so "^SAMPLE = GSM1" gives
            // "GSM1"; a header with fewer than three tokens throws ArrayIndexOutOfBoundsException,
            // which is logged below.
            sample = line.split(" ")[2];
            String outFile = dirName + File.separator + sample + ".txt";
            // Canonical paths resolve ".." and links, so a sample name such as "../x" is refused
            // before any file is opened for it.
            if (!isInsideDirectory(dirName, new File(outFile)))
            {
              // The previous writer was closed above, so it is dropped before throwing.
              writer = null;
              throw new IOException("Sample name points outside output directory: " + sample);
            }
            // Each sample header starts a fresh file with append off, so a sample name repeated
            // later in the input replaces the earlier output.
            writer = new BufferedWriter(new FileWriter(outFile, false));
            // Several threads may add at once, so the model is changed on the event thread.
            SwingUtilities.invokeLater(() -> _listModelOutput.addElement(outFile));
          }
          // lines before the first sample have no output file
          if (writer != null)
          {
            writer.write(line);
            writer.newLine();
          }
          // read next line
          line = reader.readLine();
        }
        if (writer != null)
        {
          writer.flush();
          writer.close();
        }
        // add to list
        SwingUtilities.invokeLater(() -> _listModel.addElement(fileName));
      } catch (IOException ex)
      {
        // Appended from many threads, so each append holds the lock; the message does not say
        // whether reading or the path check failed.
        synchronized (StaticFields.class)
        {
          StaticFields.LogFile += "FileSplit: IOException: Could not read/write file " + fileName + "<br/>";
        }
      } catch (ArrayIndexOutOfBoundsException ex)
      {
        synchronized (StaticFields.class)
        {
          StaticFields.LogFile += "FileSplit: ArrayIndexOutOfBoundsException: Could not read file " + fileName + "<br/>";
        }
      }
    }
  }
}
