// Stand-in for the host application server's JTA transaction manager (a plain stand-in: the
// host's transaction manager is not rebuilt). No global transaction runs unless a
// javax.transaction.TransactionManager is set here.
package jeus.transaction;

import javax.transaction.TransactionManager;

public class TransactionManagerImpl {
	public static volatile TransactionManager txManager;
}
