// Stand-in for the host application server's security subject (a plain stand-in: the host's
// security service is not rebuilt, so a subject is only a user name and is never verified).
package jeus.security.base;

public class Subject {
	private static final String ANONYMOUS = "anonymous";

	private final String name;

	private Subject(String name) {
		this.name = name;
	}

	public static Subject makeSubject(String userName, String password) {
		return new Subject(userName);
	}

	public static Subject makeAnonymousSubject() {
		return new Subject(ANONYMOUS);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Subject[" + name + "]";
	}
}
