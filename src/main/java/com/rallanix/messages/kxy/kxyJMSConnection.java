/*
 * Opens a JMS provider for a session: the constructor finds the resource's context in the global
 * profile, builds a JNDI InitialContext from it, and creates and starts one JMS connection. Queues
 * are looked up by name in that context and opened as kxyJMSQueue objects, each with its own
 * sessions on the shared connection and registered in m_queues. Queue administration commands
 * always fail with KXY_ERR_JMS_CMD. close must run last, because it closes the queues before the
 * connection they depend on.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionFactory;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;

/**
 * A connection to a JMS provider, reached through the JNDI context that the request's Resource
 * names in the global profile (Contexts/Context): InitialContextFactory, ProviderURL,
 * ConnectionFactory (the JNDI name of the connection factory) and one Queue element per queue,
 * bound in the context as queue.<name>=<name>.
 */
public class kxyJMSConnection extends kxyConnection {
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyJMSConnection");

  public Context m_context;                   // JNDI context of the resource.

  public javax.jms.Connection m_connection;   // Connection to the provider.

  /**
   * Reads Session and Resource from the parameter table; a missing Resource fails with
   * KXY_ERR_NULL before the profile is read.
   */
  public kxyJMSConnection(Hashtable p_parms) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);

    try {
      m_session = (kxySession)p_parms.get("Session");
      m_name = (String)p_parms.get("Resource");
      if (m_name == null) throw kxyException.format("KXY_ERR_NULL");

      // The context is the global profile's Contexts/Context whose Name is the resource, as
      // ListResources lists them.
      KxmMessage t_profile = new KxmMessage(kxySession.readXML(m_session.m_globalProfile, true));
      Vector t_contexts = kxyXML.getElements(t_profile.getField("Contexts.Context"));
      Hashtable t_context = null;

      // The loop does not stop at the first match, so when two contexts share a Name the later one
      // is used.
      for (int i = 0; i < t_contexts.size(); i++) {
        Hashtable t_entry = (Hashtable)t_contexts.get(i);
        if (m_name.equals(t_entry.get("Name"))) t_context = t_entry;
      }
      if (t_context == null) throw kxyException.format("KXY_ERR_OBJ_NONE", m_name);

      Hashtable t_env = new Hashtable();
      String t_value;

      // Only the values the profile gives are set; missing ones are left for JNDI to take from its
      // own defaults.
      if ((t_value = (String)t_context.get("InitialContextFactory")) != null)
        t_env.put(Context.INITIAL_CONTEXT_FACTORY, t_value);
      if ((t_value = (String)t_context.get("ProviderURL")) != null)
        t_env.put(Context.PROVIDER_URL, t_value);

      // A single Queue element arrives as one value and several arrive as a Vector. For example,
      // Queue A gives the environment entry queue.A=A.
      Object t_queues = t_context.get("Queue");
      Vector t_names = new Vector();
      if (t_queues instanceof Vector) t_names = (Vector)t_queues;
      else if (t_queues != null) t_names.add(t_queues);
      for (int i = 0; i < t_names.size(); i++)
        t_env.put("queue." + t_names.get(i), t_names.get(i));

      m_context = new InitialContext(t_env);

      // Without a ConnectionFactory element, the factory is looked up under the JNDI name
      // ConnectionFactory.
      if ((t_value = (String)t_context.get("ConnectionFactory")) == null) t_value = "ConnectionFactory";
      m_connection = ((ConnectionFactory)m_context.lookup(t_value)).createConnection();
      // JMS delivers nothing to consumers until the connection is started, so without this call
      // the receives of kxyJMSQueue would wait and return null.
      m_connection.start();
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
  }

  /**
   * ListQueues: the queues bound in the JNDI context that match QName (a name, or a generic name
   * ending in *; all queues when absent).
   */
  public String[] getQueues(Hashtable p_parms) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("getQueues");

    String[] t_queues;

    try {
      Vector t_list = new Vector();
      NamingEnumeration t_bindings = m_context.listBindings("");
      String t_name = p_parms == null || p_parms.get("QName") == null ? "*" : (String)p_parms.get("QName");
      boolean t_generic = t_name.endsWith("*");

      if (t_generic) t_name = t_name.substring(0, t_name.length() - 1);
      while (t_bindings.hasMore()) {
        Binding t_binding = (Binding)t_bindings.next();
        if (t_binding.getObject() instanceof javax.jms.Queue
            && (t_generic ? t_binding.getName().startsWith(t_name) : t_binding.getName().equals(t_name)))
          t_list.add(t_binding.getName());
      }

      t_queues = (String[])t_list.toArray(new String[t_list.size()]);
      kxyEdit.sort(t_queues);
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitObject("getQueues", t_queues);
    return t_queues;
  }

  // JMS has no means to administer queues.

  public KxmMessage displayQueue(Hashtable p_parms) throws kxyException {
    throw kxyException.format("KXY_ERR_JMS_CMD", "DisplayQueue");
  }

  public KxmMessage refreshQueues(Hashtable p_parms) throws kxyException {
    throw kxyException.format("KXY_ERR_JMS_CMD", "RefreshQueues");
  }

  public void deleteQueue(Hashtable p_parms) throws kxyException {
    throw kxyException.format("KXY_ERR_JMS_CMD", "DeleteQueue");
  }

  public void clearQueue(Hashtable p_parms) throws kxyException {
    throw kxyException.format("KXY_ERR_JMS_CMD", "ClearQueue");
  }

  public void createQueue(Hashtable p_parms) throws kxyException {
    throw kxyException.format("KXY_ERR_JMS_CMD", "CreateQueue");
  }

  /**
   * Opens the queue that QName names in the JNDI context.
   */
  public kxyIQueue accessQueue(Hashtable p_parms) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("accessQueue");

    kxyJMSQueue t_queue;

    try {
      String t_name = (String)p_parms.get("QName");
      if (t_name == null) throw kxyException.format("KXY_ERR_NULL");

      p_parms.put("JMSQueue", lookupQueue(t_name));
      p_parms.put("Backend", this);

      t_queue = new kxyJMSQueue(p_parms);
      m_queues.add(t_queue);
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitObject("accessQueue", t_queue);
    return t_queue;
  }

  /**
   * The queue that p_name names in the JNDI context; an unknown name does not exist.
   */
  public javax.jms.Queue lookupQueue(String p_name) throws kxyException {
    try {
      return (javax.jms.Queue)m_context.lookup(p_name);
    } catch (javax.naming.NameNotFoundException t) {
      throw kxyException.format("KXY_ERR_OBJ_NONE", p_name);
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
  }

  /**
   * Closes the open queues, unregisters the connection from the session and closes it.
   */
  public void close() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("close");

    try {
      // The queues are closed first, since their sessions belong to m_connection.
      super.close();

      if (m_connection != null) m_connection.close();
      // The fields are cleared so that a second close skips what is already closed.
      m_connection = null;
      if (m_context != null) m_context.close();
      m_context = null;
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
  }
}
