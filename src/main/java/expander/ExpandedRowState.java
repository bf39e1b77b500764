package expander;

import portfoliodata.Descriptor;

/**
 * The data of an expanded row as its update listeners receive it; ExpanderRowData is its one kind.
 */
public interface ExpandedRowState extends Descriptor {
}
