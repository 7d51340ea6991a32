package com.selsalor.galterel.control.events;

/**
 * Result of the cloud's illuminant check for a device. On error all results are null.
 */
public class CheckIlluminantResultEvent extends BaseEvent {

	public final String deviceDimmableResult;
	public final String fittingCheckResult;
	public final String illuminantDimmingResult;
	/**
	 * Whether the check was asked for by the transfer dimming curve dialog.
	 */
	public final boolean isTransferDimmingCurveDialog;

	public CheckIlluminantResultEvent(String deviceDimmableResult, String fittingCheckResult, String illuminantDimmingResult, boolean isTransferDimmingCurveDialog) {
		this.deviceDimmableResult = deviceDimmableResult;
		this.fittingCheckResult = fittingCheckResult;
		this.illuminantDimmingResult = illuminantDimmingResult;
		this.isTransferDimmingCurveDialog = isTransferDimmingCurveDialog;
	}

	public CheckIlluminantResultEvent(int errorCode) {
		super(errorCode);
		this.deviceDimmableResult = null;
		this.fittingCheckResult = null;
		this.illuminantDimmingResult = null;
		this.isTransferDimmingCurveDialog = false;
	}
}
