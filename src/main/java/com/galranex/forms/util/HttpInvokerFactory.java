package com.galranex.forms.util;

import com.galranex.util.XMLCatalogAdapter;

/**
 * Makes the {@link HttpInvoker} of one rule set execution; set on {@link RuleObserver}.
 */
public interface HttpInvokerFactory {

	/**
	 * @param catalogAdapter resolves the URIs of the calls; may be null
	 */
	HttpInvoker create(RuleObserver.ControlRuleExecutor executor, XMLCatalogAdapter catalogAdapter);
}
