/*
 * Stores and reads the dictionary's stanzas in an LDAP directory through JNDI. Each public call
 * opens its own context with connect, performs one search or modification, and closes it in
 * finally, so no connection state outlives a call. Entry names are built by folder and entry under
 * m_dictionaryDomain, and addStanza first creates any missing folder chain through ensure.
 * replaceStanza and removeStanza name the exact old description, so they change only an entry
 * whose stanza is still the one the caller read.
 */
package com.rallanix.messages.kxy;

import java.util.*;
import javax.naming.*;
import javax.naming.directory.*;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import com.rallanix.trace.ras1.RAS1Trace;

/**
 * The directory that keeps the dictionary: free-form stanzas in an LDAP server, reached with JNDI.
 * kxyServer sets the statics from the configuration's Filter element. Each filter or variant is one
 * entry "cn=name,ou=filters|variants,m_dictionaryDomain" of objectClass applicationProcess whose
 * description holds its stanza "name=value;value;...".
 */
public class kxyFreeFormStanza {
   /**
    * Null or empty means no directory, and kxyDS then returns empty results or an option error.
    */
   public static String m_KXCDIR;
   public static String m_dictionaryDomain = "dc=dictionary";
   public static String m_principal;
   public static String m_password;

   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyFreeFormStanza");

   /** True when the configuration names a directory. */
   public static boolean isConfigured() {
      return m_KXCDIR != null && m_KXCDIR.length() > 0;
   }

   /** The stanzas of a folder ("filters" or "variants"), each as {name, stanza}; none when the folder is missing. */
   public static Vector getStanzas(String p_folder) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("getStanzas");

