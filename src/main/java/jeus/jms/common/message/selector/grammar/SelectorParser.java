/*
 * Turns a selector string into a tree of Node objects that is evaluated once for each message.
 * tokenize first cuts the whole string into tokens ending in an END token. A recursive-descent
 * chain then consumes them by precedence: orExpression calls andExpression, then notExpression,
 * predicate, sum, product, unary and primary, each level binding tighter. Kind checks on nodes
 * reject mistyped selectors at parse time, while message values are read only in evaluate. The
 * selector, tokens and position live in fields, so an instance parses one selector at a time.
 */
package jeus.jms.common.message.selector.grammar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

import jeus.jms.common.message.selector.BooleanExpression;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;

/**
 * Parses a JMS message selector: the SQL-92 conditional subset of the JMS specification. It knows
 * string, exact and approximate numeric and boolean literals; identifiers naming a property or one
 * of the headers JMSDeliveryMode, JMSPriority, JMSMessageID, JMSTimestamp, JMSCorrelationID and
 * JMSType; the comparisons = &lt;&gt; &lt; &lt;= &gt; &gt;=; + - * / and unary signs; NOT, AND,
 * OR; [NOT] BETWEEN, [NOT] IN, [NOT] LIKE with ESCAPE, and IS [NOT] NULL. Keywords are case
 * insensitive, identifiers are not. Values are three-valued: a missing property makes a condition
 * UNKNOWN, and comparing values of different kinds is FALSE. A malformed selector throws
 * InvalidSelectorException.
 */
public class SelectorParser {
	/**
	 * tokenize turns these words into upper-case KEYWORD tokens whatever their case, so a property
	 * cannot be named by any of them.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("NOT", "AND", "OR", "BETWEEN",
			"LIKE", "IN", "IS", "NULL", "TRUE", "FALSE", "ESCAPE"));

	// static kinds of expressions
	private static final int ANY = 0, BOOLEAN = 1, NUMERIC = 2, STRING = 3;

	// token kinds
	private static final int END = 0, NAME = 1, TEXT = 2, NUMBER = 3, SYMBOL = 4, KEYWORD = 5;

	/**
	 * Kept only so that error can quote the selector.
	 */
	private String selector;
	private List<Token> tokens;
	/**
	 * Index of the next token; next and the accept methods never move past the END token.
	 */
	private int position;

	/**
	 * Returns null for a null or blank selector, which selects every message.
	 */
	public BooleanExpression parse(String selector) throws InvalidSelectorException {
		// Because of trim, a selector made only of spaces also selects every message.
		if (selector == null || selector.trim().length() == 0)
			return null;
		this.selector = selector;
		this.tokens = tokenize(selector);
		this.position = 0;
		final Node condition = orExpression();
		// A parse has to use every token; in 'a = 1 b', orExpression stops at b, which is refused
		// here.
		if (peek().kind != END)
			throw error("unexpected " + peek().text);
		// The top node must be a condition, so '1 + 2' parses but is refused as NUMERIC; a lone
		// identifier has kind ANY and passes.
		requireCondition(condition);
		return new BooleanExpression() {
			public boolean matches(Message message) {
				// UNKNOWN (null) and FALSE both give false, and so does an identifier whose value
				// is not a Boolean.
				return Boolean.TRUE.equals(condition.evaluate(message));
			}
		};
	}

	// ---------------------------------------------------------------- grammar

	private Node orExpression() throws InvalidSelectorException {
		Node left = andExpression();
		while (acceptKeyword("OR")) {
			// The loop builds a left-leaning chain, so 'a OR b OR c' becomes ((a OR b) OR c).
			final Node a = requireCondition(left), b = requireCondition(andExpression());
			left = new Node(BOOLEAN) {
				Object evaluate(Message m) {
					// Three-valued OR: TRUE wins even against UNKNOWN, and b is not evaluated when
					// a is TRUE. Otherwise any UNKNOWN side gives UNKNOWN, so FALSE OR UNKNOWN is
					// UNKNOWN.
					Boolean x = toBoolean(a.evaluate(m));
					if (Boolean.TRUE.equals(x))
						return Boolean.TRUE;
					Boolean y = toBoolean(b.evaluate(m));
					if (Boolean.TRUE.equals(y))
						return Boolean.TRUE;
					return x == null || y == null ? null : Boolean.FALSE;
				}
			};
		}
		return left;
	}

