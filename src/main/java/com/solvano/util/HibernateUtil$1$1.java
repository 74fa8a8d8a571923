package com.solvano.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Wraps one Session so that closing it also clears this thread's HibernateUtil state before the
 * real close runs.
 */
class HibernateUtil$1$1
	implements InvocationHandler {
	final HibernateUtil$1 outer;

	protected Session obj;

	HibernateUtil$1$1(HibernateUtil$1 outer) {
		this.outer = outer;
	}

	protected InvocationHandler init(Session obj) {
		this.obj = obj;
		return this;
	}

	public Object invoke(Object proxy, Method method, Object[] args)throws Throwable {
		try {
			// Closing the session rolls back its still-active thread transaction, leaving another
			// session's, and clears the thread state.
			if ((args == null || args.length == 0) && method.getName().equals("close")) {
				if (HibernateUtil.txMode == 1) {
					Transaction t = HibernateUtil.transactionTL.get();
					boolean own = t == null || !t.isActive() || t == obj.getTransaction();
					if (own && t != null && t.isActive()) {
						try {
							// A failed rollback is ignored so the close still goes ahead.
							t.rollback();
						} catch (Exception ixxxx) {
						}
					}
					if (own) {
						HibernateUtil.transactionTL.remove();
					}
				}
				// sessionTL may hold either the raw session or its proxy, so both are compared.
				if (obj == HibernateUtil.sessionTL.get()) {
					HibernateUtil.sessionTL.remove();
				} else if(proxy == HibernateUtil.sessionTL.get()) {
					HibernateUtil.sessionTL.remove();
				}
				Set<Object> ss = HibernateUtil.objs.get();
				if (ss != null) {
					ss.remove(obj);
					ss.remove(proxy);
				}
			}
			Object result = method.invoke(obj, args);
			return result;
		} catch (InvocationTargetException ex) {
			// Unwrapped so callers see the Session's own exception.
			throw ex.getTargetException();
		}
	}
}
