package graphtraversal;

import databasemodel.ForeignKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.ddlutils.model.Table;

import utilities.SystemOut;

public class TableRelation extends ForeignKey {
	
	// Constructors
		
	public TableRelation(String fkName, String fkSchemaName, String fkTableName,
			String pkSchemaName, String pkTableName) {
		// A relation built without the flag is treated as physical.
		this(fkName, fkSchemaName, fkTableName, pkSchemaName, pkTableName, false);
	}
	
	public TableRelation(String fkName, String fkSchemaName, String fkTableName,
			String pkSchemaName, String pkTableName, boolean vfk) {
		super(fkName, fkSchemaName, fkTableName, pkSchemaName, pkTableName);
		// Both queries stay null until they are set explicitly.
		queryParentToChild = null;
		queryChildToParent = null;
		this.vfk = vfk;
	}
	
	// Data members
	
	private String dbName = null;
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	
	private String pkName = null;
	public String getPkName() {
		return pkName;
	}
	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	private String queryParentToChild;
	private String queryChildToParent;
	
	private ArrayList<Integer> seqNo = new ArrayList<Integer>();
	private ArrayList<Integer> nRows = new ArrayList<Integer>();

	/**
	 * Returns the live list rather than a copy, so changes made by a caller are seen by this
	 * relation.
	 */
	public final ArrayList<Integer> getSeqNo() {
		return seqNo;
	}
	public final ArrayList<Integer> getnRows() {
		return nRows;
	}
	
	/**
	 * Indicates if the table relation must be traversed or not.
	 */
	private boolean ignored=false;
	public boolean isIgnored() {
		return ignored;
	}
	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * Indicates if the table relation is virtual or physical.
	 */
	private boolean vfk=false;
	public boolean isVfk() {
		return vfk;
	}
	public void setVfk(boolean vfk) {
		this.vfk = vfk;
	}
		
	public final String getParentToChildQuery() {
		return queryParentToChild;
	}
	public final void setParentToChildQuery(String query1) {
		queryParentToChild = query1;
	}
	public final String getChildToParentQuery() {
		return queryChildToParent;
	}
	public final void setChildToParentQuery(String query2) {
		queryChildToParent = query2;
	}
	public final String getPkFullTableName() {
		return Table.getLongName(getPkTableSchema(), getPkTableName());
	}
	public final String getFkFullTableName() {
		return Table.getLongName(getFkTableSchema(), getFkTableName());
	}
	
	/**
	 * Gets a string representation of this table relation
	 * in the form [DbName.]FKName.PkTable.FkTable, with the foreign key
	 * name put in brackets if it contains a dot.
	 */
	@Override
	public String toString() {
		StringBuffer t = new StringBuffer();
		if (dbName != null) {
			t.append(dbName + ".");
		}
		String name = getName();
		// Brackets keep a dotted key name from being mistaken for the dots that separate the
		// parts. For example, the name "a.b" is written as "[a.b]".
		String safeName = name.contains(".") ? "[" + name + "]" : name;
		t.append(safeName);							// Foreign key name
		t.append(".");
		t.append(getPkFullTableName());	// Primary key table name
		t.append(".");
		t.append(getFkFullTableName());	// Foreign key table name
		return t.toString();
	}
	
	/**
	 * Prints table relation to standard output.
	 */
	public final void print() {
		SystemOut.println("FKName: "+getName()+" from "+getFkFullTableName()+" to "+getPkFullTableName());
		for(Map.Entry<String, String> entry : getRefList()) {
			SystemOut.println("Key: "+entry.getKey()+", value: "+entry.getValue());
		}
	}
	
	/**
	 * Adds sequence number to the list maintained for this table relation.
	 * @param seqNo
	 */
	public final void addSeqNo(int seqNo) {
		this.seqNo.add(seqNo);
	}
	