	private Node andExpression() throws InvalidSelectorException {
		Node left = notExpression();
		while (acceptKeyword("AND")) {
			final Node a = requireCondition(left), b = requireCondition(notExpression());
			left = new Node(BOOLEAN) {
				Object evaluate(Message m) {
					// The mirror of OR: FALSE wins even against UNKNOWN and skips b, while TRUE
					// AND UNKNOWN is UNKNOWN.
					Boolean x = toBoolean(a.evaluate(m));
					if (Boolean.FALSE.equals(x))
						return Boolean.FALSE;
					Boolean y = toBoolean(b.evaluate(m));
					if (Boolean.FALSE.equals(y))
						return Boolean.FALSE;
					return x == null || y == null ? null : Boolean.TRUE;
				}
			};
		}
		return left;
	}

	private Node notExpression() throws InvalidSelectorException {
		// NOT recurses into itself, so NOT NOT a is accepted; it binds looser than comparisons, so
		// NOT a = b negates the whole comparison.
		if (acceptKeyword("NOT"))
			return not(requireCondition(notExpression()));
		return predicate();
	}

	private Node predicate() throws InvalidSelectorException {
		final Node left = sum();
		Token token = peek();
		// Only one comparison is taken per predicate. In 'a = b = c' the second = is left over,
		// and parse then refuses it as a trailing token.
		if (token.kind == SYMBOL && isComparison(token.text)) {
			position++;
			return comparison(token.text, left, sum());
		}
		if (acceptKeyword("IS")) {
			boolean negated = acceptKeyword("NOT");
			expectKeyword("NULL");
			// IS NULL only applies to an identifier. It is TRUE exactly when the value is null, so
			// it is never UNKNOWN.
			requireIdentifier(left);
			Node isNull = new Node(BOOLEAN) {
				Object evaluate(Message m) {
					return Boolean.valueOf(left.evaluate(m) == null);
				}
			};
			return negated ? not(isNull) : isNull;
		}
		// This is the infix NOT of 'a NOT LIKE ...'; it has to be followed by BETWEEN, IN or LIKE.
		boolean negated = acceptKeyword("NOT");
		Node result;
		if (acceptKeyword("BETWEEN")) {
			Node low = sum();
			expectKeyword("AND");
			Node high = sum();
			// BETWEEN is rewritten as two comparisons, so both bounds must be numeric; with p = 7,
			// 'p BETWEEN 1 AND 5' is TRUE AND FALSE, which is FALSE. Its own AND is consumed here,
			// so a later AND still reaches andExpression.
			result = and(comparison(">=", left, low), comparison("<=", left, high));
		} else if (acceptKeyword("IN")) {
			result = in(left);
		} else if (acceptKeyword("LIKE")) {
			result = like(left);
		} else {
			if (negated)
				throw error("BETWEEN, IN or LIKE expected after NOT");
			return left;
		}
		// NOT over UNKNOWN stays UNKNOWN, so a missing property fails both 'p IN (...)' and 'p NOT
		// IN (...)'.
		return negated ? not(result) : result;
	}

	private Node in(final Node left) throws InvalidSelectorException {
		requireIdentifier(left);
		expectSymbol("(");
		final List<String> values = new ArrayList<String>();
		// The list needs at least one entry, and every entry must be a string literal.
		do {
			Token token = next();
			if (token.kind != TEXT)
				throw error("string literal expected in IN");
			values.add((String) token.value);
		} while (acceptSymbol(","));
		expectSymbol(")");
		return new Node(BOOLEAN) {
			Object evaluate(Message m) {
				Object value = left.evaluate(m);
				// A missing property is UNKNOWN, while a value that is not a String is FALSE.
				if (value == null)
					return null;
				return Boolean.valueOf(value instanceof String && values.contains(value));
			}
		};
	}

