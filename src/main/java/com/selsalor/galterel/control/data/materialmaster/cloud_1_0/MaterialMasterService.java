/*
 * Talks to the cloud MaterialMaster IlluminantService for a device. getAllIlluminantsSync sends a
 * GetIlluminants GET command and reports the outcome as a boolean. It turns each entry of the
 * response's Illuminants array into a DsIlluminant with its dimming curves, using parseIlluminant
 * and parseDimmingCurves. checkIlluminant sends a CheckIlluminant command and reports only through
 * a CheckIlluminantResultEvent. On both paths a non-success response or a request failure is
 * signalled as an event carrying a code.
 */
package com.selsalor.galterel.control.data.materialmaster.cloud_1_0;

import android.util.Log;

import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.connection.ConnectionHandler;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.DsServiceHelper;
import com.selsalor.galterel.control.data.helper.EncodingHelper;
import com.selsalor.galterel.control.data.helper.JSONCallback;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsDimmingCurve;
import com.selsalor.galterel.control.dto.DsIlluminant;
import com.selsalor.galterel.control.events.CheckIlluminantResultEvent;
import com.selsalor.galterel.control.events.TransferingDimmingCurveFinishedEvent;
import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.selsalor.galterel.control.data.materialmaster.cloud_1_0.json.JSONTags.DEVICE_DIMMABLE_RESULT;
import static com.selsalor.galterel.control.data.materialmaster.cloud_1_0.json.JSONTags.DIMMING_CURVE;
import static com.selsalor.galterel.control.data.materialmaster.cloud_1_0.json.JSONTags.EAN;
import static com.selsalor.galterel.control.data.materialmaster.cloud_1_0.json.JSONTags.FITTING_CHECK_RESULT;
import static com.selsalor.galterel.control.data.materialmaster.cloud_1_0.json.JSONTags.ID;
import static com.selsalor.galterel.control.data.materialmaster.cloud_1_0.json.JSONTags.ILLUMINANTS;
import static com.selsalor.galterel.control.data.materialmaster.cloud_1_0.json.JSONTags.ILLUMINANT_DIMMING_RESULT;

public class MaterialMasterService {

    private static final String TAG = MaterialMasterService.class.getSimpleName();

    /**
     * Appends to the caller's list and never clears it, so earlier entries stay. Returns true only
     * when the response passed checkSucceededCloud. Otherwise, and on request failure, it signals
     * a TransferingDimmingCurveFinishedEvent with the cloud return code or the request error and
     * returns false.
     */
    public static boolean getAllIlluminantsSync(ConnectionHandler connectionHandler, DsDevice device, final List<DsIlluminant> illuminants) {
        // The dsid is encoded through EncodingHelper before it becomes a query parameter.
        String cleanDeviceId = EncodingHelper.getEncodedString(device.get_dsid());
        CommandBuilder builder = new CommandBuilder("public/MaterialMaster/v1_0/IlluminantService/GetIlluminants")
                .addParameter("dSid", cleanDeviceId)
                .addParameter("languageCode", "XX_xx");

        Boolean succeeded = connectionHandler.sendAndParseCloudGetCommand(builder, new JSONCallbackBase<Boolean>() {

            @Override
            public Boolean onResult(JSONObject root) {
                // checkSucceededCloud, getResponseCloud and getReturnCodeCloud are neither defined
                // in this class nor statically imported, so they come from the callback's base
                // class.
                if (checkSucceededCloud(root)) {
                    JSONObject jsonIlluminants = getResponseCloud(root);
                    JSONArray jsonIlluminantsInner = DsServiceHelper.getJSONArray(jsonIlluminants, ILLUMINANTS);
                    // An empty Illuminants array still returns true with nothing appended.
                    for (int i = 0; i < jsonIlluminantsInner.length(); i++) {
                        JSONObject jsonIlluminant = DsServiceHelper.getJSONObject(jsonIlluminantsInner, i);
                        illuminants.add(parseIlluminant(jsonIlluminant));
                    }
                    return true;
                }

                DsServiceHelper.signal(new TransferingDimmingCurveFinishedEvent(getReturnCodeCloud(root)));
                return false;
            }

            @Override
            public void onFailure(int requestError, String errorMessage) {
                Log.e(TAG, "Could not get all illuminants: " + errorMessage);
                DsServiceHelper.signal(new TransferingDimmingCurveFinishedEvent(requestError));
            }
        });
        // A null Boolean from the handler counts as failure, which also keeps the unboxing from
        // throwing.
        return succeeded != null && succeeded;
    }

