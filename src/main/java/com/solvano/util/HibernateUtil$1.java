package com.solvano.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Stands in for a SessionFactory; every Session it returns is wrapped so that close cleans up
 * thread state.
 */
class HibernateUtil$1
	implements InvocationHandler {
	protected SessionFactory hsf;

	/**
	 * Reuses a factory from hsfMap, otherwise builds one from a file: id "main" gives
	 * "hibernate-main.cfg.xml", and a null or empty id gives "hibernate.cfg.xml".
	 */
	public InvocationHandler init(String id) {
		hsf = HibernateUtil.hsfMap.get(id);
		if (hsf == null) {
			hsf = HibernateUtil.buildSessionFactory(id != null && id.length() != 0
					? new StringBuilder("hibernate-").append(id).append(".cfg.xml").toString() : "hibernate.cfg.xml");
		}
		return this;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
		try {
			Object result = method.invoke(hsf, args);
			if (result instanceof Session) {
				if (HibernateUtil.txMode == 1) {
					Transaction tx = ((Session) result).getTransaction();
					if (tx == null) {
						tx = ((Session) result).beginTransaction();						
					}
					
					// The thread's first transaction goes in transactionTL; later ones go into the
					// objs set.
					if (HibernateUtil.transactionTL.get() == null) {
						HibernateUtil.transactionTL.set(tx);
					} else {
						Set<Object> ss = HibernateUtil.objs.get();
						
						if (ss == null) {
							HibernateUtil.objs.set(ss = new HashSet<Object>());
						}
						
						ss.add(tx);
					}
				}
				
				// Only interfaces declared directly on the session's class are proxied. The first
				// session per thread becomes sessionTL, and later ones go into objs.
				result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), result.getClass().getInterfaces(), new HibernateUtil$1$1(this).init((Session) result));
				if (HibernateUtil.sessionTL.get() == null) {
					HibernateUtil.sessionTL.set((Session) result);
				} else {
					Set<Object> ss = HibernateUtil.objs.get();
					
					if (ss == null) {
						HibernateUtil.objs.set(ss = new HashSet<Object>());
					}
					
					ss.add(result);
				}
			}
			return result;
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
	}
}