	private Node like(final Node left) throws InvalidSelectorException {
		requireIdentifier(left);
		Token token = next();
		if (token.kind != TEXT)
			throw error("string literal expected after LIKE");
		String patternText = (String) token.value;
		Character escape = null;
		if (acceptKeyword("ESCAPE")) {
			Token escapeToken = next();
			if (escapeToken.kind != TEXT || ((String) escapeToken.value).length() != 1)
				throw error("ESCAPE needs one character");
			escape = ((String) escapeToken.value).charAt(0);
		}
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < patternText.length(); i++) {
			char c = patternText.charAt(i);
			// The character after the escape is kept literally even when it is % or _. For
			// example, '10!%%' ESCAPE '!' becomes a literal 10, a literal %, then .*.
			if (escape != null && c == escape.charValue()) {
				if (++i == patternText.length())
					throw error("LIKE pattern ends with its escape character");
				regex.append(Pattern.quote(String.valueOf(patternText.charAt(i))));
			} else if (c == '_') {
				regex.append('.');
			} else if (c == '%') {
				regex.append(".*");
			} else {
				// Every other character is quoted, so characters special to regular expressions
				// match only themselves.
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets _ and % match line breaks too. matches() needs the whole value to fit, so
		// 'ab%' matches abc but not xabc.
		final Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		return new Node(BOOLEAN) {
			Object evaluate(Message m) {
				Object value = left.evaluate(m);
				if (value == null)
					return null;
				return Boolean.valueOf(value instanceof String && pattern.matcher((String) value).matches());
			}
		};
	}

	private Node sum() throws InvalidSelectorException {
		Node left = product();
		// Left-associative: '10 - 2 - 3' builds (10 - 2) - 3, which is 5.
		while (peek().kind == SYMBOL && (peek().text.equals("+") || peek().text.equals("-")))
			left = arithmetic(next().text.charAt(0), left, product());
		return left;
	}

	private Node product() throws InvalidSelectorException {
		Node left = unary();
		// sum calls product for each operand, so * and / bind tighter: '1 + 2 * 3' is 1 + (2 * 3)
		// = 7.
		while (peek().kind == SYMBOL && (peek().text.equals("*") || peek().text.equals("/")))
			left = arithmetic(next().text.charAt(0), left, unary());
		return left;
	}

	private Node unary() throws InvalidSelectorException {
		if (acceptSymbol("+"))
			return requireNumeric(unary());
		if (acceptSymbol("-")) {
			final Node operand = requireNumeric(unary());
			return new Node(NUMERIC) {
				Object evaluate(Message m) {
					Object v = operand.evaluate(m);
					// Negation keeps the operand's type; any other value, null included, gives
					// UNKNOWN.
					if (v instanceof Long)
						return Long.valueOf(-((Long) v).longValue());
					if (v instanceof Double)
						return Double.valueOf(-((Double) v).doubleValue());
					return null;
				}
			};
		}
		return primary();
	}

	private Node primary() throws InvalidSelectorException {
		Token token = next();
		switch (token.kind) {
		case NAME:
			// Each NAME becomes an Identifier of kind ANY, since its value type is known only when
			// a message is read.
			return identifier(token.text);
		case TEXT:
			return literal(STRING, token.value);
		case NUMBER:
			return literal(NUMERIC, token.value);
		case KEYWORD:
			if (token.text.equals("TRUE") || token.text.equals("FALSE"))
				return literal(BOOLEAN, Boolean.valueOf(token.text.equals("TRUE")));
			break;
		case SYMBOL:
			if (token.text.equals("(")) {
				// A parenthesised part restarts at OR level and keeps its inner node's kind, so
				// '(1 + 2) * 3' is numeric.
				Node inner = orExpression();
				expectSymbol(")");
				return inner;
			}
			break;
		default:
			// END is the only token kind these cases leave.
			throw error("unexpected end");
		}
		throw error("unexpected " + token.text);
	}

	// ---------------------------------------------------------------- nodes

	/**
	 * A part of the selector; evaluate returns a Boolean, a Long, a Double, a String or null for
	 * UNKNOWN.
	 */
	private abstract static class Node {
		/**
		 * The static kind checked at parse time; identifiers have kind ANY because their type is
		 * unknown until evaluation.
		 */
		final int kind;

		Node(int kind) {
			this.kind = kind;
		}

		abstract Object evaluate(Message message);
	}

	private static class Identifier extends Node {
		final String name;

		Identifier(String name) {
			super(ANY);
			this.name = name;
		}

		Object evaluate(Message m) {
			try {
				Object value;
				// The six headers are matched by exact name, and any other name is read as a
				// property. JMSDeliveryMode becomes the string PERSISTENT or NON_PERSISTENT, so it
				// compares with a string literal.
				if (name.equals("JMSDeliveryMode"))
					value = m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
				else if (name.equals("JMSPriority"))
					value = Integer.valueOf(m.getJMSPriority());
				else if (name.equals("JMSMessageID"))
					value = m.getJMSMessageID();
				else if (name.equals("JMSTimestamp"))
					value = Long.valueOf(m.getJMSTimestamp());
				else if (name.equals("JMSCorrelationID"))
					value = m.getJMSCorrelationID();
				else if (name.equals("JMSType"))
					value = m.getJMSType();
				else
					value = m.getObjectProperty(name);
				// Integer types widen to Long and Float to Double, so evaluation only meets Long
				// and Double. An int property 5 therefore equals the literal 5, which tokenize
				// made a Long.
				if (value instanceof Byte || value instanceof Short || value instanceof Integer)
					return Long.valueOf(((Number) value).longValue());
				if (value instanceof Float)
					return Double.valueOf(((Float) value).doubleValue());
				return value;
			} catch (JMSException e) {
				// A header or property that cannot be read is treated as UNKNOWN.
				return null;
			}
		}
	}

	private static Node identifier(String name) {
		return new Identifier(name);
	}

	private static Node literal(int kind, final Object value) {
		return new Node(kind) {
			Object evaluate(Message m) {
				return value;
			}
		};
	}

	private static Node not(final Node operand) {
		return new Node(BOOLEAN) {
			Object evaluate(Message m) {
				// An operand that is not a Boolean counts as UNKNOWN, so NOT over a string
				// property gives UNKNOWN rather than failing.
				Boolean v = toBoolean(operand.evaluate(m));
				return v == null ? null : Boolean.valueOf(!v.booleanValue());
			}
		};
	}

	private static Node and(final Node a, final Node b) {
		return new Node(BOOLEAN) {
			Object evaluate(Message m) {
				Boolean x = toBoolean(a.evaluate(m));
				// Unlike the AND built in andExpression, this one evaluates both sides before
				// choosing; the three-valued outcome is the same.
				Boolean y = toBoolean(b.evaluate(m));
				if (Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y))
					return Boolean.FALSE;
				return x == null || y == null ? null : Boolean.TRUE;
			}
		};
	}

