// Stand-in for the host application server's console: a table of a command's result, with a
// title, a header, column names, rows and a footer. Message codes are resolved from the
// catalogues; a row added with a key is printed like any other.
package jeus.tool.console.model;

import java.util.ArrayList;
import java.util.List;

import jeus.util.message.JeusMessageBundles;

public class TabularData {
	private String title;
	private String header;
	private String footer;
	private String[] displayNames = new String[0];
	private boolean printColumn = true;
	private final List<Object[]> rows = new ArrayList<Object[]>();

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitle(int code) {
		title = JeusMessageBundles.getMessage(code);
	}

	public void setTitle(int code, Object... args) {
		title = JeusMessageBundles.getMessage(code, args);
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setHeader(int code) {
		header = JeusMessageBundles.getMessage(code);
	}

	public void setHeader(int code, Object[] args) {
		header = JeusMessageBundles.getMessage(code, args);
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public void setFooter(int code) {
		footer = JeusMessageBundles.getMessage(code);
	}

	public void setDisplayNames(int[] codes) {
		displayNames = new String[codes.length];
		for (int i = 0; i < codes.length; i++)
			displayNames[i] = JeusMessageBundles.getMessage(codes[i]);
	}

	public void setPrintColumn(boolean printColumn) {
		this.printColumn = printColumn;
	}

	public void addRow(Object... row) {
		rows.add(row);
	}

	public void addRowWithKey(String key, Object... row) {
		rows.add(row);
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public String getTitle() {
		return title;
	}

	public String getHeader() {
		return header;
	}

	public String getFooter() {
		return footer;
	}

	public String[] getDisplayNames() {
		return displayNames;
	}

	public boolean isPrintColumn() {
		return printColumn;
	}
}
