// Stand-in for the host application server's console: the template that prints a command's
// result as text: its message, then each table (title, header, column names unless the table
// hides them, rows in aligned columns, footer), then its post message.
package jeus.tool.console.template;

import java.io.PrintStream;

import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

public class TableTemplate {
	public void print(Result result, PrintStream out) {
		if (result.getMessage() != null)
			out.println(result.getMessage());
		for (TabularData table : result.getData())
			print(table, out);
		if (result.getPostMessage() != null)
			out.println(result.getPostMessage());
	}

	private void print(TabularData table, PrintStream out) {
		if (table.getTitle() != null)
			out.println(table.getTitle());
		if (table.getHeader() != null)
			out.println(table.getHeader());
		String[] names = table.getDisplayNames();
		int columns = names.length;
		for (Object[] row : table.getRows())
			columns = Math.max(columns, row.length);
		int[] widths = new int[columns];
		if (table.isPrintColumn())
			measure(names, widths);
		for (Object[] row : table.getRows())
			measure(row, widths);
		StringBuilder line = new StringBuilder("+");
		for (int width : widths)
			line.append(repeat('-', width + 2)).append('+');
		out.println(line);
		if (table.isPrintColumn()) {
			out.println(row(names, widths));
			out.println(line);
		}
		for (Object[] row : table.getRows())
			out.println(row(row, widths));
		out.println(line);
		if (table.getFooter() != null)
			out.println(table.getFooter());
	}

	private static void measure(Object[] cells, int[] widths) {
		for (int i = 0; i < cells.length; i++)
			widths[i] = Math.max(widths[i], String.valueOf(cells[i]).length());
	}

	private static String row(Object[] cells, int[] widths) {
		StringBuilder b = new StringBuilder("|");
		for (int i = 0; i < widths.length; i++) {
			String cell = i < cells.length ? String.valueOf(cells[i]) : "";
			b.append(' ').append(cell).append(repeat(' ', widths[i] - cell.length() + 1)).append('|');
		}
		return b.toString();
	}

	private static String repeat(char c, int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++)
			b.append(c);
		return b.toString();
	}
}
