/*
 * Runs a foreign-key-driven archiving job over database tables and shows the result. A Swing
 * dialog picks a section of resources/GraphSettings.ini plus Archive, Delete and Database/XML
 * options, then calls beginOper. beginOper builds a directed graph of tables linked by foreign
 * keys, either from the database's keys or by importing "<section>.xml". It names a collect table
 * for each vertex and walks the graph from the driving table to fill them, then may delete the
 * collected rows, copy them to a destination schema through database links and views, write the
 * graph back to XML, and draw it. The fields srcDB, graphOper and drivingTableQuery are set in
 * beginOper and read afterwards by the XML-writing and drawing helpers.
 */
package archive;

import dao.DBModelInterface;

import databasemodel.Column;

import edu.uci.ics.jung.algorithms.layout.ISOMLayout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;

import graphtraversal.CollectSequence;
import graphtraversal.EdgeLabeller;
import graphtraversal.ExtendedTable;
import graphtraversal.GraphProcessor;
import graphtraversal.SCCFinder;
import graphtraversal.TableRelation;
import graphtraversal.VertexLabeller;
import graphtraversal.XMLHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.commons.collections15.functors.ConstantTransformer;
import org.ini4j.Ini;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import utilities.SystemOut;
import utilities.Timer;

public class AppStart_GUI{
     private final static Logger LOGGER = Logger.getLogger(AppStart_GUI.class.getName());
	 /**
	  * Loaded once by the static initializer; each section is one selectable configuration and
	  * supplies keys such as drivingTable and destTableOwner. Stays null if the file cannot be
	  * read, and then main fails on ini.keySet().
	  */
	 private static Ini ini = null;
	 private DBModelInterface srcDB = null;
	 private DBModelInterface destDB = null;
	 /**
	  * Set by beginOper from the ini section or from the imported XML, and read later by
	  * writeGraph when it writes the driving vertex.
	  */
	 private String drivingTableQuery = null;
	 /**
	  * Filled only by findSCC: strongly connected components of two or more tables, followed by
	  * one single-table list for each table with an edge to itself.
	  */
	 private ArrayList<ArrayList<ExtendedTable>> cycleList = null;
     /**
      * Handed to srcDB in beginOper so database work is timed too; each phase is bracketed by a
      * start and a stop.
      */
     public Timer timer = new Timer();
     /**
      * Rebuilt on every beginOper call, so the driving table and collect sequences of an earlier
      * run do not leak into the next.
      */
     private GraphProcessor graphOper;
	 
	 public DBModelInterface getSrcDB() {
		return srcDB;
	}
	
	/**
	 * Collects the ini section names and shows the selection dialog; main then returns and the
	 * visible frame keeps the program running until the work is triggered from the dialog. The
	 * loop relies on ini having been set by the static initializer.
	 */
	public static void main(String[] args) {		
		    final List<String> tabList = new ArrayList<>();
	        AppStart_GUI agui = new AppStart_GUI();
	        
	        for (String sectionName : ini.keySet()) {
	            tabList.add(sectionName);
	        }
	        agui.getUserInput(tabList);
	}
	
