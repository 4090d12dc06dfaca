/*
 * Builds the property tree the message editor shows for a format. kxyEdit supplies the per-field
 * properties, and addDefaults then walks an empty instance of the same format alongside that tree.
 * It copies each leaf's non-blank default onto the matching property node. init is a one-time
 * check of the editor namespace, and every failure in either method leaves as a kxyException built
 * by kxyException.fill.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.*;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;

/**
 * The kxySkeleton gives the skeleton of a format: the field properties of kxyEdit.getMDRProperties
 * with, on each leaf field that has one, its default value as the attribute Default.
 * <ul>
 * <li> init: checks that the editor's own namespace can be read.
 * <li> getMDRProperties: the property tree of a format named namespace:name.
 * </ul>
 */
public class kxySkeleton {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxySkeleton");

   public static final String EDITOR_NAMESPACE = ":CandleInternal.MessageEditor";

   /**
    * Reads the editor's own format definitions once, so that a missing or broken definition file
    * stops the first login instead of a later command.
    */
   public static void init() throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("init");
      try {
         // An empty format list counts as a broken setup; the IllegalStateException is caught just
         // below and leaves as a kxyException, so callers only ever see that type.
         if (KxmSpi.getFormatList(EDITOR_NAMESPACE).length == 0)
            throw new IllegalStateException("No format definitions for namespace " + EDITOR_NAMESPACE);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("init");
   }

   /**
    * Gets the properties of a format with the defaults of its fields.
    * @param p_format the format, as namespace:name
    * @return the property tree (root Properties)
    */
   public KxmMessage getMDRProperties(String p_format) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("getMDRProperties");
      KxmMessage t_prop;
      try {
         t_prop = kxyEdit.getMDRProperties(p_format);
         // The empty KxmMessage of p_format is the source of defaults; t_prop is changed in place,
         // so the tree returned is the one kxyEdit built, now carrying @Default attributes.
         addDefaults(new KxmMessage(p_format), t_prop);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitObject("getMDRProperties", t_prop);
      return t_prop;
   }

   // An empty instance holds every field at its default; text, numeric and boolean leaves that
   // have a non-blank one get it as @Default.
   private static void addDefaults(KxmField p_mdr, KxmField p_tree) throws Exception {
      for (int i = 0, max = p_mdr.getNumOfFields(1); i < max; i++) {
         KxmField t_field = p_mdr.getField(i, 1);
         // The property node is looked up by the field's name before any array step, so all
         // occurrences of a repeated field share one node and one default.
         KxmField t_pfield = p_tree.getField(t_field.getName());
         // Only the first occurrence serves as the template, both for a leaf's default and for
         // recursion into a group.
         if (t_field.isArray()) t_field = t_field.at(0);
         if (t_field.isGroup()) {
            addDefaults(t_field, t_pfield);
         } else if (t_field.getType() == 1 || t_field.getType() == 2 || t_field.getType() == 8) {
            String t_value = t_field.getString();
            // A whitespace-only default is skipped; otherwise the untrimmed text is stored, e.g.
            // the MQMD characterSet yields @Default "819".
            if (t_value.trim().length() > 0) t_pfield.getField("@Default").set(t_value);
         }
      }
   }
}
