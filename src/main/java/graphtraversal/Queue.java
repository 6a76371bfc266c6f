/*
 * Holds a mutable pair of ExtendedTables, the from and to ends of a step, which
 * ChildrenCallback.function receives as its queue argument. Both ends can be replaced after
 * construction.
 */
package graphtraversal;

public class Queue {
	private ExtendedTable fromTbl;
	private ExtendedTable toTbl;

	public Queue(final ExtendedTable from, final ExtendedTable to) {
		this.fromTbl = from;
		this.toTbl = to;
	}

	public final ExtendedTable getFromTbl() {
		return fromTbl;
	}

	public final void setFromTbl(final ExtendedTable fromTbl) {
		this.fromTbl = fromTbl;
	}

	public final ExtendedTable getToTbl() {
		return toTbl;
	}

	public final void setToTbl(final ExtendedTable toTbl) {
		this.toTbl = toTbl;
	}
}
