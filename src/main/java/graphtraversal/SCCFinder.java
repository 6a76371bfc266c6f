package graphtraversal;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.HashMap;

/* Class to find all strong connected components of a direct graph */
public class SCCFinder {
    /* global counter, assigned to each vertex in the order it is visited */
    int index = 0;
    /* the array list in which all vertices will be stored */
    ArrayList<ExtendedTable> stack = new ArrayList<ExtendedTable>();
    /* the result list of SCC's */
    ArrayList<ArrayList<ExtendedTable>> SCC = new ArrayList<ArrayList<ExtendedTable>>();
    /* visiting index of each vertex, -1 if not yet visited */
    HashMap <ExtendedTable,Integer> indexHash = new HashMap<ExtendedTable, Integer>();
    /* lowlink is an smallest index found so far to backtrack. */
    HashMap <ExtendedTable,Integer> lowlinkHash = new HashMap<ExtendedTable,Integer>();
    
    /**
     * Only the index maps are reset. index, stack and SCC carry over, so a second call on one
     * instance appends to the earlier result. Only vertices reachable from v are visited.
     */
    public ArrayList<ArrayList<ExtendedTable>> tarjan(ExtendedTable v, DirectedGraph<ExtendedTable, TableRelation> source){
        // set all vertices to undefined: indexHash, lowlinkHash
        for(ExtendedTable node: source.getVertices()){
            indexHash.put(node, -1);
            lowlinkHash.put(node, -1);
        }
        return tarjan_internal(v, source);        
    }
    
    public ArrayList<ArrayList<ExtendedTable>> tarjan_internal(ExtendedTable v, DirectedGraph<ExtendedTable, TableRelation> source){
        indexHash.put(v, index);
        lowlinkHash.put(v, index);
        index++;
        // Index 0 is the top of the stack.
        stack.add(0, v);
        // successors of v, describing the tree context:
        for(ExtendedTable n: source.getSuccessors(v)){
            // has the neighbor n already been visit?
            if(indexHash.get(n) == -1){ // n has not been visited yet
                // Tree edge: v inherits the lowest link reached below n.
                tarjan_internal(n, source);
                lowlinkHash.put(v, Math.min(lowlinkHash.get(v), lowlinkHash.get(n)));
            }else if(stack.contains(n)){
                lowlinkHash.put(v, Math.min(lowlinkHash.get(v), indexHash.get(n)));
            }
        }
        
        // equals is needed because these are Integer objects; == would compare references once
        // values exceed the small-integer cache.
        if(lowlinkHash.get(v).equals(indexHash.get(v))){ //v is the root of the SCC        	
            // create a new array list and store all collected vertices in stack as new SCC 
            // stored in array list of SCC's:
            ArrayList<ExtendedTable> component = new ArrayList<ExtendedTable>();
            ExtendedTable n;
            
            // Pop down to and including v; everything above v on the stack forms its component.
            do{
                n= stack.remove(0); // retrieves and removes the first vertex of the list                
                component.add(n);
            }while(!n.equals(v));
            // add the new found SCC component to the SCC 
            SCC.add(component);            
        }
        // The same SCC list is returned at every recursion level; the top-level call holds all
        // components found.
        return SCC;
    }
}
