/*
 * Builds JMSExceptions of the right subtype from catalogue codes, arguments and causes, and maps
 * checked JMSExceptions to their JMS 2.0 unchecked counterparts. The code-based builder first
 * decides whether a trailing int or short selects the kind, by comparing the argument count with
 * the placeholders in the code's text. It then formats the text with the remaining arguments,
 * picks the subtype in create and attaches a Throwable argument through link. Exceptions built
 * from a code carry that code in decimal as their error code.
 */
package jeus.jms.common.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.IllegalStateException;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidClientIDRuntimeException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidDestinationRuntimeException;
import javax.jms.InvalidSelectorException;
import javax.jms.InvalidSelectorRuntimeException;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.JMSSecurityRuntimeException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageNotWriteableRuntimeException;
import javax.jms.ResourceAllocationException;
import javax.jms.ResourceAllocationRuntimeException;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionInProgressRuntimeException;
import javax.jms.TransactionRolledBackException;
import javax.jms.TransactionRolledBackRuntimeException;

import jeus.util.ErrorMsgManager;

/**
 * Builds JMSExceptions from the message catalogues. The arguments fill the placeholders of the
 * code's text. One argument more than the text has placeholders, given as an int or a short,
 * picks the kind of exception:
 * 1 IllegalState, 2 TransactionInProgress, 3 InvalidDestination, 4 InvalidSelector, 5 MessageNotReadable,
 * 6 MessageNotWriteable, 7 MessageEOF, 8 MessageFormat, 11 ResourceAllocation, 12 JMSSecurity;
 * any other kind gives a plain JMSException. A Throwable among the arguments becomes the linked
 * exception.
 */
public class JMSExceptionFactory {
	/**
	 * Matches {n} and {n,...} forms; group 1 holds the argument index.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)[^}]*\\}");

	public static JMSException createJMSException(int code, Object... args) {
		// A null varargs array is treated as no arguments, so no kind is taken and no cause is
		// linked.
		Object[] params = args == null ? new Object[0] : args;
		int kind = 0;
		if (params.length > 0) {
			Object last = params[params.length - 1];
			// Only an argument beyond the highest placeholder counts as a kind. For text "Queue
			// {0} not found" with args ("q1", 3), 2 > 1, so the kind is 3 and "q1" alone fills the
			// text. With args (3) alone, 1 > 1 fails, so 3 fills {0} and a plain JMSException
			// results.
			if ((last instanceof Integer || last instanceof Short)
					&& params.length > countPlaceholders(ErrorMsgManager.getLocalizedString(code, new Object[0]))) {
				kind = ((Number) last).intValue();
				params = Arrays.copyOf(params, params.length - 1);
			}
		}
		JMSException ex = create(kind, ErrorMsgManager.getLocalizedString(code, params), String.valueOf(code));
		// Scans from the end, so when several Throwables are passed, the last one becomes the
		// cause.
		for (int i = params.length - 1; i >= 0; i--) {
			if (params[i] instanceof Throwable) {
				link(ex, (Throwable) params[i]);
				break;
			}
		}
		return ex;
	}

	public static JMSException createJMSException(String message, Throwable cause) {
		JMSException ex = new JMSException(message);
		link(ex, cause);
		return ex;
	}

	public static JMSException createJMSException(Throwable cause) {
		if (cause instanceof JMSException)
			return (JMSException) cause;
		// A JMSException is returned unchanged. Anything else is wrapped with its toString as the
		// message, and null gives a JMSException with a null message and no cause.
		return createJMSException(cause == null ? null : cause.toString(), cause);
	}

	/**
	 * The JMS 2.0 unchecked counterpart of the exception, with the same message and error code.
	 */
	public static JMSRuntimeException toRuntimeException(JMSException e) {
		String m = e.getMessage();
		String c = e.getErrorCode();
		JMSRuntimeException re;
		// Kinds without a runtime counterpart here, such as MessageNotReadable and MessageEOF,
		// fall through to the plain JMSRuntimeException; in every case the original is kept as the
		// cause.
		if (e instanceof IllegalStateException)
			re = new IllegalStateRuntimeException(m, c, e);
		else if (e instanceof InvalidClientIDException)
			re = new InvalidClientIDRuntimeException(m, c, e);
		else if (e instanceof InvalidDestinationException)
			re = new InvalidDestinationRuntimeException(m, c, e);
		else if (e instanceof InvalidSelectorException)
			re = new InvalidSelectorRuntimeException(m, c, e);
		else if (e instanceof JMSSecurityException)
			re = new JMSSecurityRuntimeException(m, c, e);
		else if (e instanceof MessageFormatException)
			re = new MessageFormatRuntimeException(m, c, e);
		else if (e instanceof MessageNotWriteableException)
			re = new MessageNotWriteableRuntimeException(m, c, e);
		else if (e instanceof ResourceAllocationException)
			re = new ResourceAllocationRuntimeException(m, c, e);
		else if (e instanceof TransactionInProgressException)
			re = new TransactionInProgressRuntimeException(m, c, e);
		else if (e instanceof TransactionRolledBackException)
			re = new TransactionRolledBackRuntimeException(m, c, e);
		else
			re = new JMSRuntimeException(m, c, e);
		return re;
	}

	private static JMSException create(int kind, String message, String code) {
		switch (kind) {
		case 1:
			return new IllegalStateException(message, code);
		case 2:
			return new TransactionInProgressException(message, code);
		case 3:
			return new InvalidDestinationException(message, code);
		case 4:
			return new InvalidSelectorException(message, code);
		case 5:
			return new MessageNotReadableException(message, code);
		case 6:
			return new MessageNotWriteableException(message, code);
		case 7:
			return new MessageEOFException(message, code);
		case 8:
			return new MessageFormatException(message, code);
		case 11:
			return new ResourceAllocationException(message, code);
		case 12:
			return new JMSSecurityException(message, code);
		// Kind 0, which means no selector was given, as well as 9, 10 and any other unlisted value
		// ends here.
		default:
			return new JMSException(message, code);
		}
	}

	private static int countPlaceholders(String text) {
		int count = 0;
		if (text != null) {
			Matcher m = PLACEHOLDER.matcher(text);
			// Counts up to the highest index plus one, not the number of matches: "{0} of {2}"
			// gives 3, while a repeated {0} still gives 1.
			while (m.find())
				count = Math.max(count, Integer.parseInt(m.group(1)) + 1);
		}
		return count;
	}

	private static void link(JMSException ex, Throwable cause) {
		if (cause == null)
			return;
		// An Error is set only as the cause, because the linked exception accepts just an
		// Exception. initCause throws if the exception already has a cause.
		if (cause instanceof Exception)
			ex.setLinkedException((Exception) cause);
		ex.initCause(cause);
	}
}
