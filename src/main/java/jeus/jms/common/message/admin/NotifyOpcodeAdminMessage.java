/*
 * Admin message base that, on reconnect, marks itself ignored unless it is a request message;
 * request messages are left untouched.
 */
package jeus.jms.common.message.admin;

import jeus.jms.common.JMSRequestableEntry;
import jeus.jms.common.message.MetaHeader;

public class NotifyOpcodeAdminMessage extends AdminMessage {
	public NotifyOpcodeAdminMessage(byte opcode) {
		super(opcode);
	}
	
	public NotifyOpcodeAdminMessage(MetaHeader header, byte opcode) {
		super(header, opcode);
	}
	
	@Override
	public void onReconnect(JMSRequestableEntry entry) {
		if (!isRequestMessage()) {
			setIgnored(true);
		}
	}
}