    /**
     * A missing ID becomes -1 and a missing EAN an empty string, and the EAN is trimmed; curves
     * are read from the same object's DimmingCurves array.
     */
    private static DsIlluminant parseIlluminant(JSONObject jsonIlluminant) {
        int id = DsServiceHelper.getInt(jsonIlluminant, ID, -1);
        String ean = DsServiceHelper.getStringTrimmed(jsonIlluminant, EAN, "");
        JSONArray jsonCurves = DsServiceHelper.getJSONArray(jsonIlluminant, DIMMING_CURVE);
        List<DsDimmingCurve> curves = parseDimmingCurves(jsonCurves);

        return new DsIlluminant().withId(id).widthEAN(ean).withDimmingCurves(curves);
    }

    /**
     * Keeps array order but only curves whose ID is above zero; a missing ID defaults to -1 and is
     * dropped, as is 0. Example: IDs 4, 0 and one absent give a list holding only curve 4.
     */
    private static List<DsDimmingCurve> parseDimmingCurves(JSONArray jsonCurves) {
        List<DsDimmingCurve> result = Lists.newArrayList();
        for (int i = 0; i < jsonCurves.length(); i++) {
            JSONObject jsonObject = DsServiceHelper.getJSONObject(jsonCurves, i);
            int id = DsServiceHelper.getInt(jsonObject, ID, -1);
            if (id > 0) result.add(new DsDimmingCurve().widthId(id));
        }
        return result;
    }

    /**
     * Returns nothing; the result reaches listeners only as a CheckIlluminantResultEvent. It goes
     * through Connection.getConnectionService() instead of a passed handler, and
     * isTransferDimmingCurveDialog is carried only by the success event.
     */
    public static void checkIlluminant(DsDevice device, String ean, final boolean isTransferDimmingCurveDialog) {
        final String cleanDeviceId = EncodingHelper.getEncodedString(device.get_dsid());
        String cleanGTIN = EncodingHelper.getEncodedString(ean);
        // The keys here are dsid and gtin, spelled differently from the dSid sent by
        // GetIlluminants.
        CommandBuilder builder = new CommandBuilder("public/MaterialMaster/v1_0/IlluminantService/CheckIlluminant")
                .addParameter("dsid", cleanDeviceId)
                .addParameter("gtin", cleanGTIN);

        Connection.getConnectionService().sendAndParseCloudGetCommand(builder, new JSONCallback() {

            @Override
            public Void onResult(JSONObject root) {
                if (checkSucceededCloud(root)) {

                    JSONObject response = getResponseCloud(root);
                    // optString gives an empty string for an absent field, so each of the three
                    // values passed on is non-null.
                    String deviceDimmableResult = response.optString(DEVICE_DIMMABLE_RESULT);
                    String fittingCheckResult = response.optString(FITTING_CHECK_RESULT);
                    String illuminantDimmingResult = response.optString(ILLUMINANT_DIMMING_RESULT);

                    DsServiceHelper.signal(new CheckIlluminantResultEvent(deviceDimmableResult, fittingCheckResult, illuminantDimmingResult, isTransferDimmingCurveDialog));
                } else {
                    // A non-success response is reported with the fixed code 1, not the cloud
                    // return code.
                    DsServiceHelper.signal(new CheckIlluminantResultEvent(1));
                }
                return null;
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Log.e(TAG, "Could not check illuminant: " + errorMessage);
                DsServiceHelper.signal(new CheckIlluminantResultEvent(errorCode));
            }
        });
    }
}
