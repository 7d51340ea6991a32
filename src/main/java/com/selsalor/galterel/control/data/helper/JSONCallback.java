/*
 * Supplies two ready-made JSONCallbackBase<Void> callbacks: one that ignores both result and
 * failure, and one built by rcCheck that reads the response's return code and then signals the
 * given event through DsServiceHelper. In the rcCheck callback, each onResult or onFailure call
 * ends in exactly one signal. Failures set the event's error code first and log failMsgStub with
 * the message, while success logs successMsg.
 */
package com.selsalor.galterel.control.data.helper;

import android.util.Log;

import com.selsalor.galterel.control.events.BaseEvent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONCallback extends JSONCallbackBase<Void> {

    /** Returns a no-op JSONCallback, i.e. onResult and onFailure will do nothing.
     */
    public static JSONCallback callbackWithoutEffect() {
        return new JSONCallback() {
            @Override
            public Void onResult(JSONObject root) {
                return null;
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Nothing happens.
            }
        };
    }

    public static JSONCallback rcCheck(final String TAG, final String successMsg, final String failMsgStub, final BaseEvent event) {
        return new JSONCallback() {

            // These fields are overwritten by each checkReturnCode call and read by fail right
            // after, so they only describe the latest response.
            private int returnCode = ERROR_NONE;
            private String returnCodeMessage = "";

            @Override
            public Void onResult(JSONObject root) {
                if (!checkReturnCode(root)) {
                    fail(getReturnCode(), getReturnCodeMessage());
                } else {
                    Log.i(TAG, successMsg);
                    // The success path signals the event without calling setErrorCode.
                    DsServiceHelper.signal(event);
                }
                return null;
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                fail(errorCode, errorMsg);
            }

            //----------------------------------------------------------------------------
            // private helpers
            //----------------------------------------------------------------------------

            private void fail(int errorCode, String errorMsg) {
                StringBuilder msg = new StringBuilder(failMsgStub).append(": ").append(errorMsg);
                Log.w(TAG, msg.toString());
                // Setting the code before signalling lets receivers of the event read it.
                event.setErrorCode(errorCode);
                DsServiceHelper.signal(event);
            }

            private boolean checkReturnCode(JSONObject json) {
                boolean res = false;
                try {
                    // For example, {"ReturnCode":4,"ReturnMessage":"x"} sets returnCode to 4 and
                    // the message to "x" and returns false. onResult then calls fail(4, "x"),
                    // which logs failMsgStub + ": x".
                    returnCode = json.getInt(RETURN_CODE);
                    if (returnCode != RETURN_CODE_OK) {
                        returnCodeMessage = json.getString(RETURN_MESSAGE);
                    } else {
                        res = true;
                    }
                } catch (JSONException e) {
                    returnCodeMessage = e.getLocalizedMessage();
                }
                return res;
            }

            private int getReturnCode() {
                return returnCode;
            }

            private String getReturnCodeMessage() {
                return returnCodeMessage;
            }
        };
    }
}