	private Node comparison(final String op, final Node a, final Node b) throws InvalidSelectorException {
		// Only = and <> accept strings and booleans; for the ordering operators both sides must be
		// numeric or identifiers, so a < 'x' is refused here.
		if (!op.equals("=") && !op.equals("<>")) {
			requireNumeric(a);
			requireNumeric(b);
		}
		return new Node(BOOLEAN) {
			Object evaluate(Message m) {
				Object x = a.evaluate(m);
				Object y = b.evaluate(m);
				// Either side missing makes the comparison UNKNOWN.
				if (x == null || y == null)
					return null;
				int order;
				if (x instanceof Number && y instanceof Number) {
					// Numbers compare by value across types. If either side is a Double, both are
					// compared as doubles, so 3 = 3.0 is TRUE; otherwise they are compared as
					// longs.
					order = x instanceof Double || y instanceof Double
							? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
							: Long.compare(((Number) x).longValue(), ((Number) y).longValue());
				} else if (x.getClass() == y.getClass() && (op.equals("=") || op.equals("<>"))) {
					// Any non-zero order would do here, since only = and <> reach this line.
					order = x.equals(y) ? 0 : 1;
				} else {
					return Boolean.FALSE;
				}
				boolean result;
				if (op.equals("="))
					result = order == 0;
				else if (op.equals("<>"))
					result = order != 0;
				else if (op.equals("<"))
					result = order < 0;
				else if (op.equals("<="))
					result = order <= 0;
				else if (op.equals(">"))
					result = order > 0;
				else
					result = order >= 0;
				return Boolean.valueOf(result);
			}
		};
	}

