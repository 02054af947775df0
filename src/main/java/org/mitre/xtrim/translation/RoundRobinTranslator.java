/*
 * Spreads translation calls over several instances of one translator class, each configured from
 * its own properties file. init reads a class name, a count and per-index config file names from
 * the given properties, then builds one delegate for each config file that loads and keeps those
 * delegates. translate hands each call to the next delegate in turn through a synchronized
 * counter. Willingness and supported pairs are answered by the first delegate alone. Status
 * reports combine the status of every loaded delegate.
 */
package org.mitre.xtrim.translation;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A translator that delegates in a round robin fashion to one of a number of
  * delegated to translators.
  */
public class RoundRobinTranslator implements GenericTranslator {

    /**
     * Every key read by init starts with this prefix; for example, the class key becomes
     * wrapper.roundrobin.class.
     */
    public static final String RES_BASE = "wrapper.roundrobin";

    /* 
     * The class name
     */
    public static final String RES_CLASS = RES_BASE + ".class";

    /*
     * The number of different translators.  Each translator reads its
     * config file from RES_CONFIG followed by its index, starting at 0.
     */
    public static final String RES_COUNT = RES_BASE + ".count";

    /** The config files to use;
     */
    public static final String RES_CONFIG = RES_BASE + ".config";

    private Properties props = null;

    /**
     * logger
     */
    private Logger logger;

    /**
     * the current populated translators
     */
    private GenericTranslator[] translators;

    /**
     * Index of the delegate used by the last translate call. It starts at 0 and getNextTranslator
     * advances it before use, so with two or more delegates the first call goes to index 1.
     */
    private int current;

    /**
     * Constructor for RoundRobinTranslator.
     */
    public RoundRobinTranslator() {
        logger = Logger.getLogger("org.mitre.xtrim.translation.RoundRobinTranslator");
        translators = null;
        current = 0;
    }

    /**
     * With no delegates loaded, the report holds only zero counts under this class's name.
     */
    public TranslatorStatus getStatus() {
        TranslatorStatus status = new TranslatorStatus(this);
        if (translators != null) {
            for (int i = 0; i < translators.length; i++) {
                status.combine(translators[i].getStatus());
            }
        }
        return status;
    }

    public String getTranslatorName() {
        return "Round Robin Translator";
    }

    /**
     * Loads the properties related to this translator.
     * @see org.mitre.xtrim.translation.GenericTranslator#init(java.util.Properties)
     */
    public void init(Properties props) {
        this.props = props;

        // figure out how many different delegated translators there are
        String cName = props.getProperty(RES_CLASS);

        // Without a class name no delegates are built and translators stays null, so this
        // translator then reports itself unwilling and supports no pairs.
        if (cName == null) {
            logger.log(Level.SEVERE,
                "No class specificed, can't setup round robin translator");
            return;
        }

        int count = -1;

        // A missing count defaults to 0 and an unparsable one leaves count at -1; in either case
        // the loop below loads nothing.
        String countString = props.getProperty(RES_COUNT, "0");
        try {
            count = Integer.parseInt(countString);
        } catch (NumberFormatException nfe) {
            logger.log(Level.SEVERE, "couldn't parse this into a number: " + countString);
        }

        Vector loaded = new Vector();

        Class tClass;
        try {
            tClass = Class.forName(cName);
        } catch (ClassNotFoundException cnfe) {
            logger.log(Level.SEVERE,
                "Class not found for round robin translator: " + cName, cnfe);
            return;
        }

        // Indexes without a config entry are skipped, so with count 3 and only config0 and config2
        // set, two delegates load.
        for (int i = 0; i < count; ++i) {
            GenericTranslator translator = null;

            String pName = props.getProperty(RES_CONFIG + i);

            if (pName == null)
                continue;

            // Each delegate gets a fresh instance and its own Properties loaded from its file; a
            // failure here is logged and drops only that index.
            try (FileInputStream in = new FileInputStream(pName)) {
                translator = (GenericTranslator) tClass.newInstance();
                Properties translatorProps = new Properties();
                translatorProps.load(in);
                translator.init(translatorProps);
                loaded.add(translator);
            } catch (InstantiationException ie) {
                logger.log(Level.SEVERE,
                    "Couldn't instantiate class for round robin translator: " + cName, ie);
            } catch (IOException ioe) {
                logger.log(Level.SEVERE,
                    "Couldn't read properties file for round robin translator: " + pName, ioe);
            } catch (IllegalAccessException iae) {
                logger.log(Level.SEVERE,
                    "Couldn't instantiate class for round robin translator: " + cName, iae);
            }
        }

        // translators is set only when something loaded, so an init that loads nothing leaves it
        // null rather than an empty array.
        if (!loaded.isEmpty()) {
            translators = new GenericTranslator[loaded.size()];
            loaded.toArray(translators);
        }
    }

    /**
     * @see org.mitre.xtrim.translation.GenericTranslator#isWillingToTranslate(String, String, String)
     */
    public boolean isWillingToTranslate(String start, String stop, String sentence) {
        // Only the first delegate is consulted; the others are the same class but may be
        // configured from different files.
        if (translators == null)
            return false;
        else
            return translators[0].isWillingToTranslate(start, stop, sentence);
    }

    /**
     * Lock this method and cycle through the translators
     */
    private synchronized GenericTranslator getNextTranslator() {
        // Synchronized so that concurrent callers each take a distinct step of the cycle; with 3
        // delegates, successive calls pick 1, 2, 0, 1 and so on.
        current++;

        if (current >= translators.length)
            current = 0;

        return translators[current];
    }

    /**
     * @see org.mitre.xtrim.translation.GenericTranslator#translate(String, String, String)
     */
    public String translate(String start, String stop, String sentence) {

        // The chosen delegate's result, an empty string included, is returned as is; no other
        // delegate is tried.
        GenericTranslator next = getNextTranslator();
        return next.translate(start, stop, sentence);
    }

    /**
     * @see org.mitre.xtrim.translation.GenericTranslator#getSupportedLanguagePairs()
     */
    public String[][] getSupportedLanguagePairs() {
        // Pairs come from the first delegate only, matching isWillingToTranslate.
        if (translators == null)
            return new String[0][0];
        else
            return translators[0].getSupportedLanguagePairs();
    }

}
