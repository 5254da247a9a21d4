// Stand-in for the host application server's XML helper; the same as jeus.util.XmlUtils.
package jeus.util.xml;

import jeus.util.XmlUtils;

public class XMLUtils {
	public static void fillDefault(Object bean) {
		XmlUtils.fillDefault(bean);
	}
}
