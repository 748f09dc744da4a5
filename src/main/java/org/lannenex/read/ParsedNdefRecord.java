package org.lannenex.read;

/**
 * All records read from a tag should implement this interface. This interface
 * defines the basic requirements for a parsed record. It's main goal is to
 * provide a common interface that all tag records return in order to simplify
 * the subsequent display and handling of different tag types.
 *
 */
public interface ParsedNdefRecord {

    /**
     * Returns a simple text representation of the {@link ParsedNdefRecord}.
     * <p>Can be used to display the tag's content in a simple way.
     * <p>Note: the returned string may be <tt>null</tt> if the developer
     * decides that it is not possible to create a simple textual representation.
     * 
     * @return A simple text representation.
     */
    String getViewText();
}
