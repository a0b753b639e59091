/**
 * Parses a binary table loaded from /data. A header gives the column and row counts and the byte
 * width of each numeric column. Fixed-size numeric rows follow, and semicolon-separated UTF-8 text
 * after them fills up to four string columns. getInt takes row then column, while getString takes
 * column then row.
 */
public final class DataTable {
	public String[][] strings;
	int columnCount;
	int rowSize;
	int rowCount;
	byte[] columnSizes;
	public byte[] data;
	int dataOffset;
	int numericColumns;
	int stringColumns;

	public DataTable(String path) {
		this.data = AppState.loadBytes("/data" + path);
		this.columnCount = ((this.data[0] << 8) | (this.data[1] & 0xff));
		this.rowCount = ((this.data[2] << 8) | (this.data[3] & 0xff));
		this.numericColumns = this.data[4];
		this.columnSizes = new byte[this.numericColumns];
		this.dataOffset = (5 + this.numericColumns);
		int i = 0;
		while (i < this.columnSizes.length) {
			this.columnSizes[i] = this.data[(i + 5)];
			this.rowSize += this.columnSizes[i];
			i++;
		}
		this.stringColumns = this.columnCount - this.numericColumns;
		// Text starts after the header, the size table and rowCount rows, plus two skipped bytes.
		// Example: sizes 1, 2, 4 and 10 rows give 5+3+70+2 = 80.
		int textOffset = 5 + this.numericColumns + this.rowCount * this.rowSize + 2;
		try {
			int textLength = this.data.length - textOffset;
			if (textLength > 0) {
				String text = new String(this.data, textOffset, textLength, "UTF-8");
				this.strings = new String[this.stringColumns][this.rowCount];
				// Only counts 1 to 4 are filled; any other count leaves every entry null.
				switch (this.stringColumns) {
				case 1:
					AppState.splitFields(text, this.strings[0], null, null, null, ';');
					break;
				case 2:
					AppState.splitFields(text, this.strings[0], this.strings[1], null, null, ';');
					break;
				case 3:
					AppState.splitFields(text, this.strings[0], this.strings[1], this.strings[2], null, ';');
					break;
				case 4:
					AppState.splitFields(text, this.strings[0], this.strings[1], this.strings[2], this.strings[3], ';');
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int indexOf(String value) {
		if (this.strings == null) return -1;
		// Columns are scanned in order, and the row of the first match is returned, not its
		// column.
		for (int i = 0; i < this.strings.length; i++)
			for (int row = 0; row < this.strings[i].length; row++)
				if (this.strings[i][row] != null && this.strings[i][row].equals(value)) return row;
		return -1;
	}

	public final String getString(int column, int row) {
		if (this.strings == null) return null;
		if (column < 0 || row < 0 || column >= this.strings.length || row >= this.strings[column].length) return null;
		return this.strings[column][row];
	}

	public final int getInt(int row, int column) {
		int offset = columnOffset(column) + row * this.rowSize;
		offset += this.dataOffset;
		int value = 0;
		// Sizes 1 and 2 are sign-extended. Example: sizes 1, 2, 4, column 2, row 3 give
		// 3+21+dataOffset 8 = byte 32. Other sizes return 0.
		switch (this.columnSizes[column]) {
		case 1:
			value = this.data[offset];
			break;
		case 2:
			value = (this.data[offset] << 8) | (this.data[(offset + 1)] & 0xff);
			break;
		case 4:
			value = (((this.data[offset] & 0xff) << 24) | ((this.data[(offset + 1)] & 0xff) << 16) | ((this.data[(offset + 2)] & 0xff) << 8) | (this.data[(offset + 3)] & 0xff));
		}
		return value;
	}

	private int columnOffset(int column) {
		int offset = 0;
		for (int i = 0; i < this.columnSizes.length; i++) {
			if (i == column) return offset;
			offset += this.columnSizes[i];
		}
		return 0;
	}
}
