package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import android.util.Log;

import com.selsalor.galterel.control.data.config.app.VdcActionCache;
import com.selsalor.galterel.control.data.helper.DsServiceHelper;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks the pending asynchronous DSS requests of a room update and
 * signals when all requests of a correlation are complete.
 */
public class RoomUpdatePendingRequestAdministrator {

    //
    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------
    //

    private static final String TAG = RoomUpdatePendingRequestAdministrator.class.getSimpleName();
    /**
     * Static and shared by all room updates; one correlation may hold several requests, and reason
     * strings may repeat.
     */
    private static Multimap<String, String> pendingRoomRequests = ArrayListMultimap.create();
    /**
     * Entries are added for each update and removed once its last request completes.
     */
    private static Map<String, Date> startOfRoomUpdate = Maps.newHashMap();

    //
    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------
    //

    /**
     * Removes a request from the currently pending collection and signals
     * a rooms change once no request of the correlation is pending anymore.
     */
    public static void roomUpdateRequestIsComplete(String correlationId, String reason) {
        Log.v(TAG, getCorrelationMessagePrefix(correlationId) + "completed: " + reason);
        // A correlation whose last request already completed is gone from the map, so a late or
        // repeated completion only logs a warning.
        if (pendingRoomRequests.containsKey(correlationId)) {
            Collection<String> pendingRequestsOfCurrentCorrelation = pendingRoomRequests.get(correlationId);
            // Removes one occurrence of the reason; a reason added twice needs two completions.
            pendingRequestsOfCurrentCorrelation.remove(reason);
            if (pendingRequestsOfCurrentCorrelation.isEmpty()) {
                // Stays -1 when no start time was recorded for the correlation.
                long duration = -1;
                if (startOfRoomUpdate.containsKey(correlationId)) {
                    duration = new Date().getTime() - startOfRoomUpdate.remove(correlationId).getTime();
                }
                Log.i(TAG, getCorrelationMessagePrefix(correlationId) + "Got structure in " + duration + "ms.");
                // Removes the key before signalling, so further completions for this id take the
                // warning branch.
                pendingRoomRequests.removeAll(correlationId);
                // The cache is committed before the rooms changed event, so listeners see
                // committed data.
                VdcActionCache.commit();
                DsServiceHelper.signal(new RoomsChangedEvent());
            } else {
                Log.v(TAG, getCorrelationMessagePrefix(correlationId) + "Pending requests of current correlation: #" + pendingRequestsOfCurrentCorrelation.size() + " -> " + pendingRequestsOfCurrentCorrelation.toString());
                Log.v(TAG, getCorrelationMessagePrefix(correlationId) + "Pending requests of all correlations: " + pendingRoomRequests.toString());
            }
        } else {
            Log.w(TAG, getCorrelationMessagePrefix(correlationId) + "this correlation id already sends the event!");
        }
    }

    /**
     * Prefix that links the log messages of one correlation
     */
    private static String getCorrelationMessagePrefix(String correlationId) {
        return (new StringBuilder("[").append(correlationId).append("] ")).toString();
    }

    /**
     * Adds a new entry to pending requests.
     */
    public static void addPendingRequest(String correlationId, String reasonMessage) {
        Log.v(TAG, getCorrelationMessagePrefix(correlationId) + "adding: " + reasonMessage);
        // Duplicates are kept as separate entries because the multimap is list based.
        pendingRoomRequests.put(correlationId, reasonMessage);
    }

    /**
     * Starts a room update and records its start time.
     * 
     * @return correlationId
     */
    public static String initRoomUpdateRequests() {
        String correlationId = UUID.randomUUID().toString();
        // Only the start time is stored; the correlation becomes pending only once
        // addPendingRequest is called.
        startOfRoomUpdate.put(correlationId, new Date());

        return correlationId;
    }

    /**
     * Returns class, method and line number
     * of a stack trace element
     */
    public static String getMethod(StackTraceElement[] stackTraceElements, int index) {
        // Throws when the index is outside the array; the output reads like "Class#methodL42".
        return stackTraceElements[index].getClassName() + "#" + stackTraceElements[index].getMethodName() + "L" + stackTraceElements[index].getLineNumber();
    };
}
