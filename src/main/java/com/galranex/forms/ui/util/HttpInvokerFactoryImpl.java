/*
 * Factory that hands out a new HttpInvokerImpl bound to the given rule executor and XML catalog
 * adapter on each call.
 */
package com.galranex.forms.ui.util;

import com.galranex.forms.util.HttpInvoker;
import com.galranex.forms.util.HttpInvokerFactory;
import com.galranex.forms.util.RuleObserver;
import com.galranex.util.XMLCatalogAdapter;

public class HttpInvokerFactoryImpl implements HttpInvokerFactory {
  public HttpInvoker create(RuleObserver.ControlRuleExecutor executor, XMLCatalogAdapter catalogAdapter) {
    return new HttpInvokerImpl(executor, catalogAdapter);
  }
}
