/*
 * Keeps weighted string values, ordered and de-duplicated by value, and draws one at random with
 * probability proportional to its weight unless a fixed value overrides the draw. Contents come
 * from add and remove or from a gzip-compressed protobuf file read by restoreFromFile and written
 * by saveToFile, through deserialize and serialize. Every change to the items clears randSetup, so
 * the next random call rebuilds the cumulative-weight map before drawing.
 */
package telnerex.datamasking;

import com.google.protobuf.CodedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utilities.SystemOut;

/*
 * A Dictionary contains a set of DictionaryItems with weight values.
 */
public class Dictionary {
	
	public String getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(String fixedValue) {
		this.fixedValue = fixedValue;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}	
	
	/**
	 * Returns a new list in value order; changing the list leaves the dictionary alone, but the
	 * items in it are the same objects.
	 */
	public ArrayList<DictionaryItem> getItems() {
		ArrayList<DictionaryItem> a = new ArrayList<DictionaryItem>();
		
		for (DictionaryItem i : items) {
			a.add(i);
		}
		return a;
	}
	
	public void clear() {
		randSetup = false;
		items.clear();
	}
	
	/**
	 * Returns false and keeps the existing item when one with the same value is already present,
	 * because items compare by value only.
	 */
	public boolean add(DictionaryItem i) {
		randSetup = false;
		return items.add(i);
	}
	
	public boolean remove(DictionaryItem i)  {
		randSetup = false;
		return items.remove(i);
	}
	
	/**
	 * Name and version must be non-null, since protobuf builders reject null strings.
	 */
	protected DictionaryPB.Dictionary serialize() {
		DictionaryPB.Dictionary.Builder pb = DictionaryPB.Dictionary.newBuilder();
		
		pb.setName(name);
		pb.setVersion(version);
		
		for (DictionaryItem i : items) {
			DictionaryPB.Item.Builder ib = DictionaryPB.Item.newBuilder();
			ib.setValue(i.getValue());
			ib.setWeight(i.getWeight());
			pb.addItems(ib);
		}
		return pb.build();
	}
	
	protected void deserialize(DictionaryPB.Dictionary ser) {
		clear();
		name = ser.getName();
		version = ser.getVersion();
		
		List<DictionaryPB.Item> itemsList = ser.getItemsList();
		for (DictionaryPB.Item i : itemsList) {
			DictionaryItem ditem = new DictionaryItem(i.getValue(), i.getWeight());
			add(ditem);
		}
		
	}	
	
	// restoreFromFile replaces the old contents of the dictionary.
	public void restoreFromFile(String fname) throws FileNotFoundException, IOException {
		randSetup = false;
		FileInputStream fis = null;
		GZIPInputStream gis = null;
				
		// A name such as "names" becomes "names.cvds"; one already ending in the extension is used
		// as is.
		if (!fname.endsWith(extension)) {
			fname += extension;
		}
		
		File file = new File(fname);
		try {
			fis = new FileInputStream(file);			
			gis = new GZIPInputStream(fis);
			CodedInputStream ip = CodedInputStream.newInstance(gis);
			// Raises protobuf's default message size limit so large dictionaries can still be
			// parsed.
			ip.setSizeLimit(Integer.MAX_VALUE);
			DictionaryPB.Dictionary ser = DictionaryPB.Dictionary.parseFrom(ip);
			// Runs only after parsing succeeds, so a failed read leaves the old items in place.
			deserialize(ser);
		} finally {
			if (gis != null) {gis.close();}
			if (fis != null) {fis.close();}
		}
		
	}
	
	public void saveToFile(String fname) throws Throwable {
		DictionaryPB.Dictionary d = serialize();		
		String fullpath = fname.endsWith(extension) ? fname : fname + extension;
		saveSerializationToFile(d, fullpath);
	}
	
	/**
	 * Maps each item to the running weight total before it: items A (weight 1) and B (weight 3)
	 * give keys 0 and 1 with sum 4. An item of weight 0 shares its key with the next item, which
	 * overwrites it, so it is never drawn.
	 */
	protected void setupRand() {
		tr = new TreeMap<Float, DictionaryItem>();
		sum = 0f;
		for (DictionaryItem item : items) {
			tr.put(sum, item);
			sum += item.getWeight();
		}
		randSetup = true;
	}
	
	public String random() {
		if (fixedValue != null) {
			return fixedValue;
		}
		if (items.size() == 0) {
			return "";
		}
		
		if (!randSetup) {
			setupRand();
		}
		
		// Scales the draw to the total weight; in the example above a draw of 0.625 gives 2.5,
		// whose floor key 1 selects B.
		double d = pr.uniform();
		d *= sum;

		Map.Entry<Float, DictionaryItem> e = tr.floorEntry((float) d);
		
		// Falls back to the last item when no key lies at or below the scaled draw.
		if (e == null) {
			e = tr.lastEntry();
			
		}
		return e.getValue().getValue();
	}
	
	/*
	 * Fields	
	 */
	
	protected TreeSet<DictionaryItem> items = new TreeSet<DictionaryItem>();
	protected String name;
	protected String version = "1.0";
	/**
	 * When non-null, random returns this value without drawing, even if the dictionary is empty.
	 */
	protected String fixedValue = null;
	
	protected static final String extension = ".cvds";
	
	protected PseudoRandom pr = new PseudoRandom(false);
	
	//This flag indicates if the data structures for randomization
	//have been prepared. It is necessary to do this before getting a random.
	//After that, calls to method random can be really fast.
	protected boolean randSetup = false;
	
	protected TreeMap<Float, DictionaryItem> tr;
	protected float sum = 0f;
	
	protected void saveSerializationToFile(DictionaryPB.Dictionary ser, String fname) throws Throwable {
		FileOutputStream fis = null;
		GZIPOutputStream gis = null;
		File file = new File(fname);
		try {
			
			fis = new FileOutputStream(file);			
			gis = new GZIPOutputStream(fis);
			ser.writeTo(gis);
		} catch (Throwable t) {
			SystemOut.println("Caught " + t + " writing to " + fname);
			throw t;
		} finally {				
			try {
				if (gis != null) {gis.close();}			
				if (fis != null) {fis.close();}
			} catch (Throwable t) {
				SystemOut.println("Caught " + t + " while closing " + fname);
				throw t;
			}
			
		}
	}	
}
