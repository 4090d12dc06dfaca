/*
 * Reads and edits the filter and variant dictionary kept through kxyFreeFormStanza. The public
 * entry points choose a folder and a field list and share get, add, update and delete. split turns
 * a stored stanza into a fixed-length array indexed like the field list, and stanza builds one
 * back. update and delete name the exact Old stanza, so an entry changes only if it still holds
 * that text. validateDictionary recomputes each Valid against the format repository and writes
 * back only those that changed.
 */
package com.rallanix.messages.kxy;

import java.util.*;
import com.rallanix.roma.kxm.*;
import com.rallanix.roma.kxmspi.KxmBoolCond;
import com.rallanix.trace.ras1.RAS1Trace;

/**
 * The dictionary of filters and variants, kept as free-form stanzas in the directory
 * (kxyFreeFormStanza): "name=Version;Valid;Owner;Type;Selector;Format;Expr" for a filter,
 * "name=Version;Valid;Owner;Format;Filter;RealFormat" for a variant, the form of kxySession's Old.
 */
public class kxyDS {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyDS");

   /**
    * Index order matters: the code reads Owner at 2, Type at 3, Format at 5 and Expr at 6.
    */
   static final String[] m_filterFields = { "Version", "Valid", "Owner", "Type", "Selector", "Format", "Expr" };
   /**
    * Indexes the code reads for variants: Owner 2, Format 3, Filter 4, RealFormat 5.
    */
   static final String[] m_variantFields = { "Version", "Valid", "Owner", "Format", "Filter", "RealFormat" };

   public static KxmMessage getFilters(Hashtable p_query) throws kxyException {
      return get("Filters", "filters", m_filterFields, p_query);
   }

   public static KxmMessage getVariants(Hashtable p_query) throws kxyException {
      return get("Variants", "variants", m_variantFields, p_query);
   }

   /**
    * Checks the owner's filters and variants against the format repository, stores a changed
    * Valid and returns them under Filters and Variants.
    */
   public static KxmMessage validateDictionary(Hashtable p_query) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("validateDictionary");

