package com.lanrenor.server.controller;

import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.LanrenorException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads <code>&lt;home&gt;/conf/global_config.xml</code>, the global loggers:
 * <pre>
 * &lt;global_config&gt;
 *   &lt;logger name="Errors" class="com.example.MyGlobalLogger" configuration="errors.xml"/&gt;
 * &lt;/global_config&gt;
 * </pre>
 * The fields are never null; without the file there are no global loggers.
 */
public final class GlobalConfigLoader {
   /** The global logger instance names, in file order. */
   public static List<String> globalLoggerInstanceNames = new ArrayList<String>();

   /** The class of each global logger instance. */
   public static Map<String, String> globalLoggerClasses = new HashMap<String, String>();

   /** The configuration file (under conf/) of each global logger instance that has one. */
   public static Map<String, String> globalLoggerConfigurations = new HashMap<String, String>();

   private GlobalConfigLoader() {
   }

   /**
    * Reads global_config.xml of the current home folder into the fields, replacing what they held.
    *
    * @throws LanrenorException when the file cannot be read or parsed
    */
   public static synchronized void load() throws LanrenorException {
      List<String> names = new ArrayList<String>();
      Map<String, String> classes = new HashMap<String, String>();
      Map<String, String> configurations = new HashMap<String, String>();

      File file = new File(DirectoryStructure.getInstance().getGlobalConfigPath(), "global_config.xml");
      if (file.isFile()) {
         Document doc;
         try {
            doc = XmlAccessUtil.getDocument(file, new DefaultHandler());
         } catch (Exception e) {
            throw new LanrenorException("There was a problem reading " + file + ".", e);
         }
         for (Element logger : XmlAccessUtil.getAllElementChildTags(doc.getDocumentElement())) {
            if (!"logger".equals(logger.getTagName())) {
               continue;
            }
            String name = logger.getAttribute("name");
            names.add(name);
            classes.put(name, logger.getAttribute("class"));
            if (!logger.getAttribute("configuration").isEmpty()) {
               configurations.put(name, logger.getAttribute("configuration"));
            }
         }
      }
      globalLoggerInstanceNames = names;
      globalLoggerClasses = classes;
      globalLoggerConfigurations = configurations;
   }
}
