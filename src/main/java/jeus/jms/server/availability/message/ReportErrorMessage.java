/*
 * Admin message with type code -17 and no fields of its own, created either to send or from a
 * received header.
 */
package jeus.jms.server.availability.message;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

public class ReportErrorMessage extends AdminMessage {
	public ReportErrorMessage() {
		super((byte) -17);
	}

	public ReportErrorMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -17);
	}
}