      KxmMessage t_result;
      try {
         t_result = kxyXML.createXml("Dictionary");
         // Without a directory the result is an empty Dictionary rather than an error.
         if (kxyFreeFormStanza.isConfigured()) {
            String t_owner = (String)p_query.get("Owner");
            // Every filter's validity is recorded, not only the owner's, so a variant can refer to
            // another owner's filter; keys are the exact entry names.
            Hashtable t_validFilters = new Hashtable();
            Vector t_filters = kxyFreeFormStanza.getStanzas("filters");
            for (int i = 0; i < t_filters.size(); i++) {
               String[] t_stanza = (String[])t_filters.get(i);
               String[] t_values = split(t_stanza, m_filterFields.length);
               // A filter is valid when its Format exists and its Expr fits that format, with Type
               // deciding how Expr is checked.
               boolean t_valid = isFormat(t_values[5]) && hasFields(t_values[3], t_values[5], t_values[6]);
               t_validFilters.put(t_stanza[0], Boolean.valueOf(t_valid));
               // A null Owner reports every filter; otherwise only the owner's, compared without
               // case, are reported and rewritten.
               if (t_owner == null || t_owner.equalsIgnoreCase(t_values[2]))
                  check(t_result.getField("Filters"), "filters", m_filterFields, t_stanza, t_values, t_valid);
            }
            Vector t_variants = kxyFreeFormStanza.getStanzas("variants");
            for (int i = 0; i < t_variants.size(); i++) {
               String[] t_stanza = (String[])t_variants.get(i);
               String[] t_values = split(t_stanza, m_variantFields.length);
               // Other owners' variants are skipped before validation, since no later step needs
               // their validity.
               if (t_owner != null && !t_owner.equalsIgnoreCase(t_values[2])) continue;
               // E.g. known Format and RealFormat with Filter "f1" recorded true is valid; an
               // empty Filter needs no lookup; a Filter spelled in another case than the entry
               // name is not found and counts as invalid.
               boolean t_valid = isFormat(t_values[3]) && isFormat(t_values[5]) &&
                                 (t_values[4].length() == 0 || Boolean.TRUE.equals(t_validFilters.get(t_values[4])));
               check(t_result.getField("Variants"), "variants", m_variantFields, t_stanza, t_values, t_valid);
            }
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("validateDictionary", t_result);
      return t_result;
   }

   public static void addFilter(Hashtable p_parms) throws kxyException {
      add("filters", m_filterFields, p_parms);
   }

   public static void addVariant(Hashtable p_parms) throws kxyException {
      add("variants", m_variantFields, p_parms);
   }

   public static void updateFilter(Hashtable p_parms) throws kxyException {
      update("filters", m_filterFields, p_parms);
   }

   public static void updateVariant(Hashtable p_parms) throws kxyException {
      update("variants", m_variantFields, p_parms);
   }

   public static void deleteFilter(Hashtable p_parms) throws kxyException {
      delete("filters", p_parms);
   }

   public static void deleteVariant(Hashtable p_parms) throws kxyException {
      delete("variants", p_parms);
   }

   /** One child per entry, named by it, with the stanza's values as attributes; empty without a directory. */
   private static KxmMessage get(String p_root, String p_folder, String[] p_fields, Hashtable p_query) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("get " + p_folder);

      KxmMessage t_result;
      try {
         t_result = kxyXML.createXml(p_root);
         if (kxyFreeFormStanza.isConfigured()) {
            Vector t_stanzas = kxyFreeFormStanza.getStanzas(p_folder);
            for (int i = 0; i < t_stanzas.size(); i++) {
               String[] t_stanza = (String[])t_stanzas.get(i);
               String[] t_values = split(t_stanza, p_fields.length);
               if (matches(p_query, p_fields, t_stanza[0], t_values))
                  setEntry(t_result.getField(t_stanza[0]), p_fields, t_values);
            }
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("get " + p_folder, t_result);
      return t_result;
   }

   private static void add(String p_folder, String[] p_fields, Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("add " + p_folder);

      try {
         String t_name = (String)p_parms.get("Name");
         // Name is mandatory, and both checks run before any directory access.
         if (t_name == null) throw kxyException.format("KXY_ERR_NULL");
         // The option error names "Filter" for variants too.
         if (!kxyFreeFormStanza.isConfigured()) throw kxyException.format("KXY_ERR_OPTION", "Filter");

         // A new entry is at version 1 and valid until ValidateDictionary finds otherwise.
         String[] t_defaults = new String[p_fields.length];
         Arrays.fill(t_defaults, "");
         t_defaults[0] = "1";
         t_defaults[1] = "true";
         // Fields missing from the request or given as non-String take these defaults, e.g. a
         // filter with only Owner "bob" is stored as "name=1;true;bob;;;;".
         kxyFreeFormStanza.addStanza(p_folder, t_name, stanza(t_name, p_fields, p_parms, t_defaults));
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("add " + p_folder);
   }

   /** Replaces the Old stanza; values the request leaves out keep their old value. */
   private static void update(String p_folder, String[] p_fields, Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("update " + p_folder);

      try {
         String t_name = (String)p_parms.get("Name");
         // Old is the whole stored stanza as the client last read it, "name=" included.
         String t_old = (String)p_parms.get("Old");
         if (t_name == null || t_old == null) throw kxyException.format("KXY_ERR_NULL");
         if (!kxyFreeFormStanza.isConfigured()) throw kxyException.format("KXY_ERR_OPTION", "Filter");

         // The old values serve as defaults, so a request giving only Owner keeps every other
         // field, Version and Valid included; nothing here raises Version.
         String[] t_values = split(new String[] { t_name, t_old }, p_fields.length);
         // If the stored stanza no longer equals Old, kxyFreeFormStanza reports KXY_ERR_OBJ_NONE
         // and nothing is written.
         kxyFreeFormStanza.replaceStanza(p_folder, t_name, t_old, stanza(t_name, p_fields, p_parms, t_values));
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("update " + p_folder);
   }

   private static void delete(String p_folder, Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("delete " + p_folder);

      try {
         String t_name = (String)p_parms.get("Name");
         String t_old = (String)p_parms.get("Old");
         if (t_name == null || t_old == null) throw kxyException.format("KXY_ERR_NULL");
         if (!kxyFreeFormStanza.isConfigured()) throw kxyException.format("KXY_ERR_OPTION", "Filter");

         // Old must match the stored stanza exactly, the same rule as update.
         kxyFreeFormStanza.removeStanza(p_folder, t_name, t_old);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("delete " + p_folder);
   }

   /** "name=v1;v2;...": the request's value of each field, else the default. */
   private static String stanza(String p_name, String[] p_fields, Hashtable p_parms, String[] p_defaults) {
      StringBuffer t_stanza = new StringBuffer(p_name).append("=");
      for (int i = 0; i < p_fields.length; i++) {
         Object t_value = p_parms.get(p_fields[i]);
         if (i > 0) t_stanza.append(";");
         // Only String values count; anything else falls back to the default at the same index.
         t_stanza.append(t_value instanceof String ? (String)t_value : p_defaults[i]);
      }
      return t_stanza.toString();
   }

   /** The values of a {name, stanza} pair; the last one keeps any further ";". */
   private static String[] split(String[] p_stanza, int p_count) {
      String t_text = p_stanza[1];
      // The "name=" prefix is matched without case and removed only when present; a description
      // without it is split whole.
      if (t_text.regionMatches(true, 0, p_stanza[0] + "=", 0, p_stanza[0].length() + 1))
         t_text = t_text.substring(p_stanza[0].length() + 1);
      String[] t_values = new String[p_count];
      // The limit keeps the tail together, e.g. {"f1", "f1=2;true;bob;row;s;ns:fmt;a;b"} with
      // seven fields ends in Expr "a;b", and a short stanza pads the missing fields with "".
      String[] t_parts = t_text.split(";", p_count);
      for (int i = 0; i < p_count; i++)
         t_values[i] = i < t_parts.length ? t_parts[i] : "";
      return t_values;
   }

   /** Whether an entry has the query's Name and the query's value of each of its fields (any case). */
   private static boolean matches(Hashtable p_query, String[] p_fields, String p_name, String[] p_values) {
      // A null query matches everything; only String values in a query constrain, and fields it
      // omits are ignored.
      if (p_query == null) return true;
      Object t_name = p_query.get("Name");
      if (t_name instanceof String && !p_name.equalsIgnoreCase((String)t_name)) return false;
      for (int i = 0; i < p_fields.length; i++) {
         Object t_value = p_query.get(p_fields[i]);
         if (t_value instanceof String && !p_values[i].equalsIgnoreCase((String)t_value)) return false;
      }
      return true;
   }

   private static void setEntry(KxmField p_entry, String[] p_fields, String[] p_values) throws Exception {
      for (int i = 0; i < p_fields.length; i++)
         p_entry.getField("@" + p_fields[i]).set(p_values[i]);
   }

   /** Reports an entry with its Valid, and stores the Valid when it changed. */
   private static void check(KxmField p_group, String p_folder, String[] p_fields, String[] p_stanza, String[] p_values,
                             boolean p_valid) throws Exception {
      String t_valid = "" + p_valid;
      // The stored Valid is compared without case, so "TRUE" counts as unchanged for a valid
      // entry.
      if (!t_valid.equalsIgnoreCase(p_values[1])) {
         String t_old = p_stanza[1];
         p_values[1] = t_valid;
         // Rebuilds the description with the entry name as prefix; if the entry changed since it
         // was read, replaceStanza throws KXY_ERR_OBJ_NONE and the whole validation fails.
         StringBuffer t_new = new StringBuffer(p_stanza[0]).append("=");
         for (int i = 0; i < p_values.length; i++)
            t_new.append(i > 0 ? ";" : "").append(p_values[i]);
         kxyFreeFormStanza.replaceStanza(p_folder, p_stanza[0], t_old, t_new.toString());
      }
      setEntry(p_group.getField(p_stanza[0]), p_fields, p_values);
   }

   /** Whether a "namespace:name" format is in the format repository. */
   private static boolean isFormat(String p_format) {
      try {
         // Construction is the test: any Throwable from the constructor counts as not in the
         // repository.
         new KxmMessage(p_format);
         return true;
      } catch (Throwable t) {
         return false;
      }
   }

   /** Whether the fields a filter names are in its format: a column list, or a row condition. */
   private static boolean hasFields(String p_type, String p_format, String p_expr) {
      try {
         // An empty Expr names no fields and always passes.
         if (p_expr.length() == 0) return true;
         if (p_type.equalsIgnoreCase("column")) {
            // For a column filter (Type in any case) Expr is a comma list of paths, each of which
            // must be a non-empty field of the format's properties; StringTokenizer skips empty
            // items, so "a,,b" checks only a and b.
            KxmMessage t_properties = new kxySkeleton().getMDRProperties(p_format);
            StringTokenizer t_paths = new StringTokenizer(p_expr, ",");
            while (t_paths.hasMoreTokens())
               if (t_properties.getField(t_paths.nextToken()).isEmpty()) return false;
            return true;
         }
         // Any other Type is taken as a row condition, which passes if KxmBoolCond accepts it for
         // that format.
         new KxmBoolCond(p_format, p_expr);
         return true;
      } catch (Throwable t) {
         return false;
      }
   }
}
