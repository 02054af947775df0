package org.mitre.xtrim.translation;

import EDU.oswego.cs.dl.util.concurrent.Callable;
import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.FutureResult;
import EDU.oswego.cs.dl.util.concurrent.ThreadedExecutor;
import EDU.oswego.cs.dl.util.concurrent.TimedCallable;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds a translation request.
 */
public class TranslationRequest implements Comparable {
    // Constants
    public static final int PRUNE_BY_AGE = 0;

    public static final int PRUNE_BY_USE = 1;

    // Static variables
    private static boolean deleteErrors = true;

    private static int compareType = PRUNE_BY_AGE;

    private static int timeout = 10000;

    private static Cache cache = new Cache();

    private static boolean singleCacheModel = true;

    private static Hashtable cacheHash = null;

    // Instance variables
    private String key;

    private long date;

    private int useCount;

    private FutureResult futureTranslation;

    private Executor executor;

    /** the cache that holds this request: the shared one, or its translator's */
    private Cache owner;

    /**
     * Sets the timeout on translations.  Translations that take
     * longer than <CODE>timeout</CODE> milliseconds to complete
     * will be interrupted.
     * 
     * @param to the timeout in milliseconds
     */
    public static void setTimeout(int to) {
        timeout = to;
    }

    /**
     * Change the size of the TranslationRequest cache.
     * 
     * @param capacity Maximume capacity of the cache.
     */
    public static void setCacheSize(int capacity) {
        if (singleCacheModel == false) {
            // iterate through all caches
            Enumeration e = cacheHash.elements();
            while (e.hasMoreElements()) {
                ((Cache) e.nextElement()).setCacheSize(capacity);
            }
        }
        else {
            cache.setCacheSize(capacity);
        }
    }

    /**
     * Set whether failed (empty) translations are removed from the cache.
     *   
     * @param b If true errors will be removed.
     */
    public static void setDeleteErrors(boolean b) {
        deleteErrors = b;
    }

    /**
     * Set the type of pruning to do on the cache
     * @param type either PRUNE_BY_AGE or PRUNE_BY_USE.  Anything but
     *        PRUNE_BY_USE is treated as PRUNE_BY_AGE
     */
    public static void setPruneType(int type) {
        compareType = (type == PRUNE_BY_USE) ? PRUNE_BY_USE : PRUNE_BY_AGE;
    }

    /**
     * @param use true to share one cache among all translators, false
     *        to keep a separate cache per translator
     */
    public static void setSingleCacheModel(boolean use) {
        singleCacheModel = use;
        if (singleCacheModel == false) {
            cacheHash = new Hashtable();
        }
    }

    public static boolean isSingleCacheModel() {
        return singleCacheModel;
    }

    /**
     * The intended access for the TranslationRequest.
     * @param	start			the language of the sentence to translate
     * @param	end				the language to translate into
     * @param	content			the sentence to translate
     * @param	translator		the translator to use
     * @return	                the translation (or the empty string if there was an error).
     */
    public static String doTranslationRequest(String start, String end,
        String content, GenericTranslator translator)
    {
        TranslationRequest req = getTranslationRequest(start, end, content, translator);
        try {
            String ans = (String) req.futureTranslation.get();

            // Delete possible errors
            if (deleteErrors && "".equals(ans)) {
                remove(req);
            }
            return ans;
        }
        catch (Exception ex) {
            // a timeout or an exception of the translator is an error too
            if (deleteErrors) {
                remove(req);
            }
            return "";
        }
    }

    /**
     * Removes the request from the cache that holds it, under the same lock that fills it.
     */
    private static synchronized void remove(TranslationRequest req) {
        req.owner.remove(req);
    }

    /**
     * Gets an existing TranslationRequest Object or creates a new one and inserts it 
     * into the queue.
     */
    private static synchronized TranslationRequest getTranslationRequest(String start,
        String end, String content, GenericTranslator translator)
    {
        String key = start + end + content;
        Cache cache = null;

        if (singleCacheModel) {
            cache = TranslationRequest.cache;
        }
        else {
            cache = (Cache) cacheHash.get(translator);
            if (cache == null) {
                cache = new Cache();
                cacheHash.put(translator, cache);
            }
        }
        if (cache.contains(key)) {
            TranslationRequest req = cache.get(key);
            cache.countHit();
            return req;
        }
        else {
            cache.countMiss();
            TranslationRequest req = new TranslationRequest(key);
            req.owner = cache;
            cache.put(key, req);
            Runnable command =
                req.futureTranslation.setter(new TimedCallable(new Callable() {
                    public Object call() {
                        return translator.translate(start, end, content);
                    }
                }, timeout));
            try {
                // run the command in a new thread
                req.executor.execute(command);
            }
            catch (Exception ex) {
                // execution failures are ignored
            }
            return req;
        }
    }

    private TranslationRequest(String key) {
        useCount = 1;
        futureTranslation = new FutureResult();
        executor = new ThreadedExecutor();
        this.key = key;
        date = System.currentTimeMillis();
    }

    public long getDate() {
        return date;
    }

    public void resetDate() {
        date = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public int getUseCount() {
        return useCount;
    }

    public void increaseUseCount() {
        ++useCount;
    }

    public void touch() {
        resetDate();
        increaseUseCount();
    }

    public int compareTo(Object obj) {
        if (obj instanceof TranslationRequest) {
            if (compareType == PRUNE_BY_AGE)
                return compareToAge(obj);
            else
                return compareToUse(obj);
        }
        else {
            throw new ClassCastException();
        }
    }

    private int compareToUse(Object obj) {
        int c2 = ((TranslationRequest) obj).getUseCount();

        // equal use counts fall back to comparing by age
        if (useCount < c2) {
            return -1;
        }
        else if (useCount > c2) {
            return 1;
        }
        else {
            return compareToAge(obj);
        }
    }

    private int compareToAge(Object obj) {
        long d2 = ((TranslationRequest) obj).getDate();

        if (date < d2) {
            return -1;
        }
        else if (date > d2) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public String toString() {
        return key;
    }
}
