package org.mitre.xtrim.translation;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Combines multiple translator to form a single translator.
  * <p>
  * Translations between two non-empty languages are pivoted through the
  * language "": the sentence is first translated from the source language
  * to "" and the result is then translated from "" to the target language.
  * Translators that translate directly between two languages may coexist
  * with the translators used for pivoting.
  */
public class MultiTranslator implements GenericTranslator {
    public static final String MULTITRANS_PREFIX = "multitrans";

    public static final String RES_TRANSLATORS = "translators";

    public static final String RES_TRANSLATOR_CLASS = "translators.class.";

    public static final String RES_TRANSLATOR_CONFIG = "translators.configFile.";

    protected Properties props;

    /**
     * logger
     */
    protected Logger logger;

    private LinkedHashMap namedTranslators;

    private Hashtable customPaths;

    private String pivotLanguage;

    private int unnamedCount;

    /** This contains the language pairs (includes pivot pairs).
      * Each element is a two element String array in the form [L1, L2] (language)
      */
    String[][] pairs;

    String getResourceString(String key) {
        return props.getProperty(MULTITRANS_PREFIX + "." + key);
    }

    String[] getResourceTokenized(String key) {
        String s = getResourceString(key);

        if (s == null)
            return null;

        StringTokenizer tokenizer = new StringTokenizer(s);
        String[] res = new String[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            res[i] = tokenizer.nextToken();
            i++;
        }

        return res;
    }

    public MultiTranslator() {
        logger = Logger.getLogger("org.mitre.xtrim.translation.MultiTranslator");
        namedTranslators = new LinkedHashMap();
        customPaths = new Hashtable();
        pivotLanguage = null;
        unnamedCount = 0;
        pairs = null;
    }

    public MultiTranslator(Properties props) {
        this();
        init(props);
    }

    /** Translate the sentence.
      * @param start The language of the original sentence; "" is the
      * pivot language.  If both languages are non-empty a pivot
      * translation is used.
      * @param end The language in which to translate
      * @param sentence The sentence to translate
      * @return the translated sentence
      */
    public String translate(String start, String end, String sentence) {
        // do a pivot translation if needed
        if (needsPivoting(start, end)) {
            String europeanese = translate(start, "", sentence);
            return translate("", end, europeanese);
        }

        Iterator e = namedTranslators.values().iterator();
        while (e.hasNext()) {
            GenericTranslator t = (GenericTranslator) e.next();
            if (t.isWillingToTranslate(start, end, sentence)) {
                String msg = t.translate(start, end, sentence);
                if (!"".equals(msg)) {
                    return msg;
                }

                logger.log(Level.WARNING,
                    "translator " + t + " returned error for " + start +
                        "->" + end + ": " + sentence);
            }
        }

        return "";
    }

    /** Returns true if these languages must be pivoted
      * @param start The language of the original sentence; "" is the
      * pivot language.
      * @param end The language in which to translate
      * @return true if a pivot is required for this pair
      */
    public static boolean needsPivoting(String start, String end) {
        return !"".equals(start) && !"".equals(end);
    }

    /** Returns true if this translator can translate sentence.
      *
      * @param start The language of the original sentence; "" is the
      * pivot language.  If both languages are non-empty both legs of
      * the pivot translation must be available.
      * @param end The language in which to translate
      * @param sentence The sentence to translate
      * @return true if the sentence can be translated
      */
    public boolean isWillingToTranslate(String start, String end, String sentence) {
        // check to see if pivot path is available
        if (needsPivoting(start, end)) {
            if (isWillingToTranslate(start, "", sentence) && isWillingToTranslate("", end, sentence))
                return true;
            else
                return false;
        }
        // otherwise translation must be available as stated
        else {
            Iterator e = namedTranslators.values().iterator();
            while (e.hasNext()) {
                if (((GenericTranslator) e.next()).isWillingToTranslate(
                    start, end, sentence))
                    return true;
            }

            return false;
        }
    }

    /** Fetches the translator with the corresponding name.
      *
      */
    public GenericTranslator getTranslator(String name) {
        if (namedTranslators.containsKey(name))
            return (GenericTranslator) namedTranslators.get(name);
        else
            return null;
    }

    /** fetches all of the translators that have been added into the multiplexer
      *
      */
    public GenericTranslator[] getTranslators() {
        GenericTranslator[] t = new GenericTranslator[0];

        if (namedTranslators.isEmpty())
            return t;

        t = (GenericTranslator[]) namedTranslators.values().toArray(t);

        return t;
    }

    /** fetches the names of all translators
      *
      */
    public String[] getTranslatorNames() {
        String[] names = new String[0];
        if (namedTranslators.isEmpty())
            return names;

        names = (String[]) namedTranslators.keySet().toArray(names);

        return names;
    }

    /** adds a translator to the translator chain with the indicated name
      *
      */
    public void addTranslator(GenericTranslator t, String name) {
        namedTranslators.put(name, t);
    }

    /** adds a translator to the translator chain, assigns an order-dependent name
      *
      */
    public void addTranslator(GenericTranslator t) {
        namedTranslators.put("Unnamed" + unnamedCount, t);
        ++unnamedCount;
    }