	private Node arithmetic(final char op, final Node a, final Node b) throws InvalidSelectorException {
		requireNumeric(a);
		requireNumeric(b);
		return new Node(NUMERIC) {
			Object evaluate(Message m) {
				Object x = a.evaluate(m);
				Object y = b.evaluate(m);
				// A missing or non-numeric operand makes the result UNKNOWN.
				if (!(x instanceof Number) || !(y instanceof Number))
					return null;
				// One Double operand makes the operation floating point: 7 / 2.0 is 3.5, while 7 /
				// 2 stays integral and gives 3.
				if (x instanceof Double || y instanceof Double) {
					double p = ((Number) x).doubleValue(), q = ((Number) y).doubleValue();
					return Double.valueOf(op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p / q);
				}
				long p = ((Number) x).longValue(), q = ((Number) y).longValue();
				// Integer division by zero gives UNKNOWN instead of throwing; division by 0.0
				// follows double rules and gives infinity or NaN.
				if (op == '/' && q == 0)
					return null;
				return Long.valueOf(op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p / q);
			}
		};
	}

	private static Boolean toBoolean(Object value) {
		// Anything but a Boolean, null included, is UNKNOWN to the logical operators.
		return value instanceof Boolean ? (Boolean) value : null;
	}

	private Node requireCondition(Node node) throws InvalidSelectorException {
		// ANY passes because an identifier may hold a Boolean when the message is evaluated.
		if (node.kind != BOOLEAN && node.kind != ANY)
			throw error("condition expected");
		return node;
	}

	private Node requireNumeric(Node node) throws InvalidSelectorException {
		if (node.kind != NUMERIC && node.kind != ANY)
			throw error("numeric expression expected");
		return node;
	}

	private void requireIdentifier(Node node) throws InvalidSelectorException {
		// The check is by class, and primary returns a parenthesised node itself, so (a) still
		// counts as an identifier.
		if (!(node instanceof Identifier))
			throw error("identifier expected");
	}

	private static boolean isComparison(String text) {
		return text.equals("=") || text.equals("<>") || text.equals("<") || text.equals("<=") || text.equals(">")
				|| text.equals(">=");
	}

	// ---------------------------------------------------------------- tokens

	private static class Token {
		final int kind;
		/**
		 * text is the source spelling, upper-cased for keywords. value is the decoded literal: the
		 * unquoted string for TEXT, a Long or Double for NUMBER, null otherwise.
		 */
		final String text;
		final Object value;

		Token(int kind, String text, Object value) {
			this.kind = kind;
			this.text = text;
			this.value = value;
		}
	}

	private Token peek() {
		return tokens.get(position);
	}

	private Token next() {
		Token token = tokens.get(position);
		// Staying on END means a parse that runs out of tokens keeps seeing END instead of reading
		// past the list.
		if (token.kind != END)
			position++;
		return token;
	}

	private boolean acceptKeyword(String keyword) {
		if (peek().kind == KEYWORD && peek().text.equals(keyword)) {
			position++;
			return true;
		}
		return false;
	}

	private boolean acceptSymbol(String symbol) {
		if (peek().kind == SYMBOL && peek().text.equals(symbol)) {
			position++;
			return true;
		}
		return false;
	}

	private void expectKeyword(String keyword) throws InvalidSelectorException {
		if (!acceptKeyword(keyword))
			throw error(keyword + " expected");
	}

	private void expectSymbol(String symbol) throws InvalidSelectorException {
		if (!acceptSymbol(symbol))
			throw error(symbol + " expected");
	}

