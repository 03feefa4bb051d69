/*
 * Checks whether a form rule refers only to controls inside a given container. ExtIdFinder walks
 * the container's control tree and collects the external ids of its descendants. analyzeRule then
 * tests the rule's references against those ids, so findExtIds must run first to build the list it
 * needs.
 */
package com.galranex.forms.ui.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.rule.type.RuleDependencyType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class RuleTypeAnalyzer {
	
	public static final class  ExtIdFinder extends EVisitor<ControlType>  {
		private List<String> extIds = new ArrayList<String>(1);
		private ControlType start;
		
		/**
		 * Collects the non-empty extIds of every control the traversal visits below startCt, in
		 * visit order; startCt's own id is left out.
		 */
		public static List<String> findExtIds(ControlType startCt) {
			ExtIdFinder eif = new ExtIdFinder(startCt);
			// if startCt is a container, need to search the *contents* of that
			// container:
			new ETraversor<ControlType>(eif, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY).traverse(
					startCt, null);
			return eif.extIds;
		}

		public ExtIdFinder(ControlType start) {
			this.start = start;
		}

		public EObject visitIn(ControlType ct, EVisitorContext<EObject> ctx) {
			if (start==ct) {
				// Do not consider the start control itself.
				return null;
			}
			if (ct.getExtId()!=null && ct.getExtId().length()>0) {
				extIds.add(ct.getExtId());
			}
			return null;
		}
	}
	
	
	/**
	 * Returns false as soon as any dependency, argument or parameter names an id other than "form"
	 * that is not in extIds, e.g. extIds ["a","b"] with a dependency on "c" gives false; a rule
	 * with no references returns true.
	 */
	public static boolean analyzeRule(FormRuleType frt, ControlType startCt, List<String> extIds) {
		for (Object o : frt.getDependencies()) {
			RuleDependencyType rdt = (RuleDependencyType) o;
			if (!"form".equals(rdt.getDependsId()) && !extIds.contains(rdt.getDependsId())) { 
				return false;
			}
		}

		for (Object o : frt.getArguments()) {
			RuleDependencyType rdt = (RuleDependencyType) o;
			if (!"form".equals(rdt.getDependsId()) && !extIds.contains(rdt.getDependsId())) { 
				return false;
			}
		}

		for (Object o : frt.getParameters()) {
			RuleDependencyType rdt = (RuleDependencyType) o;
			if (!"form".equals(rdt.getDependsId()) && !extIds.contains(rdt.getDependsId())) { 
				return false;
			}
		}
		return true;
	}
}
