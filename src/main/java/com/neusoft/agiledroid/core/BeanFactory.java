/*
 * Keeps a process-wide registry of objects looked up by exact runtime class. getBean returns the
 * first stored match or creates and stores one, and removeBean takes out the first match. Both
 * work while holding the collection's own lock.
 */
package com.neusoft.agiledroid.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class BeanFactory {
	private static final Collection<Object> beans = Collections.synchronizedCollection(new ArrayList<Object>());
	private static BeanFactory instance;
	private BeanFactory() {
		
	}
	public static BeanFactory getFactory() {
		if (instance == null) {
			instance = new BeanFactory();
		}
		return instance;
	}
	@SuppressWarnings("unchecked")
	public <E> E removeBean(Class<E> beanClass) {
		synchronized (beans) {
			Iterator<Object> iterator = beans.iterator();
			while (iterator.hasNext()) {
				Object bean = iterator.next();
				// Exact class equality, so a subclass instance never matches its superclass;
				// returns null if nothing matches.
				if (bean.getClass() == beanClass) {
					beans.remove(bean);
					return (E) bean;
				}
			}
			return null;
		}
	}
	@SuppressWarnings("unchecked")
	public <E> E getBean(Class<E> beanClass) {
		synchronized (beans) {
			for (Object bean : beans) {
				if (bean.getClass() == beanClass) {
					return (E) bean;
				}
			}
			// not registered yet: create it and keep it for later lookups, under the same lock
			try {
				// Needs an accessible no-argument constructor; on any failure the trace is printed
				// and null returned, with nothing stored.
				E bean = beanClass.newInstance();
				beans.add(bean);
				return bean;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
