/*
 * Registers one JMX MBean for each active message-queue subscription, plus a summary MBean that
 * lists their names, and replaces any MBean already registered under the same name. execute opens
 * a data-access session and lists every active subscription through the entity server proxy. It
 * then gets the MBean server for a fixed domain. Each subscription key gives a client id and a
 * queue name, which build both the SubscriberMBean and its registration name. The summary MBean is
 * registered after the loop with the collected domain-qualified names. The session is closed on
 * every path.
 */
package com.lorvemex.messageService.management;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.jmx.IJMXMBeanServer;
import com.lorvemex.core.jmx.JMXException;
import com.lorvemex.core.jmx.factories.JMXMBeanServerFactory;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer;

import java.util.List;

@Inputs({})
@Outputs({})
@Outcomes({"Success"})
public class RegisterSubscriberMBeansAction
  implements IUIAction {
  
	private static final long serialVersionUID = 1L;
	// Domain used to look up the MBean server and prefixed to each name stored for the summary
	// MBean.
	private static final String QUEUE_MANAGER_DOMAIN_NAME = "Lorvemex";
  private static Logger logger = Logger.getLogger(RegisterSubscriberMBeansAction.class.getName());

  public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
      throws UIProcessException, ApplicationProcessException {
    IDataAccessSession session = null;
    try {
      session = DataAccessContext.openSession();
      IActiveSubscriptionServer activeSubscriptionServer = (IActiveSubscriptionServer) EntityServerProxy
          .getServer(ActiveSubscription.ENTITY_QNAME);
      // Get a list of all active subscriptions
      IListCriteria listCriteria = new ListCriteria();
      List<IKeyedListElement> subscriberList = activeSubscriptionServer.listAll(listCriteria);

      // Get hold of JMX MBean Server
      IJMXMBeanServer jmxMBeanServer = JMXMBeanServerFactory.getInstance().getMBeanServer(QUEUE_MANAGER_DOMAIN_NAME);

      // Slots follow subscriberList order, and i advances after the try block. A subscriber whose
      // registration failed still has its name in the array.
      String[] subscriberQueues = new String[subscriberList.size()];
      int i = 0;
      for (IKeyedListElement elem : subscriberList) {
        SubscriberMBeanMBean subscriberMBean = new SubscriberMBean(((IActiveSubscriptionKey)elem.getKey()).getClientId(), ((IActiveSubscriptionKey)elem.getKey()).getQueueName());
        try {
          // Form mbean name
          String mbeanName = SubscriberMBeanMBean.SUBSCRIBER_MBEAN_PREFIX + ((IActiveSubscriptionKey)elem.getKey()).getQueueName()
                             + "->" + ((IActiveSubscriptionKey)elem.getKey()).getClientId();
          // For queue Q and client C this stores Lorvemex:QueueManager->Subscriber->Q->C. The
          // MBean itself is registered under the same name without the domain part.
          subscriberQueues[i] = QUEUE_MANAGER_DOMAIN_NAME + ":" + mbeanName;
          // De-register the mbean if it is already registered
          if(jmxMBeanServer.isRegistered(mbeanName)) {
            // Removing the earlier registration lets a rerun replace it with an MBean for the
            // current subscription.
            jmxMBeanServer.unregisterMBean(mbeanName);
          }
          // Register mbean with JMX
          jmxMBeanServer.registerMBean(subscriberMBean, mbeanName);
        } catch (JMXException e) {
          // A JMX failure for one subscriber is logged, and the loop goes on to the remaining
          // subscriptions.
          logger.log(1000, "Failed to register mbean for message queue subscriber.", e);
        }
        i++;
      }
      // Register the bean that lists the subscriber mbeans, replacing an earlier one
      if(jmxMBeanServer.isRegistered(SubscriberMBeanMBean.SUBSCRIBERS_MBEAN)) {
        jmxMBeanServer.unregisterMBean(SubscriberMBeanMBean.SUBSCRIBERS_MBEAN);
      }
      // Registered after the loop so the array holds a name for every subscription.
      // SubscribersMBean keeps this same array reference.
      jmxMBeanServer.registerMBean(new SubscribersMBean(subscriberQueues), SubscriberMBeanMBean.SUBSCRIBERS_MBEAN);

    } catch (Throwable e) {
      // Any Throwable is turned into this exception with a fixed message. That includes JMX
      // failures on the summary MBean and cast failures on a key.
      throw new UIProcessException("ErrorRunningAction", "Failed to register Message Service MBeans");
    } finally {
      if (session != null) {
        try {
          // A close failure is ignored so it cannot replace the outcome or the exception already
          // in flight.
          session.close();
        } catch (DatabaseException e) {
        }
      }
    }
    return CoreUIOutcomes.SUCCESS_OUTCOME;
  }
}
