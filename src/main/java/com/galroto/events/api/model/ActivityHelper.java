package com.galroto.events.api.model;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ActivityHelper {

    /***
     * Constructs an array of resolvedClass objects that are associated with the ActivitySummary activity,
     * building from the list of all ActivitySummary objects.
     *
     * @param summaries List of all Activity Summaries
     * @param activity Activity to find matches for
     * @param resolvedClass Desired class subtype of ActivitySummary
     * @return Array of ActivitySummary object References
     */
    public static <T extends ActivitySummary> T[] getActivityAssociations(ActivitySummary[] summaries,
                                                                          ActivitySummary activity,
                                                                          Class<T> resolvedClass) {
        List<T> resultList = new ArrayList<T>();

        // Null or empty associated ids give a zero-length array, never null.
        if (activity.getAssociatedActivitySummaryIds() != null && activity.getAssociatedActivitySummaryIds().length > 0) {
            // The associated ids are matched against the full list of summaries.
            List<String> idList = Arrays.asList(activity.getAssociatedActivitySummaryIds());

            for (ActivitySummary as : summaries) {
                // A summary must have a listed id and a runtime class that is resolvedClass or a
                // subclass. Results follow the order of summaries, not of the id list. Summaries
                // sharing an id each match.
                if (idList.contains(as.getId()) && resolvedClass.isAssignableFrom(as.getClass())) {
                    resultList.add(resolvedClass.cast(as));
                }
            }
        }


        // Array.newInstance gives the array the runtime component type resolvedClass, so the cast
        // to T[] holds at the caller; a plain ActivitySummary[] there would throw
        // ClassCastException.
        T[] result = (T[]) Array.newInstance(resolvedClass, resultList.size());
        resultList.toArray(result);
        return result;
    }

    /**
     * Returns the first match, or null if none; id must not be null.
     */
    public static <T extends ActivitySummary> T getActivitySummary(ActivitySummary[] summaries, String id, Class<T> resolvedClass) {
        for (ActivitySummary as : summaries) {
            if (id.equals(as.getId()) && resolvedClass.isAssignableFrom(as.getClass())) {
                return resolvedClass.cast(as);
            }
        }
        return null;
    }

    public static <T extends ActivitySummary> T[] getActivitySummaries(ActivitySummary[] summaries, Class<T> resolvedClass) {
        List<T> resultList = new ArrayList<T>();

        // Filters by runtime type only. With no matches the result is a zero-length array.
        for (ActivitySummary as : summaries) {
            if (resolvedClass.isAssignableFrom(as.getClass())) {
                resultList.add(resolvedClass.cast(as));
            }
        }

        T[] result = (T[]) Array.newInstance(resolvedClass, resultList.size());
        resultList.toArray(result);
        return result;
    }
}
