/*
 * Transfers a dimming curve to a device, choosing the curve by EAN. The public method queues a
 * task on the connection service. The task fetches the illuminant list, picks the first illuminant
 * whose EAN matches and sends that illuminant's first curve as a cloud POST command. The outcome
 * is signalled as a TransferingDimmingCurveFinishedEvent: with no code on success, or else with
 * the cloud return code, the failure error code, or -1 when the illuminant has no curves.
 */
package com.selsalor.galterel.control.data.dimwizard.cloud_1_1;

import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.connection.ConnectionHandler;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.DsServiceHelper;
import com.selsalor.galterel.control.data.helper.EncodingHelper;
import com.selsalor.galterel.control.data.helper.JSONCallback;
import com.selsalor.galterel.control.data.materialmaster.cloud_1_0.MaterialMasterService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsIlluminant;
import com.selsalor.galterel.control.events.TransferingDimmingCurveFinishedEvent;
import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONObject;

public class DimWizardService
{
	/**
	 * Builds the v1_1 TransferDimmingCurve command from the device's encoded dsid and both ids,
	 * and signals the outcome through the callback.
	 */
	private static void transferDimmingCurveSync(ConnectionHandler connectionHandler, DsDevice device, int illuminantId, int dimmingCurveId)
	{
		String encodedDsid = EncodingHelper.getEncodedString(device.get_dsid());
		CommandBuilder commandBuilder = new CommandBuilder("public/dss/v1_1/DimWizard/TransferDimmingCurve")
				.addParameter("dsid", encodedDsid)
				.addParameter("IlluminantID", illuminantId)
				.addParameter("DimmingCurveID", dimmingCurveId);
		
		JSONCallback jsonCallback = new JSONCallback()
		{
			@Override
			public Void onResult(JSONObject response)
			{
				// Success signals the event without a code. Otherwise the code read from the cloud
				// response is passed along.
				if (checkSucceededCloud(response))
				{
					// Signal.
					DsServiceHelper.signal(new TransferingDimmingCurveFinishedEvent());
				}
				else
				{
					// Signal.
					DsServiceHelper.signal(new TransferingDimmingCurveFinishedEvent(getReturnCodeCloud(response)));
				}
				
				return null;
			}

			// A failed request passes its own errorCode, so listeners get a code in both failure
			// paths.
			@Override
			public void onFailure(int errorCode, String responseString)
			{
				// Signal.
				DsServiceHelper.signal(new TransferingDimmingCurveFinishedEvent(errorCode));
			}
		};
		
		connectionHandler.sendAndParseCloudPostCommand(commandBuilder, jsonCallback);
	}
	
	public static void transferDimmingCurve(final DsDevice device, final String ean)
	{
		Connection.getConnectionService().executeTask(new ConnectionHandler.ConnectionTask()
		{
			@Override
			public void executeTask(ConnectionHandler connectionHandler)
			{
				// Step 1: Get list of all available illuminants / dimming curves.
				List<DsIlluminant> illuminants = Lists.newArrayList();
				// If the fetch fails, or no illuminant matches the EAN, the task ends without
				// signalling any event.
				if (MaterialMasterService.getAllIlluminantsSync(connectionHandler, device, illuminants))
				{
					// Step 2: Search in available illuminants / dimming curves to find the illuminant / dimming curve with the passed ean.
					for (DsIlluminant illuminant : illuminants)
					{
						// ean is the receiver of equals, so it must not be null. Illuminants whose
						// ean is null simply do not match.
						if (ean.equals(illuminant.ean))
						{
							// Step 3: Retrieve illuminantId / dimmingCurveId.
							int illuminantId = illuminant.id;
							
							// Step 3a: Use first dimming curve.
							if (illuminant.curves == null || illuminant.curves.isEmpty())
							{
								// Signal.
								DsServiceHelper.signal(new TransferingDimmingCurveFinishedEvent(-1));
								// The value -1 marks "no curve available". Returning here means
								// later illuminants with the same EAN are never tried.
								return;
							}
							
							// Only the first curve of the matched illuminant is ever used.
							int dimmingCurveId = illuminant.curves.get(0).id;
							
							// Step 4: Start action.
							transferDimmingCurveSync(connectionHandler, device, illuminantId, dimmingCurveId);
							return;
						}
					}
				}
			}
		});
	}
}