    /**
     * Builds a one-row dialog: a combo of configurations, Select Config, and the Archive and
     * Delete checkboxes, with a Source row holding the Database/XML radio pair. Both the button
     * and the Enter key read the selections, dispose the frame and call beginOper with test=false.
     * Escape only disposes the frame. beginOper therefore runs on the Swing event thread, and any
     * exception from it is only printed.
     */
    private void getUserInput(final List<String> tabList) {

    	final JFrame initframe = new JFrame("Configurations");
		initframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		initframe.setBounds(100, 100, 413, 107);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		initframe.setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Column 1, which holds the combo box, is the only column with weight 1.0, so it absorbs
		// any extra width; the trailing Double.MIN_VALUE entries close the weight arrays.
		gbl_contentPane.columnWidths = new int[]{0, 81, 0, 0, 0, 0};
		gbl_contentPane.rowHeights = new int[]{0, 0, 0};
		gbl_contentPane.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_contentPane.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		contentPane.setLayout(gbl_contentPane);

		final JComboBox<String> comboBox = new JComboBox<String>();
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.insets = new Insets(0, 0, 5, 5);
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 1;
		gbc_comboBox.gridy = 0;
		contentPane.add(comboBox, gbc_comboBox);

		final JButton button = new JButton("Select Config");
		GridBagConstraints gbc_btnSelectConfig = new GridBagConstraints();
		gbc_btnSelectConfig.insets = new Insets(0, 0, 5, 5);
		gbc_btnSelectConfig.gridx = 2;
		gbc_btnSelectConfig.gridy = 0;
		contentPane.add(button, gbc_btnSelectConfig);

		final JCheckBox arch = new JCheckBox("Archive");
		GridBagConstraints gbc_checkBox = new GridBagConstraints();
		gbc_checkBox.insets = new Insets(0, 0, 5, 5);
		gbc_checkBox.gridx = 3;
		gbc_checkBox.gridy = 0;
		contentPane.add(arch, gbc_checkBox);

		final JCheckBox delch = new JCheckBox("Delete");
		GridBagConstraints gbc_checkBox_1 = new GridBagConstraints();
		gbc_checkBox_1.insets = new Insets(0, 0, 5, 0);
		gbc_checkBox_1.gridx = 4;
		gbc_checkBox_1.gridy = 0;
		contentPane.add(delch, gbc_checkBox_1);

		JLabel label = new JLabel("Source");
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.EAST;
		gbc_label.insets = new Insets(0, 0, 0, 5);
		gbc_label.gridx = 2;
		gbc_label.gridy = 1;
		contentPane.add(label, gbc_label);

     // The group makes the two radio buttons exclusive; since Database starts selected, dofromDB
     // is true unless XML is chosen.
     final ButtonGroup buttonGroup = new ButtonGroup();
     
     final JRadioButton rdbtnDatabase = new JRadioButton("Database");
     rdbtnDatabase.setSelected(true);
     buttonGroup.add(rdbtnDatabase);
     GridBagConstraints gbc_rdbtnDatabase = new GridBagConstraints();
     gbc_rdbtnDatabase.insets = new Insets(0, 0, 0, 5);
     gbc_rdbtnDatabase.gridx = 3;
     gbc_rdbtnDatabase.gridy = 1;
     contentPane.add(rdbtnDatabase, gbc_rdbtnDatabase);
      
     JRadioButton rdbtnXml = new JRadioButton("XML");
     buttonGroup.add(rdbtnXml);
     GridBagConstraints gbc_rdbtnXml = new GridBagConstraints();
     gbc_rdbtnXml.gridx = 4;
     gbc_rdbtnXml.gridy = 1;
     contentPane.add(rdbtnXml, gbc_rdbtnXml);
     
     // Items are added in the order tabList holds them, which is the order main read the ini
     // sections.
     for(int i =0;i<tabList.size();++i) {
                comboBox.addItem(tabList.get(i));
     }
     Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
     // Centers the frame using the 413x107 bounds set earlier; on a 1920x1080 screen, x = 960 -
     // 206 = 754 and y = 540 - 53 = 487.
     initframe.setLocation((dim.width/2-initframe.getSize().width/2), dim.height/2-initframe.getSize().height/2);
     initframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
     initframe.setVisible(true);
     AbstractAction escapeAction = new AbstractAction() {
         private static final long serialVersionUID = 1L;

         public void actionPerformed(ActionEvent e) {
             initframe.dispose();
         }
     };
     // Duplicates the button listener so Enter and the button behave the same. The selections are
     // read before dispose, and the frame is already gone when beginOper runs.
     AbstractAction enterAction = new AbstractAction() {
         private static final long serialVersionUID = 1L;

         public void actionPerformed(ActionEvent e) {
          boolean rbselected = rdbtnDatabase.isSelected();
          String tabName = (String)comboBox.getSelectedItem();
          initframe.setVisible(false);
          initframe.dispose();
          try {
                beginOper(tabName, false,arch.isSelected(),delch.isSelected(), rbselected);
            } catch (Exception e1) {
               e1.printStackTrace();
            }
         }
     };
      button.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
       boolean rbselected = rdbtnDatabase.isSelected();
       String tabName = (String)comboBox.getSelectedItem();
       initframe.setVisible(false);
       initframe.dispose(); 
       try {
             beginOper(tabName, false,arch.isSelected(),delch.isSelected(), rbselected);
         } catch (Exception e1) {
            e1.printStackTrace();
         }
        }
      });
      // Binding on the root pane's WHEN_IN_FOCUSED_WINDOW map makes Escape and Enter work
      // whichever child component has focus.
      initframe.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
      initframe.getRootPane().getActionMap().put("ESCAPE", escapeAction);
      
      initframe.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "ENTER");
      initframe.getRootPane().getActionMap().put("ENTER", enterAction);
    }

    /**
     * Cleared and filled by importfromXML only in XML mode; as an instance field it persists
     * between beginOper calls on the same object.
     */
    private HashMap<String,ExtendedTable> tablesMap = new HashMap<String,ExtendedTable>();
    
    static {
      // Runs at class initialization, before main. An IOException is only printed, which leaves
      // ini null.
      try {
        ini = new Ini(new File("resources/GraphSettings.ini"));
      } catch (IOException e) {
        SystemOut.printStackTrace(e, false);
      }
    }
    
   /**
    * Runs the whole job for one configuration and returns a map from collect table name to its
    * archived row count, replaced by the deleted count when delete is set. test=true skips both
    * the commit after deletion and the graph window. The order matters: collect names are assigned
    * before queries are built, collect tables are recreated before traversal, traversal runs
    * before deletion, and archival reads collect tables that deletion has not dropped.
    */
   public Map<String, Integer> beginOper(final String selectedItem,boolean test,boolean arch,boolean delete, boolean dofromDB) throws Exception{
		
        String appContextPath = "applicationContext.xml";
        String jdbcPropPath = "resources/jdbc.properties";
        // Runs before the Spring context is created so that any configuration listed in
        // jdbc.properties without a bean gets one added to the XML first.
        validateAppContext(jdbcPropPath, "resources/" + appContextPath);
		Map<String, Integer> clctCounts = new HashMap<String, Integer>();
		
                LOGGER.setLevel(Level.CONFIG);

		String srcSchemaName = null;
		String drivingTableName = null;
		DirectedSparseMultigraph<ExtendedTable, TableRelation> cleanGraph = null ;
		graphOper = new GraphProcessor(null);
		
        ConfigurableApplicationContext context = new ClassPathXmlApplicationContext(appContextPath);
		
		// The bean id from Selector also serves as the key prefix in jdbc.properties when the
		// source credentials are read for archival.
		String beanString = Selector.selectionCriteria(selectedItem);
      SystemOut.println("Bean string: " + beanString);
      srcDB = (DBModelInterface) context.getBean(beanString);
      srcDB.setTimer(this.timer);
		
		// Database mode takes the driving table's owner, name and query from the ini section; XML
		// mode takes the same three values from the XML file and also builds the graph
		// immediately.
		if(dofromDB){
          srcSchemaName = ini.get(selectedItem,"drivingTableOwner");
          drivingTableName = ini.get(selectedItem,"drivingTable");
          drivingTableQuery = ini.get(selectedItem,"drivingTableQuery");

          ExtendedTable drivingTable = new ExtendedTable(srcSchemaName,drivingTableName);
          drivingTable.setDrivingFlag(1);        
          graphOper.setDrivingTable(drivingTable);
		}else{
		   // The file is "<section>.xml" relative to the working directory, the same name
		   // writeGraph produces in database mode.
		   String fileName = selectedItem+".xml";
         InputSource input = new InputSource(new InputStreamReader(new FileInputStream(fileName),
                 Config.UTF8_CHARSET));
			// cleanGraph is still null here; the usable graph is the one importfromXML returns.
			XMLHandler graphReader = new XMLHandler(cleanGraph, null, input);
			srcSchemaName = graphReader.getDrivingSchemaName();
			drivingTableName = graphReader.getDrivingTableName();
          drivingTableQuery = graphReader.getDriverQuery();
		    
			ExtendedTable drivingTable = new ExtendedTable(srcSchemaName,drivingTableName);
			drivingTable.setDrivingFlag(1);
			graphOper.setDrivingTable(drivingTable);
         // In XML mode this timer covers import through query setup and is stopped after
         // setQueries; in database mode the "Cleaning graph" timer started later plays that role.
         timer.start("Constructing graph");

			tablesMap.clear();
			cleanGraph = graphReader.importfromXML(graphOper,tablesMap);				
		}
      
      SystemOut.println("======Config=======");
      SystemOut.println("Driving table: " + graphOper.getDrivingTable().getFullName());
		SystemOut.println("======End Config=======");
		
      // initialize must precede storeTableList and the foreign-key reads, which use the schema and
      // processor it receives.
      srcDB.initialize(srcSchemaName, graphOper);
		
		srcDB.storeTableList();
		
		// A new key object for the driving table; helpers such as getVertexReference resolve it to
		// the vertex instance held in the graph.
		ExtendedTable drivingTable = new ExtendedTable(srcSchemaName,drivingTableName);
		if(dofromDB) {
	       //retrieve all the foreign key details from the RDB
	       ArrayList<TableRelation> retList = srcDB.readAllForeignKeys(srcSchemaName);
	       // With no foreign keys there is no graph to walk, so the run aborts with a
	       // RuntimeException, which the dialog handlers only print.
	       if(retList.size() == 0){ 
	    	   SystemOut.println("No foreign keys found. Exiting");
	           throw new RuntimeException("No foreign keys found."); 
	       }
	
	       //create list of known tables in the system
	       ArrayList<ExtendedTable> tableDatabase = srcDB.setKnownTables(retList,drivingTable);
	
	       timer.start("Graph construction");
	       
	       // Builds the full foreign-key graph; cleanUpGraph then reduces it relative to the
	       // driving table, and only the reduced graph is used afterwards.
	       DirectedSparseMultigraph<ExtendedTable, TableRelation>  dbGraph = GraphProcessor.constructGraph(tableDatabase,retList);
	       timer.stop();
	
	       timer.start("Cleaning graph");
	       cleanGraph = graphOper.cleanUpGraph(drivingTable, dbGraph);			
		}

		// Only database mode writes the XML, so XML mode never overwrites the file it just read.
		if(dofromDB){
		      //write to graph XML
		      XMLHandler graphWriter = new XMLHandler(cleanGraph,null);
		      writeGraph(graphWriter, delete, drivingTable,selectedItem);
		}
		// The names are handed to srcDB before setQueries and createCollectTables, which work from
		// srcDB's collect map.
		Map<ExtendedTable, String> formCollectMap = formCollectMap(cleanGraph);
		printTabCollect(formCollectMap);
		srcDB.setCollectMap(formCollectMap);
		graphOper.setQueries(cleanGraph,srcDB);

		timer.stop();
		
		// Dropping before creating means every run starts from freshly created collect tables.
		srcDB.dropCollectTables(false,false);
        srcDB.createCollectTables();
		timer.start("Graph traversal");
		graphOper.traverseForArchiving(drivingTable, drivingTableQuery,cleanGraph,srcDB,null);
		// Index 0 of the counts is printed as archived and index 1 as deleted; with delete set,
		// the second put overwrites the first for the same key.
		for(Map.Entry<ExtendedTable, String> entry: srcDB.getCollectMap().entrySet()) {
	         ArrayList<Integer> counts = srcDB.getCollectRowCounts(entry.getValue());
	         SystemOut.println("Dropped " + entry.getValue() + ", root table " + entry.getKey().getFullName());
	         SystemOut.println("Deleted   : " + counts.get(1));
	         SystemOut.println("Archived  : " + counts.get(0));
            clctCounts.put(entry.getValue(), counts.get(0));
            if(delete){
		          clctCounts.put(entry.getValue(), counts.get(1));
		      }
		}
        
        timer.stop();
	       if (delete) {
	            timer.start("Deletion");
	            
	            // The savepoint precedes all deletes, and with test=true no commit follows.
	            srcDB.createSavePoint("testSave");
	            SystemOut.println("Created SAVEPOINT");
	
	            SystemOut.println("Delete operations begin");
	            ArrayList<CollectSequence> collectSeqList = graphOper.getCollectSeq();
	            // Walks the collect sequences from last to first, deleting in the reverse of the
	            // order traversal recorded them; entries with sequence number -1 are skipped.
	            for (int i = collectSeqList.size() - 1; i >= 0; i--) {
	                CollectSequence colSeq = collectSeqList.get(i);
	                if(colSeq.getSeqNo() == -1){
	                   continue;
	                }
	                SystemOut.println(colSeq.getClctTblName() + " " + colSeq.getSeqNo());
	                srcDB.deleteRows(colSeq.getClctTblName(), colSeq.getSrcTable(), colSeq.getSeqNo(), 0L, null);
	            }
	            if(!test){
	                SystemOut.println("Committing deletions");
	                srcDB.commit();
	            }
	            
               timer.stop();
	        }
			
            // The view and destination beans are picked by the source's database product name, so
            // both sides use the same product.
            if (arch){
               timer.start("Archival");
               String databaseProduct = this.srcDB.getDatabaseProduct();
               String viewSchema = null;

               DBModelInterface srcViewDB = (DBModelInterface) context.getBean(Selector.getViewInstance(databaseProduct));
               destDB = (DBModelInterface) context.getBean(Selector.getDestInstance(databaseProduct));
               String destSchemaName = ini.get(selectedItem, "destTableOwner");
               viewSchema = ini.get(selectedItem, "viewSchema");
               destDB.initialize(destSchemaName, graphOper);
               destDB.storeTableList();

               destDB.storeDBLinks();
               String src_username = null, src_password = null, src_url = null, src_databaseName = null;
               // An existing ARCHSRC link on the destination is dropped first, so
               // createDatabaseLink always starts from no link of that name.
               if(destDB.linkEstablished("ARCHSRC")) 
                        destDB.dropDatabaseLink("ARCHSRC");

               //CONNECT TO SOURCE FOR ARCHIVAL
               Properties prop = new Properties();
               InputStream input = null;
               try {
                   input = new FileInputStream(jdbcPropPath);
                   prop.load(input);
                   input.close();
                   src_username = prop.getProperty(beanString + ".jdbc.username");
                   src_password = prop.getProperty(beanString + ".jdbc.password");
                   String s = prop.getProperty(beanString + ".jdbc.url");
                   if (databaseProduct.equalsIgnoreCase("Microsoft SQL Server")) {
                       s = s.substring(s.indexOf("/") + 2);
                       src_url = s.substring(0, s.indexOf(":")) + "\\EXAMPLEINST";
                   } else {
                       s = s.substring(s.indexOf("@") + 1);
                       src_url = s.substring(0, s.indexOf(":"));
                   }

                   src_databaseName = srcDB.getDatabaseName();
                } catch (IOException io) {
                   SystemOut.printStackTrace(io, false);
               }
                // If jdbc.properties could not be read, the credentials and URL are still null
                // when passed here.
                destDB.createDatabaseLink("ARCHSRC",src_username, src_password,src_url,null, src_databaseName, srcDB.getSchemaName());
               destDB.setCollectMap(srcDB.getCollectMap());
               
               //CONNECT TO DESTINATION FOR ARCHIVAL
               String dest_username = null, dest_password = null, dest_url = null, dest_databaseName = null;
               try {
                  		// ArchiveDest.ini is keyed by the database product name. DB2 URLs are
                  		// parsed like SQL Server ones, and any other product leaves dest_url null.
                  		Ini archini = new Ini(new File("resources/ArchiveDest.ini"));
                  		dest_username = archini.get(databaseProduct,"username");
                   dest_password = archini.get(databaseProduct, "password");
                   dest_databaseName = archini.get(databaseProduct, "databaseName");
                   String s = archini.get(databaseProduct, "url");
                   if (databaseProduct.equalsIgnoreCase("Microsoft SQL Server")) {
                       s = s.substring(s.indexOf("/") + 2);
                       dest_url = s.substring(0, s.indexOf(":")) + "\\EXAMPLEINST";
                   } else if (databaseProduct.equalsIgnoreCase("Oracle")) {
                       s = s.substring(s.indexOf("@") + 1);
                       dest_url = s.substring(0, s.indexOf(":"));
                   } else if (databaseProduct.equalsIgnoreCase("DB2")) {
                  	 s = s.substring(s.indexOf("/") + 2);
                  	 dest_url = s.substring(0, s.indexOf(":")) + "\\EXAMPLEINST";
                   }
               } catch (IOException io) {
                   SystemOut.printStackTrace(io, false);
               }
               // Only SQL Server also gets an ARCHDEST link from the source side. storeDBLinks is
               // refreshed first so linkEstablished reflects the links that currently exist.
               if (databaseProduct.equalsIgnoreCase("Microsoft SQL Server")) {
                    //AFTER NEW DB connection, GET THE CURRENT MSSQL SOURCE DB LINKS
                    srcDB.storeDBLinks();
                    if(srcDB.linkEstablished("ARCHDEST"))
                        srcDB.dropDatabaseLink("ARCHDEST");
                    srcDB.createDatabaseLink("ARCHDEST", dest_username, dest_password, dest_url, null, dest_databaseName, destSchemaName);
               }
               
               //INITIALISE VIEW CONNECTION
              srcViewDB.initialize(viewSchema,graphOper);
              srcViewDB.setCollectMap(srcDB.getCollectMap());
              srcViewDB.storeTableList();
              srcViewDB.storeDBLinks();
              if(srcViewDB.linkEstablished("ARCHSRC"))
                        srcViewDB.dropDatabaseLink("ARCHSRC");
              if(srcViewDB.linkEstablished("ARCHDEST"))
                        srcViewDB.dropDatabaseLink("ARCHDEST");
                
               srcViewDB.createDatabaseLink("ARCHSRC",src_username, src_password,src_url,null, src_databaseName, srcSchemaName);
               srcViewDB.createDatabaseLink("ARCHDEST",dest_username, dest_password,dest_url,null,dest_databaseName,destSchemaName);
               srcViewDB.dropViews();
               timer.step();
               SystemOut.println("Archive operations begin");
               ArrayList<CollectSequence> collectSeqList = graphOper.getCollectSeq();
               // Archives each collect sequence once even if it recurs in collectSeqList; the
               // contains check uses CollectSequence equality.
               ArrayList<CollectSequence> archiveSeqList = new ArrayList<CollectSequence>();
               ArchiveNameManagerBase archiveManager = new ArchiveNameManagerBase(null, graphOper, destDB);
               for (int i = 0; i < collectSeqList.size(); i++) {
                    CollectSequence colSeq = collectSeqList.get(i);
                    if(!archiveSeqList.contains(colSeq)){
                        archiveSeqList.add(colSeq);
                       // archiveRows fills this buffer with the archive table's name, which then
                       // becomes the target of the view.
                       StringBuffer archiveTableName = new StringBuffer();
                       // The callback is constructed with -1L and only logs the row numbers it is
                       // given.
                       ArchivedThroughCallback callback = new ArchivedThroughCallback(-1L) {
                           @Override
                           public void callback(long rowNumber) throws Exception {
                               SystemOut.println("Callback for row number " + rowNumber + " is ignored");
                           }
                       };
                       destDB.archiveRows(colSeq.getClctTblName(), archiveManager, srcDB, archiveTableName, callback);
                       srcViewDB.createView(colSeq.getClctTblName(), archiveTableName.toString());
                    }
               }
               
               timer.stop();
            }
            if(!test){
               drawGraph(cleanGraph,srcDB);
            }
            
		return clctCounts;
	}

    /**
     * Finds cycles reachable from the driving table with Tarjan's algorithm. A table referencing
     * itself forms a one-vertex component, so it is dropped as a singleton and re-added from the
     * self-loop scan; a self-referencing table inside a larger component appears in both lists.
     */
    private void findSCC(ExtendedTable drivingTable, DirectedSparseMultigraph<ExtendedTable, TableRelation> cleanGraph) {
       ExtendedTable driverVertex = GraphProcessor.getVertexReference(drivingTable, cleanGraph);
       SCCFinder finder = new SCCFinder();
       cycleList = finder.tarjan(driverVertex, cleanGraph);
       ArrayList<ArrayList<ExtendedTable>> selfReferences = new ArrayList<ArrayList<ExtendedTable>>();
       for (ExtendedTable vertex: cleanGraph.getVertices()) {
    	    if (cleanGraph.isSuccessor(vertex, vertex)) {
    	    	ArrayList<ExtendedTable> arrayList = new ArrayList<ExtendedTable>();
    	    	arrayList.add(vertex);
    	    	selfReferences.add(arrayList);
    	    }
       }
	   // Removal goes through the iterator to avoid a ConcurrentModificationException while the
	   // list is being walked.
	   for (Iterator <ArrayList<ExtendedTable>> it=cycleList.iterator(); it.hasNext();) {
	    	ArrayList<ExtendedTable> cycle = it.next();
	    	if (cycle.size() <= 1) {
	    		it.remove();
	    	}
	    }
       // Appended after the size filter so these one-table entries are not removed.
       cycleList.addAll(selfReferences);
       for (ArrayList<ExtendedTable> cycle: cycleList) {
    	    SystemOut.println("Cycle at: ");
    	    for (ExtendedTable table: cycle) {
    	       SystemOut.println(table.toString());
    	    }
       }
	}
	/**
	 * Every key prefix before the first "." in jdbc.properties names a configuration; for example,
	 * "mydb.jdbc.url" gives "mydb". A key without a "." makes substring throw. For each
	 * configuration with no bean, two beans are added: one of the class from
	 * Selector.getDBInstance, and a DriverManagerDataSource named "<name>ds" with ${...}
	 * placeholders. The document is written back to appContextFileName after each addition.
	 */
	private static void validateAppContext(String jdbcPropPath,
			String appContextFileName) {
       Set<String> confSet  = new HashSet<String>();
       Set<String> beanSet = new HashSet<String>();
       Properties props = new Properties();
       try (InputStream in = new FileInputStream(jdbcPropPath)) {
           props.load(in);
       } catch (IOException e) {
    	   SystemOut.printStackTrace(e, false);
       }
       // Duplicate prefixes collapse in the set; for example, "a.jdbc.url" and "a.jdbc.username"
       // both yield "a".
       for  (Object key : props.keySet()) {
           String keyVal = key.toString();
           confSet.add(keyVal.substring(0, keyVal.indexOf(".")));
       }
       DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
       DocumentBuilder docBuilder;
       Document doc = null;
        try {
            // keep external entities and DTDs from being resolved
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setXIncludeAware(false);
            docFactory.setExpandEntityReferences(false);
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(appContextFileName);
            //normalize text representation
            doc.getDocumentElement().normalize();
            NodeList beanList = doc.getElementsByTagName("bean");
            for (int i=0;i< beanList.getLength();++i) {
                 Node nNode = beanList.item(i);
                 Element eElement = (Element) nNode;
                 String beanID = eElement.getAttribute("id");
                  // Ids ending in "ds" are skipped as data source beans, so beanSet holds only the
                  // configuration beans to compare against confSet.
                  if (!beanID.endsWith("ds"))
                      beanSet.add(beanID);
            }
            // New beans are appended to the first <beans> element, after any existing ones.
            Node mainNode = doc.getElementsByTagName("beans").item(0);
            for (String confName: confSet) {
               if (!beanSet.contains(confName)) {
                   SystemOut.println("Configuration " + confName + " not present");
                   Element absent = doc.createElement("bean");
                   absent.setAttribute("id", confName);
                   absent.setAttribute("class", Selector.getDBInstance(confName));
                   Element propElem = doc.createElement("property");
                   propElem.setAttribute("name", "dataSource");
                   propElem.setAttribute("ref", confName + "ds");
                   absent.appendChild(propElem);
                   mainNode.appendChild(absent);
                   Element absentDS = doc.createElement("bean");
                   absentDS.setAttribute("id", confName + "ds");
                   absentDS.setAttribute("class", "org.springframework.jdbc.datasource.DriverManagerDataSource");
                   Element driverProp = doc.createElement("property");
                   driverProp.setAttribute("name", "driverClassName");
                   driverProp.setAttribute("value", "${" + confName + ".jdbc.driverClassName}");
                   absentDS.appendChild(driverProp);
                 Element urlProp = doc.createElement("property");
                   urlProp.setAttribute("name", "url");
                   urlProp.setAttribute("value", "${" + confName + ".jdbc.url}");
                   absentDS.appendChild(urlProp);
                   Element usernameProp = doc.createElement("property");
                   usernameProp.setAttribute("name", "username");
                   usernameProp.setAttribute("value", "${" + confName + ".jdbc.username}");
                   absentDS.appendChild(usernameProp);
                   Element passwordProp = doc.createElement("property");
                   passwordProp.setAttribute("name", "password");
                   passwordProp.setAttribute("value", "${" + confName + ".jdbc.password}");
                   absentDS.appendChild(passwordProp);
                   mainNode.appendChild(absentDS);
                   DOMSource source = new DOMSource(doc);
                   StreamResult result = new StreamResult(new File(appContextFileName));
                   TransformerFactory transformerFactory = TransformerFactory.newInstance();
                   Transformer transformer;
                   try {
                       transformer = transformerFactory.newTransformer();
                     transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                       // The indent-amount property is the Apache XSLT key for a 2-space indent;
                       // OutputKeys.INDENT alone does not set the width.
                       transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                       transformer.transform(source, result);            
                   } catch (TransformerException e) {
                     SystemOut.printStackTrace(e, false);
                  }
               }
            }
        } catch (SAXException | IOException | ParserConfigurationException e1) {
           SystemOut.printStackTrace(e1, false);
        }

	}

	@SneakyThrows
	private void writeGraph(XMLHandler graphWriter, boolean delete, ExtendedTable drivingTable, String selectedItem) {		
		ExtendedTable driver = GraphProcessor.getVertexReference(drivingTable,graphWriter.getGraph());
		// "1" and "0" are the string flags that XMLHandler.isTrue reads back.
		String deleteVal = delete?"1":"0";
		
		// The third argument is "1" only for this vertex, while addNode passes "0" for every other
		// one; the query is written only here.
		Element parentElem = graphWriter.addVertex(driver.getFullName(), drivingTableQuery,"1",deleteVal,"1", null, null);
		// The walks below skip the driving table, so its references to itself are written here.
		addReferenceDetails(parentElem, graphWriter, new ArrayList<TableRelation>(graphWriter.getGraph().findEdgeSet(driver, driver)), "0");
		ArrayList<ExtendedTable> parentList = new ArrayList<ExtendedTable>();
		ArrayList<ExtendedTable> childrenList = new ArrayList<ExtendedTable>();
		this.XMLChildrenTraverse(parentList, driver, parentElem, graphWriter, deleteVal);
		this.XMLParentTraverse(childrenList, driver, parentElem, graphWriter, deleteVal);
		//add column details for driving table
		addColumns(parentElem, driver, graphWriter);
		
		graphWriter.write(selectedItem + ".xml");
	}

	/**
	 * Returns true when node belongs to any component in cycleList; an empty list gives false.
	 */
	private static boolean isCyclic(ArrayList<ArrayList<ExtendedTable>> cycleList, ExtendedTable node) {
		for (ArrayList<ExtendedTable> scc: cycleList) {
			if (scc.contains(node)) 
				return true;
		}
		return false;
	}
	/**
	 * Depth-first walk over successors. Each neighbor is nested under parentElem with isParent
	 * "0", and its own successors and predecessors are walked beneath it. Only current, not
	 * neighbor, is recorded in parentList, so a table reached from two different tables is written
	 * under each.
	 */
	private void XMLChildrenTraverse(ArrayList<ExtendedTable> parentList, ExtendedTable current, Element parentElem, XMLHandler graphWriter, String deleteVal) {
		DirectedSparseMultigraph<ExtendedTable,TableRelation> graph = graphWriter.getGraph();
		ExtendedTable drivingTable = graphOper.getDrivingTable();
		for (ExtendedTable ni: graph.getSuccessors(current)) {
			ExtendedTable neighbor = GraphProcessor.getVertexReference(ni, graph);
			// The driving table is skipped because writeGraph already wrote it as the root.
			if (parentList.contains(neighbor)||neighbor.equals(drivingTable)) {
				continue;
			}else{
				Element curNode = addNode(current, neighbor, graphWriter, deleteVal, parentElem,"0");
				parentList.add(current);
				this.XMLChildrenTraverse(parentList, neighbor, curNode, graphWriter, deleteVal);
				this.XMLParentTraverse(parentList, neighbor, curNode, graphWriter, deleteVal);				
			}
		}
			
	}
	
	/**
	 * Mirror of the successor walk over predecessors with isParent "1", but it recurses only
	 * upward and never turns back to successors.
	 */
	private void XMLParentTraverse(ArrayList<ExtendedTable> parentList, ExtendedTable current, Element parentElem, XMLHandler graphWriter, String deleteVal) {
		DirectedSparseMultigraph<ExtendedTable,TableRelation> graph = graphWriter.getGraph();
		ExtendedTable drivingTable = graphOper.getDrivingTable();
		for (ExtendedTable ni: graph.getPredecessors(current)){
			ExtendedTable neighbor = GraphProcessor.getVertexReference(ni, graph);
			if (parentList.contains(neighbor)||neighbor.equals(drivingTable)) {
				continue;
			}else{

				Element curNode = addNode(current, neighbor, graphWriter, deleteVal, parentElem,"1");
				parentList.add(current);
				this.XMLParentTraverse(parentList, neighbor, curNode, graphWriter, deleteVal);
				
			}
		}			
	}

	/**
	 * Writes neighbor as a child element of parNode, then attaches the edges that link the pair.
	 * For a parent ("1") the edges run from neighbor to curItem; otherwise they run from curItem
	 * to neighbor, matching the direction the walk followed.
	 */
	private static Element addNode(ExtendedTable curItem, ExtendedTable neighbor, XMLHandler graphWriter, String deleteVal, Element parNode,String isParentInt) {
        SystemOut.println("Relationship " +  curItem.getFullName() + " " + neighbor.getFullName());
		DirectedSparseMultigraph<ExtendedTable,TableRelation> graph = graphWriter.getGraph();
		Element child = graphWriter.addVertex(neighbor.getFullName(), "","0",deleteVal,isParentInt, parNode, null);
		ArrayList<TableRelation> pedgeList = null;
	    if (XMLHandler.isTrue(isParentInt))
	       pedgeList = new ArrayList<TableRelation>(graph.findEdgeSet(neighbor, curItem));
	    else
	       pedgeList = new ArrayList<TableRelation>(graph.findEdgeSet(curItem, neighbor));
	    addReferenceDetails(child,graphWriter,pedgeList,isParentInt);
		addColumns(child, neighbor, graphWriter);
		return child;
	}

	private static void addReferenceDetails(Element node, XMLHandler graphWriter, ArrayList<TableRelation> pedgeList, String isParentInt) {
	    boolean isParent = XMLHandler.isTrue(isParentInt);
		for(TableRelation tabRel:pedgeList){
			graphWriter.addFKConstraints(node,tabRel, isParent);
		}
	}

	/**
	 * Key columns are written first and flagged true, then the other columns flagged false.
	 */
	private static void addColumns(Element node, ExtendedTable neighbor, XMLHandler graphWriter) {
		for (Column col: neighbor.getKeyColumns()) {
			graphWriter.addColumn(node, col.getColumnName(), col.getColumnType(), col.getColumnSize(), true);
		}
		for (Column col: neighbor.getColumns()) {
			graphWriter.addColumn(node, col.getColumnName(), col.getColumnType(), col.getColumnSize(), false);
		}
	}
	
	/**
	 * Numbers the tables in case-insensitive order of full name, so the same set of tables always
	 * gets the same names. For example, "hr.audit", "hr.Dept" and "HR.emp" sort as audit, Dept,
	 * emp and become CvCollect1, CvCollect2 and CvCollect3. The result is a HashMap, so iterating
	 * it does not follow this numbering.
	 */
	private static Map<ExtendedTable, String> formCollectMap(DirectedSparseMultigraph<ExtendedTable,TableRelation> cleanGraph) {
	    Map<ExtendedTable, String> collectMap = new HashMap<ExtendedTable, String>();
	    int count = 1;
       ArrayList<ExtendedTable> vertexList = new ArrayList<ExtendedTable>(cleanGraph.getVertices());
       Collections.sort(vertexList, new Comparator<ExtendedTable>() {
            @Override
            public int compare(ExtendedTable first, ExtendedTable second) {
                return first.getFullName().compareToIgnoreCase(second.getFullName());
            }
       });
	    for (ExtendedTable et:vertexList) {
	       collectMap.put(et, "CvCollect" + count++);
	    }
	    return collectMap;
	}

    /**
     * Opens a frame 75% of the usable screen width and full height, offset by half the leftover
     * width; for 1920 pixels that is 1440 wide at x = 240.
     */
    private void drawGraph(DirectedSparseMultigraph<ExtendedTable, TableRelation> cleanGraph,final DBModelInterface utl) {        
        VisualizationViewer<ExtendedTable,TableRelation> finalvv =  
            getVisualizationViewer(cleanGraph,utl);
	      Dimension screenDimension = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
	      Dimension reducedDimension = new Dimension((int)(screenDimension.width*0.75d),screenDimension.height);    
	      final JFrame finalframe = new JFrame("Traversal on " + graphOper.getDrivingTable().getFullName());
	      finalframe.setPreferredSize(reducedDimension);
	      finalframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	      finalvv.addKeyListener(new KeyListener(){
	    	 public void keyTyped(KeyEvent event){}
	         public void keyReleased(KeyEvent event){}
	         public void keyPressed(KeyEvent event){
	        	 
	           // Escape closes only this window, whereas the window's close button ends the program.
	           if(event.getKeyCode() == KeyEvent.VK_ESCAPE){
	              finalframe.setVisible(false);
	              finalframe.dispose();
	           }
	         }
	      });
	      finalframe.getContentPane().add(finalvv);
	      finalframe.pack();
	      finalframe.setLocation((int)((screenDimension.width*0.25d)/2), 0);
	      finalframe.setVisible(true);
	}
    /**
     * Builds the viewer with an ISOM layout sized to half the screen width. The driving table is
     * pinned at x = width/4, which is 480 for a 1920-pixel screen and the middle of the 960-wide
     * layout. Locking it keeps the layout from moving it.
     */
    private VisualizationViewer<ExtendedTable, TableRelation> getVisualizationViewer(
	        Graph<ExtendedTable,TableRelation> g,
            final DBModelInterface utl) {

        ISOMLayout<ExtendedTable,TableRelation> layout = new ISOMLayout<ExtendedTable,TableRelation>(g);
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Dimension screenDimension = env.getMaximumWindowBounds().getSize();
        Dimension reducedScreenDimension = new Dimension(screenDimension.width/2,screenDimension.height);
        layout.setSize(reducedScreenDimension);// sets the initial size of the space
        final ExtendedTable drivingTable = graphOper.getDrivingTable();
        if (!layout.isLocked(drivingTable)) {
          layout.setLocation(drivingTable, screenDimension.width/4d, 0);
          layout.lock(drivingTable, true);
        }
        VisualizationViewer<ExtendedTable,TableRelation> vv = 
        		new VisualizationViewer<ExtendedTable,TableRelation>(layout);
       vv.setPreferredSize(screenDimension);
   
       vv.getRenderContext().setVertexLabelTransformer(new ToStringLabeller<ExtendedTable>());
       vv.getRenderContext().setEdgeLabelTransformer(new ToStringLabeller<TableRelation>());
       org.apache.commons.collections15.Transformer<TableRelation, Paint> edgePaint = new org.apache.commons.collections15.Transformer<TableRelation, Paint>() {
           public Paint transform(TableRelation tabRel)
             {
              // g is the DirectedSparseMultigraph passed from drawGraph, hence the raw cast. An
              // edge is red only when its source table has child flag -1 and parent flag 1.
              ExtendedTable t = GraphProcessor.getVertexReference(g.getSource(tabRel), (DirectedSparseMultigraph)g);
              if(t.getChildFlag() == -1 && t.getParentFlag() == 1){               
                 return Color.RED;
              }
              return Color.BLACK;
             }
         };  
       vv.getRenderContext().setEdgeDrawPaintTransformer(edgePaint);
       org.apache.commons.collections15.Transformer<TableRelation,Stroke> edgeStroke = new org.apache.commons.collections15.Transformer<TableRelation,Stroke>(){
         private float[] dash = {10.0f};
         
      public Stroke transform(TableRelation tr){
         // Edges carrying at least one sequence number are drawn thick and solid, all others thin
         // with 10-unit dashes.
         if(tr.getSeqNo().size() > 0){
            return new BasicStroke(3.0f);
         }
         else{
            return new BasicStroke(1.0f,
                     BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
         }
      }
   };
   vv.getRenderContext().setEdgeStrokeTransformer(edgeStroke);
 
       org.apache.commons.collections15.Transformer<ExtendedTable,Paint> vertexColor = new org.apache.commons.collections15.Transformer<ExtendedTable,Paint>(){
          public Paint transform(ExtendedTable vName){
             // The driving table is filled green and every other table red.
             if(vName.equals(drivingTable)){
                 return Color.GREEN ;
             }else{
                     return Color.RED;
             }
         }
     };
    vv.getRenderContext().setEdgeFontTransformer(new ConstantTransformer(new Font("Helvetica",Font.PLAIN,16)));
    vv.getRenderContext().setVertexFontTransformer(new ConstantTransformer(new Font("Helvetica",Font.PLAIN,16)));
    vv.getRenderContext().setVertexFillPaintTransformer(vertexColor);
    
    vv.getRenderContext().setLabelOffset(0);
      // Tooltips come from the same database model and processor used by the run, so they can show
      // data gathered during traversal.
      VertexLabeller<ExtendedTable> vl =  new VertexLabeller<ExtendedTable>(utl,graphOper);
    vv.setVertexToolTipTransformer(vl);
    vv.setEdgeToolTipTransformer(new EdgeLabeller(utl,graphOper));
    
    final DefaultModalGraphMouse<Object,Object> gm = new DefaultModalGraphMouse<Object,Object>();
    // Picking mode lets vertices be selected and dragged; the driving table stays pinned by its
    // layout lock.
    gm.setMode(ModalGraphMouse.Mode.PICKING);
       
    vv.setGraphMouse(gm);
        
        return vv;
    }
	/**
	 * Prints each table's toString and collect name in left-aligned 30-character columns, in the
	 * map's iteration order.
	 */
	private static void printTabCollect(Map<ExtendedTable, String> tabCollectMap){
		SystemOut.println("Collect map");
		String format = "%-30s %-30s";
        SystemOut.println(String.format(format, "Table", "CvCollectID"));       	 
		for(Map.Entry<ExtendedTable, String> entry: tabCollectMap.entrySet()){
			ExtendedTable tab = entry.getKey();
			String stab = entry.getValue();
			SystemOut.println(String.format(format,tab,stab));
		}
	}
}
