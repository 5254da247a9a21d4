// Stand-in for the host application server's message-catalogue base class: the JeusMessage_*
// catalogues extend it; ErrorMsgManager numbers their fields.
package jeus.util.message;

import java.io.Serializable;

public class JeusMessage implements Serializable {
	private static final long serialVersionUID = 1L;
}