	/**
	 * Adds number of rows to the list maintained for this table relation.
	 * @param nRows
	 */
	public final void addnRows(int nRows) {
		this.nRows.add(nRows);
	}
	
	/**
	 * Shows the given {@link ArrayList} objects for debugging purposes.
	 * @param f1 The first list to show.
	 * @param f2 The second list to show.
	 */
	private static void showLists(ArrayList<TableRelation> f1, ArrayList<TableRelation> f2) {
		SystemOut.println("First graph has the following "+f1.size()+" table relation(s): ");
		for(TableRelation f : f1) {
			SystemOut.println(f.toString());
		}
		SystemOut.println("Second graph has the following "+f2.size()+" table relation(s): ");
		for(TableRelation f : f2) {
			SystemOut.println(f.toString());
		}	
	}
	
	/**
	 * Compares two sets of TableRelation objects for equality.
	 * @param first First set of table relations.
	 * @param second Second set of table relations.
	 * @return <i>true</i> if both lists contain the same elements.
	 * @throws Exception 
	 */
	public static boolean compareLists(Collection<TableRelation> first, Collection<TableRelation> second) throws Exception {
		// First, convert Collection's to ArrayList's so they can be sorted
		ArrayList<TableRelation> list1 = new ArrayList<TableRelation>(first);
		// Copying leaves the caller's collections in their original order. Neither argument may be
		// null, because the ArrayList constructor rejects it.
		ArrayList<TableRelation> list2 = new ArrayList<TableRelation>(second);
		// Sort both lists
		sort(list1);
		// Both lists must be sorted with the same ordering; otherwise equal sets could pair up
		// mismatched elements.
		sort(list2);
		Iterator<TableRelation> iter1 = list1.iterator();
		Iterator<TableRelation> iter2 = list2.iterator();
		// Pairwise comparison is only meaningful because both lists were sorted by the same
		// ordering, so the result does not depend on input order. Duplicates count, so both
		// collections must hold the same elements the same number of times. Two empty collections
		// compare as equal.
		while(iter1.hasNext() && iter2.hasNext()) {
			TableRelation fk1 = iter1.next(); 
			TableRelation fk2 = iter2.next();
			// compareTo alone does not settle equality here, which is why the column references
			// are checked separately below.
			int i = fk1.compareTo(fk2);
			if(i != 0) {			
				SystemOut.println(
					"Foreign keys "+fk1.getName()+" (from "+fk1.getFkFullTableName()+" to "+fk1.getPkFullTableName()+") and "+
					fk2.getName()+" (from "+fk2.getFkFullTableName()+" to "+fk2.getPkFullTableName()+") differ"
				);
				showLists(list1, list2);
				return false;
			} 
			/*
			 * At this point, both foreign keys compare as equal;
			 * check their column references.
			 */
			int j = compareRefLists(fk1.getRefList(), fk2.getRefList());
			if(j != 0) {
				SystemOut.println(
					"Foreign keys "+fk1.getName()+" (from "+fk1.getFkFullTableName()+" to "+fk1.getPkFullTableName()+") and "+
					fk2.getName()+" (from "+fk2.getFkFullTableName()+" to "+fk2.getPkFullTableName()+") differ in column " +
					"references"
				);
				showLists(list1, list2);
				return false;
			}  
		}
		// Reached only when every pair matched, so any leftover element means the lengths differ.
		if(iter1.hasNext()) {
			SystemOut.println("The first foreign key list contains additional foreign keys");
			showLists(list1, list2);
			return false;
		}
		if(iter2.hasNext()) {
			SystemOut.println("The second foreign key list contains additional foreign keys");
			showLists(list1, list2);
			return false;
		}
		// Both lists have the same length and pairwise equal elements
		return true;
	}
	
	/**
	 * Sorts TableRelation list.
	 * @param list1 List to be sorted.
	 */
	private static void sort(ArrayList<TableRelation> list1) {
		// Uses the natural ordering given by compareTo.
		Collections.sort(list1);
	}
}
