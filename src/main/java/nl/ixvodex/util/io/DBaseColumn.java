package nl.ixvodex.util.io;

/**
 * A column of a dBase table written by {@link DBaseFileWriter}: its field descriptor and its
 * place in a row.
 */
public class DBaseColumn {
	/**
	 * The name is kept as given; writeHeader cuts it to 10 ASCII bytes.
	 */
	final String name;
	final char type;
	/**
	 * length and decimals are each written as one byte of the field descriptor.
	 */
	final int length;
	final int decimals;
	// position in the row bytes, after the deletion flag
	final int offset;

	DBaseColumn(String name, char type, int length, int decimals, int offset) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.decimals = decimals;
		this.offset = offset;
	}
}
