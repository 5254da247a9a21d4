// Stand-in for the host application server's string helpers used by the JMS code.
package jeus.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
	public static final String lineSeparator = System.getProperty("line.separator");

	private StringUtil() {
	}

	/** The comma-separated items of the text, trimmed, empty ones left out. */
	public static List<String> toList(String text) {
		List<String> list = new ArrayList<String>();
		if (text == null)
			return list;
		for (String item : text.split(",")) {
			item = item.trim();
			if (item.length() > 0)
				list.add(item);
		}
		return list;
	}
}
