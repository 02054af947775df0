/*
 * Accumulates timing statistics for successful and failed translations and formats them as a
 * report. Each success or failure call adds a wait time and a processing time, bumps the count and
 * tracks the smallest and largest processing time seen. combine folds another status's counts into
 * this one and keeps it as a child, so a composite translator can build one status whose totals
 * span its delegates. toString prints these totals followed by each child's own report.
 */
package org.mitre.xtrim.translation;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

/** Provides reporting facility for translation services.
  */
public class TranslatorStatus {
    /**
     * Argument indexes follow the order of the array built in toString, where the two totals, {11}
     * and {12}, come last.
     */
    private static final MessageFormat MESSAGE_FORMAT = new MessageFormat(
        "{0}:\n" +
        "   Successful Translations: {1}; total time: {11}ms; avg time: {2}ms; max time: {3}ms; min time: {4}ms; wait time: {5}ms;\n" +
        "   Failed Translations: {6}; total time: {12}ms; avg time: {7}ms; max time: {8}ms; min time: {9}ms; wait time: {10}ms.");

    /**
     * Position 0 only satisfies the format call; the field location it would record is not read.
     */
    private static final FieldPosition FIELD_POSITION = new FieldPosition(0);

    long successWaitTime;

    long successProcessTime;

    long successCount;

    /**
     * Zero until the first success, because the field starts at 0 and success overwrites it when
     * successCount reaches 1.
     */
    long successMinTime;

    long successMaxTime;

    long failureWaitTime;

    long failureProcessTime;

    long failureCount;

    long failureMinTime;

    long failureMaxTime;

    /**
     * name of translator 
     */
    private String name;

    private Vector children = null;

    public TranslatorStatus(String name) {
        this.name = name;
    }

    /**
     * Keeps the simple class name: org.mitre.xtrim.translation.MultiTranslator becomes
     * MultiTranslator, and a name with no dot stays whole because lastIndexOf returns -1.
     */
    public TranslatorStatus(GenericTranslator translator) {
        String name = translator.getClass().getName();
        this.name = name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Wait time only enters its total; the minimum, maximum and average use processing time alone.
     * For processing times 40 then 25, the minimum goes 40 then 25 and the maximum stays 40.
     */
    public void success(long waitTime, long processTime) {
        successWaitTime += waitTime;
        successProcessTime += processTime;
        successCount++;

        // the first translation sets the minimum; 0 stands for none yet
        successMinTime = (successCount == 1) ? processTime : Math.min(processTime, successMinTime);
        successMaxTime = Math.max(processTime, successMaxTime);
    }

    public void failure(long waitTime, long processTime) {
        failureWaitTime += waitTime;
        failureProcessTime += processTime;
        failureCount++;

        failureMinTime = (failureCount == 1) ? processTime : Math.min(processTime, failureMinTime);
        failureMaxTime = Math.max(processTime, failureMaxTime);

    }

    /**
     * The child is stored by reference, so later changes to it show in its printed section, while
     * the totals here keep only the values present at this call.
     */
    public void combine(TranslatorStatus status) {
        if (children == null) {
            children = new Vector();
        }
        children.add(status);

        // Counts are added before the minimum is chosen, so failureCount equal to
        // status.failureCount means this status had no failures of its own. For example, 0 plus 2
        // gives 2, and the child's minimum is taken rather than a minimum against the unset 0.
        failureWaitTime += status.failureWaitTime;
        failureProcessTime += status.failureProcessTime;
        failureCount += status.failureCount;

        // a status without translations has no minimum to take part
        if (status.failureCount > 0)
            failureMinTime = (failureCount == status.failureCount) ? status.failureMinTime
                : Math.min(status.failureMinTime, failureMinTime);
        failureMaxTime = Math.max(status.failureMaxTime, failureMaxTime);

        // Success fields go through the same steps as the failure fields above.
        successWaitTime += status.successWaitTime;
        successProcessTime += status.successProcessTime;
        successCount += status.successCount;

        if (status.successCount > 0)
            successMinTime = (successCount == status.successCount) ? status.successMinTime
                : Math.min(status.successMinTime, successMinTime);
        successMaxTime = Math.max(status.successMaxTime, successMaxTime);

    }

    /**
     * Children print recursively after the totals, numbered from 1, so nested composites give
     * nested sections.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        Object[] arguments = { getName(), new Long(getSuccessCount()),
            new Long(getSuccessProcessAverage()), new Long(getSuccessMaxTime()),
            new Long(getSuccessMinTime()), new Long(getSuccessWaitTime()),
            new Long(getFailureCount()), new Long(getFailureProcessAverage()),
            new Long(getFailureMaxTime()), new Long(getFailureMinTime()),
            new Long(getFailureWaitTime()), new Long(getSuccessProcessTime()),
            new Long(getFailureProcessTime())};
        MESSAGE_FORMAT.format(arguments, sb, FIELD_POSITION);

        if (children != null) {
            Iterator i = children.iterator();
            int count = 1;
            while (i.hasNext()) {
                TranslatorStatus current = (TranslatorStatus) i.next();
                sb.append("  \nTranslator ").append(count).append(": ");
                sb.append(current.toString());
                count++;
            }
        }

        return sb.toString();
    }

    /**
     * Children added by combine are kept, and their reports still print from toString.
     */
    public void reset() {
        failureMaxTime = 0;
        failureMinTime = 0;
        failureCount = 0;
        failureProcessTime = 0;
        failureWaitTime = 0;

        successMaxTime = 0;
        successMinTime = 0;
        successCount = 0;
        successProcessTime = 0;
        successWaitTime = 0;
    }

    /**
     * Integer division truncates: 250 ms over 3 successes gives 83.
     */
    public long getSuccessProcessAverage() {
        if (successProcessTime == 0 || successCount == 0)
            return 0;
        else
            return successProcessTime / successCount;
    }

    public long getFailureProcessAverage() {
        if (failureProcessTime == 0 || failureCount == 0)
            return 0;
        else
            return failureProcessTime / failureCount;
    }

    public long getFailureCount() {
        return failureCount;
    }

    public long getFailureMaxTime() {
        return failureMaxTime;
    }

    public long getFailureMinTime() {
        return failureMinTime;
    }

    public long getFailureProcessTime() {
        return failureProcessTime;
    }

    public long getFailureWaitTime() {
        return failureWaitTime;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public long getSuccessMaxTime() {
        return successMaxTime;
    }

    public long getSuccessMinTime() {
        return successMinTime;
    }

    public long getSuccessProcessTime() {
        return successProcessTime;
    }

    public long getSuccessWaitTime() {
        return successWaitTime;
    }

    public String getName() {
        return name;
    }

}
