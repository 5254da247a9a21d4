// Stand-in for the host application server's security service (a plain stand-in: the host's
// security is not rebuilt). Logins stack subjects on the calling thread; every permission is
// granted.
package jeus.security.base;

import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Deque;

public class SecurityCommonService {
	private static final Subject CODE_SUBJECT = Subject.makeSubject("code", null);
	private static final ThreadLocal<Deque<Subject>> subjects = new ThreadLocal<Deque<Subject>>() {
		@Override
		protected Deque<Subject> initialValue() {
			return new ArrayDeque<Subject>();
		}
	};

	public static void loginDefault(Subject subject) {
		subjects.get().push(subject);
	}

	public static void loginCodeSubjectWithRuntimeException() {
		loginDefault(CODE_SUBJECT);
	}

	public static void logout() {
		subjects.get().poll();
	}

	public static void logoutWithRuntimeException() {
		logout();
	}

	public static Subject getCurrentSubject() {
		Subject subject = subjects.get().peek();
		return subject == null ? Subject.makeAnonymousSubject() : subject;
	}

	public static void checkPermission(Permission permission) {
	}
}
