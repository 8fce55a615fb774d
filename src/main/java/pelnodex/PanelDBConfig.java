/*
 * Lays out a Swing panel with three absolutely positioned groups: connection settings, table
 * operations and application settings. The constructor fills the fields from StaticFields.Config
 * and keeps the query group disabled until Connect succeeds. A successful connect sets the shared
 * sqlConn and sqlState and lists the existing DBID labels in the combo box. Exports write the rows
 * of the selected label either to a tab-separated file or to StaticFields.TableData, in the same
 * 18-column order. Imports read that layout back under a new, unused label and renumber the IDs
 * from 1.
 */
package pelnodex;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This panel handles the database connection, the transfer of rows between the pelnodex2 table and a
 * text file or memory, and the saving of the application settings. Failures are appended to
 * StaticFields.LogFile rather than shown to the user.
 */
public class PanelDBConfig extends JPanel {
    /**
     * Combo index positions carry meaning: in _comboDriver, 0 is the Microsoft driver and 1 is
     * jTDS. In _comboLookFeel, indices 0 to 5 map to the keys used by loadConfig and
     * btnSaveConfigListener, so reordering an item breaks both methods.
     */
    private JComboBox _comboDriver, _comboLookFeel, _comboQuery;
    private JTextField _textServer, _textPort, _textDatabase, _textInstance, _textUser, _textPass, _textPathYed, _textUpdate;
    private JButton _btnConnect, _btnDisconnect;
    private JPanel panelSQL;
    /**
     * Stays null until btnConnectListener succeeds. The query group and the Disconnect button are
     * enabled only after that, which keeps the other handlers from using a null connection.
     */
    private Connection sqlConn = null;
    /**
     * A single Statement created on each connect and shared by refreshQuery and
     * btnResetTableListener. Label-specific queries use their own PreparedStatement instead.
     */
    private Statement sqlState = null;
   public PanelDBConfig(){ //constructor
       // Panel SQL Server Configuration
       JPanel panelDB = new JPanel(null);
       panelDB.setBorder(BorderFactory.createTitledBorder("Database"));
       panelDB.setBounds(10,10,300,320);
       // The insets are read after the titled border is set, so the offsets below push the
       // children clear of the border and its title.
       Insets ins = panelDB.getInsets();
       JLabel labelDriver = new JLabel("SQL Driver");
       labelDriver.setBounds(10+ins.left,10+ins.top,100,20);
       JLabel labelServer = new JLabel("SQL Server");
       labelServer.setBounds(10+ins.left,40+ins.top,100,20);
       JLabel labelPort = new JLabel("Server Port");
       labelPort.setBounds(10+ins.left,70+ins.top,100,20);
       JLabel labelInstance = new JLabel("Instance");
       labelInstance.setBounds(10+ins.left,100+ins.top,100,20);
       JLabel labelDatabase = new JLabel("Database");
       labelDatabase.setBounds(10+ins.left,130+ins.top,100,20);
       JLabel labelUser = new JLabel("Username");
       labelUser.setBounds(10+ins.left,160+ins.top,100,20);
       JLabel labelPass = new JLabel("Password");       
       labelPass.setBounds(10+ins.left,190+ins.top,100,20);
       _comboDriver = new JComboBox(new Object[]{"MS JDBC 3.0", "jTDS JDBC 1.2.5"});
       _comboDriver.setBounds(120+ins.left,10+ins.top,150,20);
       _textServer = new JTextField(); 
       _textServer.setBounds(120+ins.left,40+ins.top,150,20);
       _textPort = new JTextField(); 
       _textPort.setBounds(120+ins.left,70+ins.top,150,20);
       _textInstance = new JTextField();
       _textInstance.setBounds(120+ins.left,100+ins.top,150,20);
       _textDatabase = new JTextField();  
       _textDatabase.setBounds(120+ins.left,130+ins.top,150,20);
       _textUser = new JTextField();  
       _textUser.setBounds(120+ins.left,160+ins.top,150,20);
       _textPass = new JTextField();  
       _textPass.setBounds(120+ins.left,190+ins.top,150,20);     
       _btnConnect = new JButton("Connect");
       _btnConnect.setBounds(10+ins.left,225+ins.top,260,25);
       // Each button listener only forwards to a private handler method, which keeps the behaviour
       // out of the anonymous classes.
       _btnConnect.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnConnectListener(event);}});
       _btnDisconnect = new JButton("Disonnect");
       _btnDisconnect.setBounds(10+ins.left,260+ins.top,260,25);
       // Disabled at start because no connection exists yet. btnConnectListener and
       // btnDisconnectListener toggle the two buttons in opposite directions.
       _btnDisconnect.setEnabled(false);
        _btnDisconnect.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnDisconnectListener(event);}});
      // panel addition
       panelDB.add(labelDriver);
       panelDB.add(labelServer);
       panelDB.add(labelPort);
       panelDB.add(labelInstance);
       panelDB.add(labelDatabase);
       panelDB.add(labelUser);
       panelDB.add(labelPass);
       panelDB.add(_comboDriver);
       panelDB.add(_textServer);
       panelDB.add(_textPort);
       panelDB.add(_textInstance);
       panelDB.add(_textDatabase);
       panelDB.add(_textUser);
       panelDB.add(_textPass);
       panelDB.add(_btnConnect);
       panelDB.add(_btnDisconnect);
       // Panel Database Query & Update
       panelSQL = new JPanel(null);
       panelSQL.setBorder(BorderFactory.createTitledBorder("Query & Update"));
       panelSQL.setBounds(320,10,300,320);
       Insets insSQL = panelSQL.getInsets();
       JLabel labelQuery = new JLabel("Database entries");
       labelQuery.setBounds(10+insSQL.left,10+insSQL.top,100,20);
       _comboQuery = new JComboBox();
       _comboQuery.setBounds(120+insSQL.left,10+insSQL.top,150,20);
       JButton btnQuery = new JButton("Query database and save as file");
       btnQuery.setBounds(10+insSQL.left,40+insSQL.top,260,25);
       btnQuery.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnQueryListener(event);}});
       JButton btnQueryMemory = new JButton("Query database and save to memory");
       btnQueryMemory.setBounds(10+insSQL.left,75+insSQL.top,260,25);
       btnQueryMemory.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnQueryMemoryListener(event);}});
       JLabel labelUpdate = new JLabel("Label update");
       labelUpdate.setBounds(10+insSQL.left,110+insSQL.top,100,20);
       _textUpdate = new JTextField();
       _textUpdate.setBounds(120+insSQL.left,110+insSQL.top,150,20);
       JButton btnUpdate = new JButton("Update database from file");
       btnUpdate.setBounds(10+insSQL.left,140+insSQL.top,260,25);
       btnUpdate.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnUpdateListener(event);}});
       JButton btnUpdateMemory = new JButton("Update database from memory");
       btnUpdateMemory.setBounds(10+insSQL.left,175+insSQL.top,260,25);
       btnUpdateMemory.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnUpdateMemoryListener(event);}});
       JButton btnResetTable = new JButton("Reset SQL table");
       btnResetTable.setBounds(10+insSQL.left,260+insSQL.top,260,25);
       btnResetTable.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnResetTableListener(event);}});
        // panel addition
       panelSQL.add(labelQuery);
       panelSQL.add(_comboQuery);
       panelSQL.add(btnQuery);
       panelSQL.add(btnQueryMemory);
       panelSQL.add(labelUpdate);
       panelSQL.add(_textUpdate);
       panelSQL.add(btnUpdate);
       panelSQL.add(btnUpdateMemory); 
       panelSQL.add(btnResetTable);
       // Panel configuration
       JPanel panelConfig = new JPanel(null);
       panelConfig.setBorder(BorderFactory.createTitledBorder("Configuration"));
       panelConfig.setBounds(10,340,450,160);
       Insets insConfig = panelConfig.getInsets();
       JLabel labelLookFeel = new JLabel("Look and feel*");
       labelLookFeel.setBounds(10+insConfig.left,10+insConfig.top,100,20);
       JLabel labelPathYed = new JLabel("Path to yEd*");
       labelPathYed.setBounds(10+insConfig.left,40+insConfig.top,100,20);
       JLabel labelInfo = new JLabel("*Restart of the application is required");
       labelInfo.setBounds(10+insConfig.left,70+insConfig.top,300,20);
       _comboLookFeel = new JComboBox(new Object[]{
            "System - getSystemLookAndFeelClassName()", 
            "Metal - getCrossPlatformLookAndFeelClassName()",
            "Windows - WindowsLookAndFeel",
            "Windows Classic - WindowsClassicLookAndFeel",
            "GTK - GTKLookAndFeel",
            "Motif - MotifLookAndFeel"
        });
       _comboLookFeel.setBounds(120+insConfig.left,10+insConfig.top,300,20);
       _textPathYed = new JTextField();  
       _textPathYed.setBounds(120+insConfig.left,40+insConfig.top,300,20);
       JButton btnSaveConfig = new JButton("Save configuration");
       btnSaveConfig.setBounds(10+insConfig.left,100+insConfig.top,200,25);
       btnSaveConfig.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnSaveConfigListener(event);}});
       JButton btnResetConfig = new JButton("Reset configuration");
       btnResetConfig.setBounds(220+insConfig.left,100+insConfig.top,200,25);
       btnResetConfig.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent event){btnResetConfigListener(event);}});
         // panel addition
       panelConfig.add(labelLookFeel);
       panelConfig.add(labelPathYed);
       panelConfig.add(labelInfo);
       panelConfig.add(_comboLookFeel);
       panelConfig.add(_textPathYed);
       panelConfig.add(btnSaveConfig);
       panelConfig.add(btnResetConfig);
       // panel enable/disable
       enablePanel(panelSQL, false);
       // configuration load from properties file
       loadConfig();
        // components addition
       setLayout(null);
       add(panelDB);
       add(panelSQL);
       add(panelConfig);      
   }
      /**
       * Changes only the panel's direct children; components nested inside a child panel keep
       * their own state.
       */
      private void enablePanel(JPanel panel, boolean state){
       Component[] compArray = panel.getComponents(); 
       for (int i=0; i<compArray.length;i++){ compArray[i].setEnabled(state); }
   }
    private void btnConnectListener(ActionEvent event){ //connection listener
           try{
                if (_comboDriver.getSelectedIndex() == 0) { // sql server driver
                    // Loads the driver class by name. If the driver library is not on the
                    // classpath, this throws ClassNotFoundException, which is logged, and the
                    // controls stay unchanged.
                    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");  
                    String connString = "jdbc:sqlserver://"+_textServer.getText()+":"+_textPort.getText()+";"+
                        "instanceName="+_textInstance.getText()+";"+
                        "databaseName="+_textDatabase.getText();
                    sqlConn = DriverManager.getConnection(connString, _textUser.getText(), _textPass.getText());
                    }else { // jtds driver
                     Class.forName("net.sourceforge.jtds.jdbc.Driver");  
                    String connString = "jdbc:jtds:sqlserver://"+_textServer.getText()+":"+_textPort.getText()+"/"+
                    _textDatabase.getText()+";"+
                    "instance="+_textInstance.getText();
                    sqlConn = DriverManager.getConnection(connString, _textUser.getText(), _textPass.getText());
                }
                // Reached only if getConnection returned. Any failure before this point jumps to a
                // catch, so the Connect button stays enabled for another try.
                sqlState = sqlConn.createStatement();
                
                if (!sqlConn.isClosed()){ // update controls after connection
                    // The button shows "Connection: true" while connected. btnDisconnectListener
                    // sets it to "Connection: false".
                    _btnConnect.setText("Connection: " + !sqlConn.isClosed());
                    _btnConnect.setEnabled(false);
                    _btnDisconnect.setEnabled(true);
                    enablePanel(panelSQL, true);                  
                    // Fills the label combo box so the export buttons have a DBID to choose right
                    // after connecting.
                    refreshQuery();
                }
            } catch (SQLException ex) { 
                StaticFields.LogFile += "DBConfig: SQLException: Failed to connect to SQL Server " + ex.getMessage() +"<br/>"; 
            } catch (ClassNotFoundException ex) {
                StaticFields.LogFile += "DBConfig: SQLException: Failed to connect to SQL Server " + ex.getMessage() +"<br/>";  
            }        
    }
    private void btnDisconnectListener(ActionEvent event){ //disconnection listener
            try {                  
               // The Disconnect button is enabled only after a successful connect, so sqlConn is
               // set here. If close throws, the controls keep their connected state.
               sqlConn.close();
                if (sqlConn.isClosed()){ // update controls after disconnection
                    _btnConnect.setText("Connection: " + !sqlConn.isClosed());
                    _btnConnect.setEnabled(true);
                    _btnDisconnect.setEnabled(false);
                    enablePanel(panelSQL, false);
                }
            } catch (SQLException ex) {
            StaticFields.LogFile += "DBConfig: SQLException: Failed to disconnect from the server " + ex.getMessage() +"<br/>"; 
            }   
    }
    private void refreshQuery(){ // refresh query fields
           try {
            ResultSet sqlResult;
            // The combo box is emptied first, so repeated calls do not pile up duplicates. If the
            // query then fails, the combo box stays empty.
            _comboQuery.removeAllItems();
            // DISTINCT yields one entry per import label, however many rows carry that label.
            sqlResult = sqlState.executeQuery("SELECT DISTINCT [DBID] FROM [pelnodex2]");
            while (sqlResult.next()){_comboQuery.addItem(sqlResult.getString("DBID"));}
            } catch (SQLException ex) {
                StaticFields.LogFile += "DBConfig: SQLException: Failed to refresh queries " + ex.getMessage() +"<br/>";            
            }
    }
     private void btnQueryListener(ActionEvent event) { // query database save as file
        try {
            JFileChooser saveFile = new JFileChooser();
            File saveFileName;
            saveFile.setMultiSelectionEnabled(false);
            saveFile.setCurrentDirectory(StaticFields.LastDir);
            // Cancelling the dialog skips everything, so no file is written and no message
            // appears.
            if (saveFile.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
            saveFileName = saveFile.getSelectedFile();
            String path = saveFile.getSelectedFile().getPath();
                // The check is case-sensitive. "result" becomes "result.txt", and "result.TXT"
                // becomes "result.TXT.txt".
                if (!path.endsWith(".txt")){
                    path = path + ".txt";
                    saveFileName = new File(path);
                }
                // Remembers the chosen folder so the next file dialog opens there. The parent of
                // the typed name equals the parent of the name with the suffix added.
                StaticFields.LastDir = saveFile.getSelectedFile().getParentFile();
                String queryName = (String)_comboQuery.getSelectedItem();
                // The label is bound as a parameter rather than pasted into the SQL, so any text
                // in the combo box is matched literally.
                PreparedStatement queryStatement = sqlConn.prepareStatement("SELECT * FROM [pelnodex2] WHERE [DBID] = ? ");
                queryStatement.setString(1, queryName);
                ResultSet sqlResult = queryStatement.executeQuery();
                // The false argument truncates an existing file. Try-with-resources closes the
                // writer even when a getter throws mid-row.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(saveFileName,false))) {
                // The header names 18 columns in the same order as the values below. DBID is not
                // written, since the file holds a single label. btnUpdateListener later drops this
                // line because it contains "ID".
                writer.write("ID\tID Reference 1\tID Reference 2\tMIC\tPearson\tEntropy\tDistance\tPermutations\tPermuted MIC\tPermuted Pearson\tPermuted Distance\tMin MIC\tMax MIC\tMin Pearson\tMax Pearson\tMin Distance\tMax Distance\tTime Stamp");writer.newLine();
                while (sqlResult.next()){
                // String concatenation prints a SQL NULL text cell as "null". getInt and getFloat
                // return 0 for a NULL number, so numeric columns always print a number.
                writer.write(sqlResult.getInt("ID")+"\t"+
                sqlResult.getString("ID Reference 1")+"\t"+
                sqlResult.getString("ID Reference 2")+"\t"+
                sqlResult.getFloat("MIC")+"\t"+
                sqlResult.getFloat("Pearson")+"\t"+
                sqlResult.getFloat("Entropy")+"\t"+
                sqlResult.getFloat("Distance")+"\t"+
                sqlResult.getInt("Permutations")+"\t"+
                sqlResult.getString("Permuted MIC")+"\t"+
                sqlResult.getString("Permuted Pearson")+"\t"+
                sqlResult.getString("Permuted Distance")+"\t"+
                sqlResult.getFloat("Min MIC")+"\t"+
                sqlResult.getFloat("Max MIC")+"\t"+
                sqlResult.getFloat("Min Pearson")+"\t"+
                sqlResult.getFloat("Max Pearson")+"\t"+
                sqlResult.getFloat("Min Distance")+"\t"+
                sqlResult.getFloat("Max Distance")+"\t"+
                sqlResult.getString("Time Stamp"));
                writer.newLine();
                }       
                }
                // Shown only after the writer has closed without an exception. Failures go to the
                // log and show no dialog.
                JOptionPane.showMessageDialog(null, "Query saved as file.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
            }   
        } catch (IOException ex) {
            StaticFields.LogFile += "DBConfig: IOException: Failed to save query as file " + ex.getMessage() +"<br/>";             
        } catch (SQLException ex) {
            StaticFields.LogFile += "DBConfig: SQLException: Failed to save query as file " + ex.getMessage() +"<br/>";  
        }
    }
   private void btnQueryMemoryListener(ActionEvent event) { // query database save to memory
        try {
            // Each inner list holds one row as 18 values, at indices 0 to 17, in the file's column
            // order. btnUpdateMemoryListener reads indices 1 to 17 from this layout.
            ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList <Object>>();
            ArrayList<Object> row;
            String queryName = (String)_comboQuery.getSelectedItem();
            PreparedStatement queryStatement = sqlConn.prepareStatement("SELECT * FROM [pelnodex2] WHERE [DBID] = ? ");
            queryStatement.setString(1, queryName);
            ResultSet sqlResult = queryStatement.executeQuery();
            while (sqlResult.next()){
                row = new ArrayList<>();
                row.add(sqlResult.getInt("ID"));
                row.add(sqlResult.getString("ID Reference 1"));
                row.add(sqlResult.getString("ID Reference 2"));
                row.add(sqlResult.getFloat("MIC"));
                row.add(sqlResult.getFloat("Pearson"));
                row.add(sqlResult.getFloat("Entropy"));
                row.add(sqlResult.getFloat("Distance"));
                row.add(sqlResult.getInt("Permutations"));                
                row.add(sqlResult.getString("Permuted MIC"));
                row.add(sqlResult.getString("Permuted Pearson"));
                row.add(sqlResult.getString("Permuted Distance"));      
                row.add(sqlResult.getFloat("Min MIC"));
                row.add(sqlResult.getFloat("Max MIC"));
                row.add(sqlResult.getFloat("Min Pearson"));
                row.add(sqlResult.getFloat("Max Pearson"));
                row.add(sqlResult.getFloat("Min Distance"));
                row.add(sqlResult.getFloat("Max Distance"));               
                row.add(sqlResult.getString("Time Stamp"));               
                tableData.add(row);
            }
            // StaticFields.TableData is replaced only after every row has been read. A failure
            // partway through leaves the previous table data in place.
            StaticFields.TableData = tableData;
            JOptionPane.showMessageDialog(null, "Query saved to memory.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);  
        } catch (SQLException ex) {
            StaticFields.LogFile += "DBConfig: SQLException: Failed to save query to memory " + ex.getMessage() +"<br/>"; 
        }
    }
       private void btnUpdateListener(ActionEvent event) { // update database from file    
        try {
            // The label becomes the DBID of every inserted row, so an empty label is refused
            // before any database or file work.
            if (_textUpdate.getText().equals("")){
            JOptionPane.showMessageDialog(null, "Label the update.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
            return;    
            }
            PreparedStatement labelStatement = sqlConn.prepareStatement("SELECT DISTINCT [DBID] FROM [pelnodex2] WHERE [DBID]=?");
            labelStatement.setString(1, _textUpdate.getText());
            ResultSet sqlResult = labelStatement.executeQuery();
            // Refusing a label that already exists avoids primary-key clashes: the new rows are
            // numbered from 1, and the table's key is (DBID, ID).
            if (sqlResult.next()){ // SQL entry with this name already exists
            JOptionPane.showMessageDialog(null, "Entry with this name already exists.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
            return;
            }
            else{
                JFileChooser openFile = new JFileChooser();
                File openFileName;
                String fileLine, updateTable;
                String[] line;
                int index;
                openFile.setMultiSelectionEnabled(false);
                openFile.setCurrentDirectory(StaticFields.LastDir);
                // Proceeds only on Approve and when the file exists. Otherwise the method ends
                // silently, without refreshing or showing a message.
                if ((openFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) && openFile.getSelectedFile().exists()){
                    openFileName = openFile.getSelectedFile();
                    StaticFields.LastDir = openFile.getSelectedFile();
                    try (BufferedReader reader = new BufferedReader(new FileReader(openFileName))) {
                    fileLine = reader.readLine();
                    // skip comment lines and the header line
                    while (fileLine != null && (fileLine.startsWith("#") || fileLine.startsWith("!") || fileLine.startsWith("^"))){fileLine = reader.readLine();}
                    // Only the first line that does not start with "#", "!" or "^" is tested.
                    // Because this is a substring match, any such line that contains "ID" or "id"
                    // is treated as the header and skipped.
                    if (fileLine != null && (fileLine.contains("ID") || fileLine.contains("id"))){fileLine = reader.readLine();}
                        updateTable = "INSERT INTO [pelnodex2] ( ID, [ID Reference 1], [ID Reference 2], MIC, Pearson, Entropy, Distance, Permutations, [Permuted MIC], [Permuted Pearson], [Permuted Distance], [Min MIC], [Max MIC], [Min Pearson], [Max Pearson], [Min Distance], [Max Distance], [Time Stamp], DBID ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
                        // Prepared once and reused for every line, with all 19 parameters set
                        // again before each executeUpdate.
                        PreparedStatement insertStatement = sqlConn.prepareStatement(updateTable);
                        // IDs start at 1 and rise only for lines that are actually inserted. For
                        // example, three data lines with a blank line between them get IDs 1, 2
                        // and 3.
                        index = 1;
                        while (fileLine != null){
                        // A blank line, such as a trailing one, holds no row.
                        if (fileLine.trim().isEmpty()){fileLine = reader.readLine(); continue;}
                        // The limit -1 keeps empty trailing fields, so every column is present.
                        line = fileLine.split("\t", -1);       
                        // Every data line must have at least 18 tab-separated fields, because
                        // indices 1 to 17 are read below. The file's own ID in field 0 is ignored.
                        insertStatement.setInt(1, index);
                        // columns 1..17 of the file line, the ID column of the file is replaced by index
                        for (int column = 1; column <= 17; column++){insertStatement.setString(column + 1, line[column]);}
                        insertStatement.setString(19, _textUpdate.getText());
                        // Rows are inserted one at a time. On the connection's default
                        // auto-commit, rows inserted before a failing line stay in the table under
                        // the new label.
                        insertStatement.executeUpdate();
                        fileLine = reader.readLine();
                        index++;
                        }
                    }
                    // Refreshes the combo box so the new label can be exported at once.
                    refreshQuery();
                    JOptionPane.showMessageDialog(null, "Database updated from file.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
                }
            }    
        } catch (IOException ex) {
            StaticFields.LogFile += "DBConfig: IOException: Failed to update from file " + ex.getMessage() +"<br/>";            
        } catch (SQLException ex) {
            StaticFields.LogFile += "DBConfig: SQLException: Failed to update from file " + ex.getMessage() +"<br/>";  
        }
    }
    private void btnUpdateMemoryListener(ActionEvent event) { // update database from memory   
        try {
            // An empty table in memory ends the method silently, before the label check.
            if (StaticFields.TableData.size() <= 0){return;}
            if (_textUpdate.getText().equals("")){
            JOptionPane.showMessageDialog(null, "Label the update.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
            return;    
            }
            // Uses the same duplicate-label check as the file import. Here the insert path is the
            // true branch of the check, and the error message is the else branch.
            PreparedStatement labelStatement = sqlConn.prepareStatement("SELECT DISTINCT [DBID] FROM [pelnodex2] WHERE [DBID]=?");
            labelStatement.setString(1, _textUpdate.getText());
            ResultSet sqlResult = labelStatement.executeQuery();
            if (!sqlResult.next()){
                String updateTable = "INSERT INTO [pelnodex2] ( ID, [ID Reference 1], [ID Reference 2], MIC, Pearson, Entropy, Distance, Permutations, [Permuted MIC], [Permuted Pearson], [Permuted Distance], [Min MIC], [Max MIC], [Min Pearson], [Max Pearson], [Min Distance], [Max Distance], [Time Stamp], DBID ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
                PreparedStatement insertStatement = sqlConn.prepareStatement(updateTable);
                int index = 1;
                ArrayList<Object> row;
                // Rows are inserted in list order, so their new IDs follow that order: the first
                // row gets ID 1, the second gets 2, and so on.
                for (int i = 0; i <  StaticFields.TableData.size(); i++){
                    row = StaticFields.TableData.get(i);
                    insertStatement.setInt(1, index);
                    // values 1..17 of the row, the stored ID is replaced by index; a null cell stays NULL
                    for (int column = 1; column <= 17; column++){insertStatement.setString(column + 1, Objects.toString(row.get(column), null));}
                    insertStatement.setString(19, _textUpdate.getText());
                        insertStatement.executeUpdate();
                        index++;
                }
                refreshQuery();
                JOptionPane.showMessageDialog(null, "Database updated from memory.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
            }
            else{
                JOptionPane.showMessageDialog(null, "Entry with this name already exists.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (SQLException ex) {
            StaticFields.LogFile += "DBConfig: SQLException: Failed to update from memory " + ex.getMessage() +"<br/>";  
        }
    }
    private void btnResetTableListener(ActionEvent event) { // reset table for query and update
    // Only the Yes button goes on. No, or closing the dialog, leaves the table untouched.
    if (JOptionPane.showConfirmDialog(null, "This will delete the table pelnodex2 and create it again. Proceed?", "PelnoDex Information", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.YES_OPTION) {return;}
        try {
            // The drop has its own try block, so a missing table is only logged, and the create
            // below still runs on a database that never had the table.
            String createTable = "DROP TABLE [pelnodex2] ";
            sqlState.executeUpdate(createTable);
        } catch (SQLException ex) {
            StaticFields.LogFile += "DBConfig: SQLException: Failed to drop table " + ex.getMessage() +"<br/>";    
        }
        try {
            // The composite key (DBID, ID) lets each import label reuse IDs from 1 upward. DBID is
            // NOT NULL because every import sets it.
            String createTable = "CREATE TABLE [pelnodex2] ( "
                 + "[ID] [int] NOT NULL, "
                 + "[ID Reference 1] [varchar](50) NULL, "
                 + "[ID Reference 2] [varchar](50) NULL, "
                 + "[MIC] [float] NULL, "
                 + "[Pearson] [float] NULL, "
                 + "[Entropy] [float] NULL, "
                 + "[Distance] [float] NULL, "
                 + "[Permutations] [int] NULL, "
                 + "[Permuted MIC] [varchar](max) NULL, "
                 + "[Permuted Pearson] [varchar](max) NULL, "
                 + "[Permuted Distance] [varchar](max) NULL, "
                 + "[Min Mic] [float] NULL, "
                 + "[Max Mic] [float] NULL, "
                 + "[Min Pearson] [float] NULL, "
                 + "[Max Pearson] [float] NULL, "
                 + "[Min Distance] [float] NULL, "
                 + "[Max Distance] [float] NULL, "
                 + "[Time Stamp] [varchar](50) NULL, "
                 + "[DBID] [varchar](50) NOT NULL, "
                 +"CONSTRAINT [PK_pelnodex2] PRIMARY KEY ([DBID] ASC, [ID]) "
                 +") ";
            sqlState.executeUpdate(createTable);
        } catch (SQLException ex) {
            StaticFields.LogFile += "DBConfig: SQLException: Failed to create table " + ex.getMessage() +"<br/>";    
        }
        // The new table is empty, so this leaves the label combo box empty. If the create failed,
        // the failed query is logged instead.
        refreshQuery();
    }
    private void loadConfig(){ // load configuration from config file
        try{
        // Any sql_driver value other than "jtds" leaves index 0, the Microsoft driver, selected.
        if (StaticFields.Config.get("sql_driver").equals("jtds")){_comboDriver.setSelectedIndex(1);}  
        _textServer.setText(StaticFields.Config.get("sql_server"));
        _textPort.setText(StaticFields.Config.get("sql_port"));
        _textInstance.setText(StaticFields.Config.get("sql_instance"));
        _textDatabase.setText(StaticFields.Config.get("sql_database"));
        _textUser.setText(StaticFields.Config.get("sql_user"));
        _textPass.setText(StaticFields.Config.get("sql_pass"));        
        _textPathYed.setText(StaticFields.Config.get("path_to_yed"));
        // The value strings must match those written by btnSaveConfigListener. "system" or any
        // unknown value keeps index 0.
        if (StaticFields.Config.get("look_and_feel").equals("metal")){_comboLookFeel.setSelectedIndex(1);}
        else if (StaticFields.Config.get("look_and_feel").equals("windows")){_comboLookFeel.setSelectedIndex(2);}
        else if (StaticFields.Config.get("look_and_feel").equals("windowsclassic")){_comboLookFeel.setSelectedIndex(3);}
        else if (StaticFields.Config.get("look_and_feel").equals("gtk")){_comboLookFeel.setSelectedIndex(4);}
        else if (StaticFields.Config.get("look_and_feel").equals("motif")){_comboLookFeel.setSelectedIndex(5);}
        }
        catch (NullPointerException ex) {
        StaticFields.LogFile += "DBConfig: NullPointerException: Failed to get properties from config <br/>";  
        }
    }
    private void btnSaveConfigListener(ActionEvent event){ // save configuration to config file
       // This mapping is the reverse of the one in loadConfig. Index 0, or any index not listed,
       // is saved as "system".
       String lookFeel = "system";
       if (_comboLookFeel.getSelectedIndex() == 1){lookFeel = "metal"; }
       else if (_comboLookFeel.getSelectedIndex() == 2){lookFeel = "windows"; }
       else if (_comboLookFeel.getSelectedIndex() == 3){lookFeel = "windowsclassic"; }
       else if (_comboLookFeel.getSelectedIndex() == 4){lookFeel = "gtk"; }
       else if (_comboLookFeel.getSelectedIndex() == 5){lookFeel = "motif"; }
       String driver = "msjdbc";
       if (_comboDriver.getSelectedIndex() == 1){driver = "jtds"; }
        // Opening with false overwrites the whole file. The try block closes the stream even if
        // store fails.
        try (FileOutputStream streamSave = new FileOutputStream(StaticFields.ConfigFileName, false)) { // save configuration to config file
            Properties config = new Properties();
            config.setProperty("look_and_feel", lookFeel);
            config.setProperty("path_to_yed", _textPathYed.getText());
            config.setProperty("sql_driver", driver);
            config.setProperty("sql_server", _textServer.getText());
            config.setProperty("sql_port", _textPort.getText());
            config.setProperty("sql_instance", _textInstance.getText());
            config.setProperty("sql_database", _textDatabase.getText());
            config.setProperty("sql_user", _textUser.getText());
            config.setProperty("sql_pass", _textPass.getText());
            String comment = "PelnoDex 2.0 configuration file.\r\n" +
                    "Do not modify this file with text editors.\r\n" +
                    "Use the Database & Configuration panel.";
            // Properties.store writes the comment text and a timestamp as lines starting with "#",
            // followed by one key=value line per setting.
            config.store(streamSave,comment);
            streamSave.flush();
            // Only the file is written. StaticFields.Config is not changed here, and, as the
            // panel's label notes, the look and feel and the yEd path take effect after a restart.
            JOptionPane.showMessageDialog(null, "Configuration saved.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            StaticFields.LogFile += "DBConfig: IOException: Failed to save config " + ex.getMessage() +"<br/>";  
        }
     }
    private void btnResetConfigListener(ActionEvent event){ // write default configuration to config file
    // As with the table reset, only the Yes button continues.
    if (JOptionPane.showConfirmDialog(null, "This will write the default configuration file. Proceed?", "PelnoDex Information", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.YES_OPTION) {return;}                
        // Writes the default values to the file only. The fields on the panel keep their current
        // text until the configuration is loaded again.
        try (FileOutputStream streamSave = new FileOutputStream(StaticFields.ConfigFileName, false)) { // write default configuration to config file
            Properties config = new Properties();
            config.setProperty("look_and_feel", "system");
            config.setProperty("path_to_yed", "C:\\Program Files\\yWorks\\yEd\\yEd.exe");
            config.setProperty("sql_driver", "msjdbc");
            config.setProperty("sql_server", "localhost");
            config.setProperty("sql_port", "1433");
            config.setProperty("sql_instance", "SQLEXPRESS");
            config.setProperty("sql_database", "relnetcalc");
            config.setProperty("sql_user", "sa");
            config.setProperty("sql_pass", "pass");
            String comment = "PelnoDex 2.0 configuration file.\r\n" +
                    "Do not modify this file with text editors.\r\n" +
                    "Use the Database & Configuration panel.";
            config.store(streamSave,comment);
            streamSave.flush();
        } catch (IOException ex) {
            StaticFields.LogFile += "DBConfig: IOException: Failed to reset config " + ex.getMessage() +"<br/>";  
        }
    }
}