    public String getTranslatorName() {
        String name = "MultiTranslator (";

        String[] names = getTranslatorNames();
        for (int i = 0; i < names.length; i++) {
            name += names[i];
            if (i + 1 < names.length)
                name += ", ";
        }

        name += ")";

        return name;
    }

    public TranslatorStatus getStatus() {
        TranslatorStatus status = new TranslatorStatus(this);
        Iterator i = namedTranslators.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            GenericTranslator translator = (GenericTranslator) namedTranslators.get(key);
            TranslatorStatus translatorStatus = translator.getStatus();
            status.combine(translatorStatus);
        }
        return status;
    }

    public void init(Properties props) {
        this.props = props;

        // load the translators
        String[] translators = getResourceTokenized(RES_TRANSLATORS);
        Class c = null;
        GenericTranslator t = null;

        if (translators == null) {
            logger.log(Level.SEVERE, "No translators configured!");
            System.exit(Wrapper.NO_TRANSLATOR);
        }

        for (int i = 0; i < translators.length; i++) {
            String tName = translators[i];
            String cName = getResourceString(RES_TRANSLATOR_CLASS + tName);
            String pName = getResourceString(RES_TRANSLATOR_CONFIG + tName);
            Properties tProps = null;

            if (cName != null) {
                if (pName == null)
                    tProps = props;
                else {
                    try (FileInputStream in = new FileInputStream(pName)) {
                        tProps = new Properties();
                        tProps.load(in);
                    } catch (IOException ioe) {
                        logger.log(Level.SEVERE,
                            "Unable to load properties file " + pName + " for " +
                                tName, ioe);
                        continue;
                    }
                }

                try {
                    c = Class.forName(cName);
                    t = (GenericTranslator) c.newInstance();
                } catch (ClassNotFoundException cnfe) {
                    logger.log(Level.SEVERE, "Unable to instantiate a translation wrapper.", cnfe);
                    continue;
                } catch (InstantiationException ie) {
                    logger.log(Level.SEVERE, "Unable to instantiate a translation wrapper.", ie);
                    continue;
                } catch (IllegalAccessException iae) {
                    logger.log(Level.SEVERE, "Unable to instantiate a translation wrapper.", iae);
                    continue;
                }

                t.init(tProps);
                addTranslator(t, tName);
                logger.log(Level.INFO, tName + " added to multitrans");
            }
        }

        if (namedTranslators.size() == 0) {
            logger.log(Level.SEVERE, "No translators could be configured, bailing");
            System.exit(Wrapper.NO_TRANSLATOR);
        }
    }

    public String[][] getSupportedLanguagePairs() {
        if (pairs == null) {
            // map from source language to target languages
            TreeMap langs = new TreeMap();

            GenericTranslator[] gts = getTranslators();
            for (int i = 0; i < gts.length; i++) {
                GenericTranslator translator = gts[i];

                String[][] tps = translator.getSupportedLanguagePairs();

                for (int j = 0; j < tps.length; j++) {
                    String[] lp = tps[j];

                    // fetch the target langauges for this source language
                    TreeSet toLangs = (TreeSet) langs.get(lp[0]);
                    if (toLangs == null) {
                        toLangs = new TreeSet();
                        langs.put(lp[0], toLangs);
                    }

                    toLangs.add(lp[1]);
                }
            }

            // add in the pivot pairs
            Set keySet = langs.keySet();
            TreeSet toEn = new TreeSet();

            TreeSet fromEn = (TreeSet) langs.get("");

            if (fromEn != null && fromEn.size() > 0) {
                Iterator iter = keySet.iterator();
                while (iter.hasNext()) {
                    String fromLang = (String) iter.next();

                    // skip the pivot language itself.
                    if (fromLang.equals("") || toEn.contains(fromLang))
                        continue;

                    // skip if the pivot language can't be translated to this one
                    if (!fromEn.contains(fromLang))
                        continue;

                    TreeSet toLangs = (TreeSet) langs.get(fromLang);

                    // Skip if can't translate from this language back to
                    // the pivot language
                    if (!toLangs.contains(""))
                        continue;

                    // remember the languages that can be translated to the
                    // pivot language
                    toEn.add(fromLang);

                    // add the languages connected to the pivot language to the
                    // language graph adjacency list
                    boolean wasIn = toLangs.contains(fromLang);

                    toLangs.addAll(fromEn);

                    // we don't allow reflexive pivots (e.g. KOR -> ENG -> KOR)
                    if (!wasIn)
                        toLangs.remove(fromLang);

                }
            }

            // make list of pairs
            Vector result = new Vector();
            Iterator it = langs.keySet().iterator();
            while (it.hasNext()) {
                String fromLang = (String) it.next();
                TreeSet toLangs = (TreeSet) langs.get(fromLang);
                Iterator toIt = toLangs.iterator();
                while (toIt.hasNext()) {
                    result.add(new String[] {fromLang, (String) toIt.next()});
                }
            }

            pairs = (String[][]) result.toArray(new String[result.size()][]);
        }

        return pairs;
    }
}
