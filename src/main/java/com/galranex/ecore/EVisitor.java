package com.galranex.ecore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EObject;

/**
 * Base class of the visitors an {@link ETraversor} drives over an EObject tree.
 * <p>
 * A subclass declares typed methods, for example
 * <pre>
 * public JSONObject visitIn(ControlType controlType, EVisitorContext&lt;JSONObject&gt; context)
 * public Object visitOut(SectionControl c, EVisitorContext&lt;Object&gt; ctx)
 * </pre>
 * For each visited object the traversor calls the visitIn (before the children) and the visitOut
 * (after the children) whose first parameter is the most specific type of the object; objects
 * no typed method accepts go to {@link #visitIn(EObject, EVisitorContext)} and
 * {@link #visitOut(EObject, EVisitorContext)}. The methods are found by reflection: they must
 * be named visitIn/visitOut and take (some EObject type, EVisitorContext); their visibility, return
 * type, the type argument of the context and the exceptions they declare do not matter.
 * <p>
 * The value visitIn returns is the state of the object: its children get it as their parent
 * state, and its visitOut finds it in {@link EVisitorContext#getState()}. Returning null is
 * normal and does not stop the traversal: the children are still visited (with a null parent
 * state). The value visitOut returns is added to the parent's child states (when not null), and
 * for the root it is the result of {@link ETraversor#traverse(EObject, Object)}.
 *
 * @param <T> the type of the states passed between the visits
 */
public abstract class EVisitor<T> {

	private static final String VISIT_IN = "visitIn";
	private static final String VISIT_OUT = "visitOut";

	/** (visitor class, visit method name, visited class) to the method to call. */
	private static final Map<DispatchKey, Optional<Method>> DISPATCH =
			new ConcurrentHashMap<DispatchKey, Optional<Method>>();

	/**
	 * Called for objects that no typed visitIn method accepts. Gives no state.
	 *
	 * @return the state of the object, null here
	 */
	public Object visitIn(EObject obj, EVisitorContext<T> ctx) throws Exception {
		return null;
	}

	/**
	 * Called for objects that no typed visitOut method accepts. Passes the object's own state
	 * (what visitIn returned) on to the parent.
	 *
	 * @return the state of the object
	 */
	public Object visitOut(EObject obj, EVisitorContext<T> ctx) throws Exception {
		return ctx.getState();
	}

	Object dispatchVisitIn(EObject obj, EVisitorContext<T> ctx) throws Exception {
		return dispatch(VISIT_IN, obj, ctx);
	}

	Object dispatchVisitOut(EObject obj, EVisitorContext<T> ctx) throws Exception {
		return dispatch(VISIT_OUT, obj, ctx);
	}

	private Object dispatch(String name, EObject obj, EVisitorContext<T> ctx) throws Exception {
		Method m = findVisitMethod(getClass(), name, obj.getClass());
		if (m == null) {
			return VISIT_IN.equals(name) ? visitIn(obj, ctx) : visitOut(obj, ctx);
		}
		try {
			return m.invoke(this, obj, ctx);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw e;
		}
	}

	/**
	 * @return the most specific visit method of the visitor class for the visited class, or null
	 *         when only the EObject fallback applies
	 */
	private static Method findVisitMethod(Class<?> visitorClass, String name, Class<?> visitedClass) {
		DispatchKey key = new DispatchKey(visitorClass, name, visitedClass);
		Optional<Method> m = DISPATCH.get(key);
		if (m == null) {
			m = Optional.ofNullable(lookup(visitorClass, name, visitedClass));
			DISPATCH.put(key, m);
		}
		return m.orElse(null);
	}

	private static Method lookup(Class<?> visitorClass, String name, Class<?> visitedClass) {
		// Candidates from the visitor class up to EVisitor; a method overridden in a subclass is
		// taken from the subclass only.
		List<Method> candidates = new ArrayList<Method>();
		List<Class<?>> seen = new ArrayList<Class<?>>();
		for (Class<?> c = visitorClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name) || m.isBridge() || m.isSynthetic()
						|| Modifier.isStatic(m.getModifiers())) {
					continue;
				}
				Class<?>[] p = m.getParameterTypes();
				if (p.length != 2 || !p[1].isAssignableFrom(EVisitorContext.class)
						|| !p[0].isAssignableFrom(visitedClass) || seen.contains(p[0])) {
					continue;
				}
				seen.add(p[0]);
				candidates.add(m);
			}
			if (c == EVisitor.class) {
				break;
			}
		}

		// Keep the methods whose parameter type no other candidate refines.
		List<Method> specific = new ArrayList<Method>();
		for (Method m : candidates) {
			Class<?> p = m.getParameterTypes()[0];
			boolean refined = false;
			for (Method o : candidates) {
				Class<?> q = o.getParameterTypes()[0];
				if (q != p && p.isAssignableFrom(q)) {
					refined = true;
					break;
				}
			}
			if (!refined) {
				specific.add(m);
			}
		}
		if (specific.isEmpty()) {
			return null;
		}

		// Unrelated interfaces of the same object: the one nearest to its class wins, and then
		// the one declared lowest in the visitor hierarchy (the candidates' order).
		Method best = null;
		int bestDistance = Integer.MAX_VALUE;
		Map<Class<?>, Integer> distances = distances(visitedClass);
		for (Method m : specific) {
			Integer d = distances.get(m.getParameterTypes()[0]);
			int distance = d == null ? Integer.MAX_VALUE - 1 : d;
			if (best == null || distance < bestDistance) {
				best = m;
				bestDistance = distance;
			}
		}
		if (best.getDeclaringClass() == EVisitor.class) {
			// the EObject fallback itself
			return null;
		}
		try {
			best.setAccessible(true);
		} catch (RuntimeException e) {
			// public methods of public classes are callable anyway
		}
		return best;
	}

	/**
	 * @return the number of supertype steps from the class to each of its supertypes
	 */
	private static Map<Class<?>, Integer> distances(Class<?> type) {
		Map<Class<?>, Integer> distances = new HashMap<Class<?>, Integer>();
		Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
		distances.put(type, 0);
		queue.add(type);
		while (!queue.isEmpty()) {
			Class<?> c = queue.poll();
			int d = distances.get(c);
			List<Class<?>> supers = new ArrayList<Class<?>>();
			for (Class<?> i : c.getInterfaces()) {
				supers.add(i);
			}
			if (c.getSuperclass() != null) {
				supers.add(c.getSuperclass());
			}
			for (Class<?> s : supers) {
				if (!distances.containsKey(s)) {
					distances.put(s, d + 1);
					queue.add(s);
				}
			}
		}
		return distances;
	}

	private static final class DispatchKey {
		private final Class<?> visitorClass;
		private final String name;
		private final Class<?> visitedClass;

		DispatchKey(Class<?> visitorClass, String name, Class<?> visitedClass) {
			this.visitorClass = visitorClass;
			this.name = name;
			this.visitedClass = visitedClass;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DispatchKey)) {
				return false;
			}
			DispatchKey k = (DispatchKey) o;
			return k.visitorClass == visitorClass && k.visitedClass == visitedClass
					&& k.name.equals(name);
		}

		@Override
		public int hashCode() {
			return (visitorClass.hashCode() * 31 + visitedClass.hashCode()) * 31 + name.hashCode();
		}
	}
}
