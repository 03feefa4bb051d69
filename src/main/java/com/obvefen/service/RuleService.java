/*
 * Evaluates form-rule preconditions as Rhino JavaScript. evaluatePrecondition builds one argument
 * per rule dependency: it finds the first element with the dependency's id in the document set and
 * converts its first value with makeArg. It then wraps the rule's statement in a function call and
 * runs it on the lazily created single Executor. Each run gets a fresh scope whose prototype is
 * RuleExecutor's shared scope, so shared definitions are visible while the script's own top-level
 * variables stay in the per-call scope. The precondition holds only when the script's result
 * converts to the string "true".
 */
package com.obvefen.service;

import com.obvefen.flows.service.FlowService;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.form.instance.util.ValueFormatter;
import com.galranex.forms.rule.executor.RuleExecutor;
import com.galranex.forms.rule.type.RuleDependencyType;
import com.galranex.forms.rule.type.RuleType;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.RuleObserver;
import com.galranex.xsd.XSDSimpleTypes;

import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

/**
 * A simple wrapper around RuleExecutor for evaluating preconditions.
 */
public class RuleService  {

   	/**
   	 * Created lazily by getExecutor and then reused for every evaluation.
   	 */
   	private static Executor INSTANCE;

    /**
     * Get the shared rule executor that reuses the shared scope.
     */
    public static Executor getExecutor() {
        // Double-checked creation, locked on the Executor class, so concurrent first callers get
        // one instance.
        if(INSTANCE == null) {
            synchronized(Executor.class){
                if(INSTANCE == null){
                    INSTANCE = new Executor();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Executes Rhino scripts with arguments in a scope
     * derived from the shared scope.
     */
    public static class Executor {

        /**
         * Calling get_sharedScope at construction prepares the shared scope before the first
         * evaluate.
         */
        private Executor() {
            // Initialize on construction
            RuleExecutor.get_sharedScope();
        }

        public String evaluate(String s, List arguments){
            // Context.enter binds a Rhino context to the current thread; the finally block's
            // Context.exit releases it even when evaluation throws.
            Context cx = Context.enter();
            WrapFactory wf = cx.getWrapFactory();
            if (wf == null) {
                wf = new WrapFactory();
                cx.setWrapFactory(wf);
            }

            // With primitive wrapping off, Java strings, numbers and booleans passed to scripts
            // act as JavaScript primitives rather than wrapped Java objects.
            wf.setJavaPrimitiveWrap(false);

            try {
                // A new object that inherits from the shared scope; with its parent cleared it
                // acts as a top-level scope, so variables declared by the script stay in this
                // call.
                Scriptable scope = cx.newObject(RuleExecutor.get_sharedScope());
                scope.setPrototype(RuleExecutor.get_sharedScope());
                scope.setParentScope(null);
                // The argument list becomes an array visible to the script as _args.
                Object jsArgs = Context.javaToJS(arguments.toArray(), scope);
                ScriptableObject.putProperty(scope, "_args", jsArgs);
                // The script's final value is converted to a string, so a boolean true comes back
                // as "true".
                return Context.toString(cx.evaluateString(scope, s, "RuleExecutor", 1, null));
            } finally {
                Context.exit();
                }
            }
        }

    /**
     * Execute a simple boolean statement and return its value.
     * No function wrapper is required.
     * @return true if the precondition expression is unset or evaluates to true
     */
	public static boolean evaluatePrecondition(DocumentContainer dc, RuleType rt) {
        if (RuleObserver.isDebug()) FlowService.LOGGER.info("*** BEGIN Precondition: " + rt.getRule());

		// Arguments keep the dependency order; a dependency with no matching element adds null, so
		// later arguments keep their positions.
		@SuppressWarnings("unchecked")
		EList<Object> args = new BasicEList<Object>(1);
		for(Object o : rt.getArguments()) {
			RuleDependencyType dependency = (RuleDependencyType) o;
			SimpleElement se = DocumentsUtil.getFirstNodeforName(dc.getDocumentSet(),
																 dependency.getDependsId());
			if(se != null) {
				args.add(makeArg(se));
			} else {
				args.add(null);
			}
		}

        // A null statement means no precondition and counts as satisfied; this check comes after
        // the arguments are built.
        if(rt.getStatement() == null){
            return true;
        }

        // For the statement "arguments[0] > 5" the script is "function f(arguments){ return
        // (arguments[0] > 5)}; f(_args);", so arguments[0] is the first dependency's value and the
        // call's result is the script's value.
        String expression = "function f(arguments){ return (" + rt.getStatement() + ")}; f(_args);" ;

		if ( RuleExecutor.isDebug() ) {
			FlowService.LOGGER.info("Evaluating precondition for " + rt.getName() +  ":\n" + expression );
			FlowService.LOGGER.info(RuleObserver.toString(args));
		}

        String result = getExecutor().evaluate(expression, args);
        // Any other result, such as "false", "undefined" or "1", counts as false.
        if("true".equals(result)) {
		return true;
		}

		return false;
	}

	/**
	 * Make one argument - a number, a Boolean or a String value,
	 * depending on the element's simple type.
	 */
    protected static Object	makeArg(SimpleElement se) {
    	// Only the first value of the element is used.
    	List<Value> values = se.getValues();

    	SimpleElementType set = (SimpleElementType)se.getType();
        XSDTypeDefinition x = set.getTypeDefinition();
    	if ( x instanceof XSDSimpleTypeDefinition ) {
    		XSDSimpleTypeDefinition s = (XSDSimpleTypeDefinition)x;
            // Money values are unformatted and then parsed as a double. No values gives Integer 0,
            // and a null first value gives null.
            if (XSDSimpleTypes.isMoneyTypeDefinition(s)) {
                if (values.isEmpty())
                    return 0;
                if (values.get(0).getValue() != null) {
                	return Double.parseDouble( ValueFormatter.unformatMoney(values.get(0).getValue()) );
				}
				return null;
            } else if(XSDSimpleTypes.isIntTypeDefinition(s)) {
				if(values.isEmpty()) {
					return 0;
				}
				if(values.get(0).getValue() != null) {
					return Integer.parseInt(values.get(0).getValue());
				}
				return null;
			} else if(XSDSimpleTypes.isDoubleTypeDefinition(s)) {
				if(values.isEmpty()) {
					return 0.0;
				}
				if(values.get(0).getValue() != null) {
					return Double.parseDouble(values.get(0).getValue());
				}
				return null;
            } else if (XSDSimpleTypes.isBooleanTypeDefinition(s)) {
                if (values.isEmpty())
                    return Boolean.FALSE;
                if (values.get(0).getValue() != null) {
                    return Boolean.parseBoolean(values.get(0).getValue());
                }
                return null;
            }
        }

            // Every other type, and any non-simple type, becomes a string: empty when there are no
            // values or the value is null, otherwise with its newlines escaped by RuleObserver.
            if (values.isEmpty())
			return "";

        return RuleObserver
                .escapeNewLines(values.get(0).getValue() != null ? values.get(0).getValue().toString() : "");
    }
}
