/*
 * Shared base for secondary indexes: flags set through setters answer mayUpdateOperation and
 * mayDuplicateColumnInOnePut. copyAndRemoveDuplicateColumn cuts a Put down to one cell per column,
 * and two helpers test whether a Delete or Put touches a Column. Subclasses supply parseMainRow.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;

/**
 * Base secondary index.
 */
public abstract class BaseSecondaryIndex implements SecondaryIndex {
	
	  /**
	   * Returned by mayDuplicateColumnInOnePut; defaults to true until setDCOP is called.
	   */
	  protected boolean dcop = true;
	  
	  /**
	   * Returned by mayUpdateOperation for every Put, whatever its contents; defaults to true.
	   */
	  protected boolean update = true;
	  
	  
	  public void setUpdate(boolean isUpdate) {
		  this.update = isUpdate;
	  }
	  
	  public void setDCOP(boolean dcop) {
		  this.dcop = dcop;
	  }

	  protected boolean mayDuplicateColumnInOnePut()
	  {
		    return dcop;
	  }
	  
	  @Override
	  public boolean mayUpdateOperation(Put put) {
		    return update;
	  }
	  
	  // -------------------------------------------------------------------------
	  
	  /**
	   * @return get name
	   */
	  public String getName() {
	    return this.getClass().getName();
	  }
	  
	  // -------------------------------------------------------------------------
	  
	  /**
	   * <duplicate column operation>
	   */
	  @Override
	  public Put copyAndRemoveDuplicateColumn(Put put) throws IOException {
	    // only select the newest column
	    Put copyPut = new Put(put.getRow());
	    for (Map.Entry<byte[], List<Cell>> entry : put.getFamilyCellMap().entrySet()) {
	    	// KeyValue.COMPARATOR orders by row, family, qualifier, then newest timestamp first,
	    	// so the cells of one column sit together with the newest leading.
	    	TreeSet<Cell> kvSet = new TreeSet<Cell>(KeyValue.COMPARATOR);
	    	for (Cell kv : entry.getValue()) {
	    		// Removing before adding lets a later cell that compares equal replace the earlier
	    		// one, since TreeSet.add would otherwise keep the existing element.
	    		if (kvSet.contains(kv)) {
	    			kvSet.remove(kv);
	    		}
	    		kvSet.add(kv);
	    	}
	    	Cell lastKV = null;
	    	for (Cell kv : kvSet) {
	    		// Keeps only the first cell of each family and qualifier run; for cells stamped 5
	    		// and 3 on one column, only the one stamped 5 is copied.
	    		if (lastKV == null || !CellUtil.matchingFamily(kv, lastKV) ||
	    				!CellUtil.matchingQualifier(kv, lastKV)) {
	    			copyPut.add(kv);
	    			lastKV = kv;
                }
	    	}
	    }
	    return copyPut;
	  }
	  
	  /**
	   * <update original mutation operation>
	   */
	  @Override
	  public void transformOriginalMutation(Mutation m) {
	  }
	  
	  // -------------------------------------------------------------------------
	  
	  /**
	   * get the main table rowkey given a region column
	   * @param region column
	   * @return rowkey
	   */
	  @Override
	  abstract public byte[] parseMainRow(final Cell column);
	  
	// -------------------------------------------------------------------------
	  protected boolean isDeleteCoverColumn(Delete delete, Column column) {
	    // A Delete with no cells removes the whole row, so it covers every column.
	    if (delete.getFamilyCellMap().isEmpty()) {
	      return true;
	    }
	    if (!delete.get(column.getFamily(), column.getQualifier()).isEmpty()) {
		    return true;
	    }
	    // Only the first cell in the family's list is tested for the DeleteFamily type.
	    if (delete.getFamilyCellMap().containsKey(column.getFamily())
	    		&& CellUtil.isDeleteFamily(delete.getFamilyCellMap().get(column.getFamily()).get(0))) {
	      return true;
	    }
	    
	    return false;
	  }
	  
	  protected boolean isPutCoverColumn(Put put, Column column) {
	    if (put.has(column.getFamily(), column.getQualifier())) {
	      return true;
	    }
	    return false;
	  }
}