	/**
	 * One left-to-right scan whose branches are tried in a fixed order, so a digit, or a dot
	 * followed by a digit, always starts a number.
	 */
	private List<Token> tokenize(String s) throws InvalidSelectorException {
		List<Token> list = new ArrayList<Token>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder text = new StringBuilder();
				int j = i + 1;
				while (true) {
					if (j >= n)
						throw error("unterminated string literal");
					char d = s.charAt(j++);
					if (d == '\'') {
						// A doubled quote inside a literal stands for one quote: 'it''s' yields
						// it's.
						if (j < n && s.charAt(j) == '\'') {
							text.append('\'');
							j++;
						} else {
							break;
						}
					} else {
						text.append(d);
					}
				}
				// The token text keeps the quotes for error messages, while the value holds the
				// decoded string.
				list.add(new Token(TEXT, s.substring(i, j), text.toString()));
				i = j;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				int j = i;
				boolean approximate = false;
				while (j < n && Character.isDigit(s.charAt(j)))
					j++;
				// A fraction or an exponent makes the literal approximate: 12 becomes a Long,
				// while 12.5 and 1e3 become Doubles.
				if (j < n && s.charAt(j) == '.') {
					approximate = true;
					j++;
					while (j < n && Character.isDigit(s.charAt(j)))
						j++;
				}
				if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
					approximate = true;
					j++;
					if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-'))
						j++;
					// An exponent needs at least one digit, so 1e and 1e+ are refused.
					if (j >= n || !Character.isDigit(s.charAt(j)))
						throw error("malformed number");
					while (j < n && Character.isDigit(s.charAt(j)))
						j++;
				}
				String digits = s.substring(i, j);
				Object value;
				try {
					// An L suffix forces Long only on an exact number, and F or D forces Double,
					// so 5F is the Double 5.0. In 1.5L neither applies, and the L is refused by
					// the check below.
					if (j < n && "lL".indexOf(s.charAt(j)) >= 0 && !approximate) {
						j++;
						value = Long.valueOf(digits);
					} else if (j < n && "fFdD".indexOf(s.charAt(j)) >= 0) {
						j++;
						value = Double.valueOf(digits);
					} else {
						value = approximate ? (Object) Double.valueOf(digits) : (Object) Long.valueOf(digits);
					}
				} catch (NumberFormatException e) {
					// Long.valueOf fails beyond the long range, as with 9223372036854775808, and
					// that is reported as a malformed number.
					throw error("malformed number " + digits);
				}
				// A number may not run straight into an identifier character, so 12abc is refused
				// rather than split into 12 and abc.
				if (j < n && Character.isJavaIdentifierPart(s.charAt(j)))
					throw error("malformed number " + s.substring(i, j + 1));
				list.add(new Token(NUMBER, s.substring(i, j), value));
				i = j;
			} else if (Character.isJavaIdentifierStart(c)) {
				int j = i + 1;
				while (j < n && Character.isJavaIdentifierPart(s.charAt(j)))
					j++;
				String word = s.substring(i, j);
				// Locale.ROOT makes keyword matching independent of the default locale.
				String upper = word.toUpperCase(Locale.ROOT);
				if (KEYWORDS.contains(upper))
					list.add(new Token(KEYWORD, upper, null));
				else
					list.add(new Token(NAME, word, null));
				i = j;
			} else {
				// Two-character operators are tried first, so <= is not read as < followed by =.
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("<=") || two.equals(">=")) {
					list.add(new Token(SYMBOL, two, null));
					i += 2;
				} else if ("=<>+-*/(),".indexOf(c) >= 0) {
					list.add(new Token(SYMBOL, String.valueOf(c), null));
					i++;
				} else {
					throw error("unexpected character " + c);
				}
			}
		}
		// The closing END token lets peek look one past the last real token without a bounds
		// check.
		list.add(new Token(END, "end", null));
		return list;
	}

	private InvalidSelectorException error(String reason) {
		// Every parse error is built here, quoting the whole selector with the reason.
		return (InvalidSelectorException) JMSExceptionFactory.createJMSException(JeusMessage_JMS._4260, selector,
				reason, 4);
	}
}