      Vector t_stanzas = new Vector();
      DirContext t_ctx = null;
      try {
         t_ctx = connect();
         SearchControls t_controls = new SearchControls();
         // One level: only the folder's direct children, not deeper entries.
         t_controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
         t_controls.setReturningAttributes(new String[] { "cn", "description" });
         NamingEnumeration t_results;
         try {
            // A folder that does not exist yet, e.g. before the first add, gives an empty list
            // instead of an error.
            t_results = t_ctx.search(folder(p_folder), "(objectClass=applicationProcess)", t_controls);
         } catch (NameNotFoundException e) {
            t_results = null;
         }
         while (t_results != null && t_results.hasMore()) {
            Attributes t_attrs = ((SearchResult)t_results.next()).getAttributes();
            Attribute t_cn = t_attrs.get("cn");
            Attribute t_description = t_attrs.get("description");
            // Entries lacking cn or description are skipped, and Attribute.get takes only the
            // first value of each.
            if (t_cn == null || t_description == null) continue;
            t_stanzas.add(new String[] { (String)t_cn.get(), (String)t_description.get() });
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } finally {
         close(t_ctx);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("getStanzas", t_stanzas);
      return t_stanzas;
   }

   /** Adds the entry of a new name; KXY_ERR_OBJ_EXISTS when the name is taken. */
   public static void addStanza(String p_folder, String p_name, String p_stanza) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("addStanza");

      DirContext t_ctx = null;
      try {
         t_ctx = connect();
         // The folder and its parents are created on first use.
         ensure(t_ctx, folder(p_folder));
         // true makes the attribute IDs case-insensitive.
         Attributes t_attrs = new BasicAttributes(true);
         t_attrs.put(objectClass("applicationProcess"));
         t_attrs.put("cn", p_name);
         t_attrs.put("description", p_stanza);
         t_ctx.createSubcontext(entry(p_folder, p_name), t_attrs);
      } catch (NameAlreadyBoundException e) {
         throw kxyException.format("KXY_ERR_OBJ_EXISTS", p_name);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } finally {
         close(t_ctx);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("addStanza");
   }

   /** Replaces exactly the old stanza of a name by the new one; KXY_ERR_OBJ_NONE when that stanza is gone. */
   public static void replaceStanza(String p_folder, String p_name, String p_old, String p_new) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("replaceStanza");

      DirContext t_ctx = null;
      try {
         t_ctx = connect();
         // One modify request removes the exact old value and adds the new one; the directory
         // applies it as a whole, so if the stanza changed the removal fails and nothing is added.
         t_ctx.modifyAttributes(entry(p_folder, p_name), new ModificationItem[] {
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("description", p_old)),
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("description", p_new)) });
      } catch (NameNotFoundException | NoSuchAttributeException e) {
         throw kxyException.format("KXY_ERR_OBJ_NONE", p_name);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } finally {
         close(t_ctx);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("replaceStanza");
   }

   /** Removes exactly the old stanza of a name, and its entry; KXY_ERR_OBJ_NONE when that stanza is gone. */
   public static void removeStanza(String p_folder, String p_name, String p_old) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("removeStanza");

      DirContext t_ctx = null;
      try {
         t_ctx = connect();
         Name t_entry = entry(p_folder, p_name);
         // The description is removed by value first so that only an unchanged entry gets deleted;
         // the delete is a second request.
         t_ctx.modifyAttributes(t_entry, new ModificationItem[] {
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("description", p_old)) });
         t_ctx.destroySubcontext(t_entry);
      } catch (NameNotFoundException | NoSuchAttributeException e) {
         throw kxyException.format("KXY_ERR_OBJ_NONE", p_name);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } finally {
         close(t_ctx);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("removeStanza");
   }

   /** Binds to the server of m_KXCDIR; names are then full DNs. */
   private static DirContext connect() throws NamingException {
      // Only scheme, host and port of the URL are used: the entries are named from m_dictionaryDomain.
      String t_url = m_KXCDIR;
      int t_host = t_url.indexOf("://");
      int t_path = t_url.indexOf("/", t_host < 0 ? 0 : t_host + 3);
      if (t_path != -1) t_url = t_url.substring(0, t_path);

      Hashtable t_env = new Hashtable();
      t_env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      t_env.put(Context.PROVIDER_URL, t_url);
      if (m_principal != null) {
         // kxyServer strips a leading "cn=" from the UserId: put it back on a bare name.
         String t_dn = m_principal.matches("[A-Za-z][A-Za-z0-9-]*=.*") ? m_principal : "cn=" + m_principal;
         t_env.put(Context.SECURITY_AUTHENTICATION, "simple");
         t_env.put(Context.SECURITY_PRINCIPAL, t_dn);
         t_env.put(Context.SECURITY_CREDENTIALS, m_password == null ? "" : m_password);
      }
      return new InitialDirContext(t_env);
   }

   /** Creates a missing entry (dc=, o= or ou=), and first its missing parents. */
   private static void ensure(DirContext p_ctx, Name p_dn) throws NamingException {
      try {
         // Any entry read back means there is nothing to create.
         p_ctx.getAttributes(p_dn, new String[] { "objectClass" });
         return;
      } catch (NameNotFoundException e) {
      }
      // LdapName indexes from the right, so the last index is the leaf RDN and getPrefix(size - 1)
      // is its parent.
      String t_rdn = p_dn.get(p_dn.size() - 1);
      int t_eq = t_rdn.indexOf("=");
      String t_type = t_rdn.substring(0, t_eq).trim().toLowerCase();
      Attributes t_attrs = new BasicAttributes(true);
      // dc gets domain, o gets organization and any other type organizationalUnit; the naming
      // attribute takes the unescaped RDN value.
      t_attrs.put(objectClass(t_type.equals("dc") ? "domain" : t_type.equals("o") ? "organization" : "organizationalUnit"));
      t_attrs.put(t_type, Rdn.unescapeValue(t_rdn.substring(t_eq + 1)).toString());
      try {
         p_ctx.createSubcontext(p_dn, t_attrs);
      } catch (NameNotFoundException e) {
         // The parent is missing too; a naming context of the server itself has none to make.
         if (p_dn.size() < 2) throw e;
         // E.g. for ou=filters,dc=dictionary with neither present, dc=dictionary is made first and
         // then ou=filters is created again.
         ensure(p_ctx, p_dn.getPrefix(p_dn.size() - 1));
         p_ctx.createSubcontext(p_dn, t_attrs);
      }
   }

   private static Attribute objectClass(String p_class) {
      Attribute t_class = new BasicAttribute("objectClass");
      t_class.add("top");
      t_class.add(p_class);
      return t_class;
   }

   private static Name folder(String p_folder) throws NamingException {
      // add appends as the most specific RDN, giving "ou=filters,dc=dictionary" for the default
      // domain.
      return new LdapName(m_dictionaryDomain).add("ou=" + p_folder);
   }

   private static Name entry(String p_folder, String p_name) throws NamingException {
      // Rdn escapes special characters, e.g. "a,b" becomes cn=a\,b, so a comma in a name stays
      // part of the value.
      return folder(p_folder).add(new Rdn("cn", p_name).toString());
   }

   private static void close(DirContext p_ctx) {
      try {
         // Close failures are ignored so they never replace the call's result or error.
         if (p_ctx != null) p_ctx.close();
      } catch (Throwable t) {
      }
   }
}
