/*
 * Action that belongs to a device identified by its dsuid, with an id and a display title.
 * Equality and hashing use only the id. Natural ordering uses only the title, compared with a
 * collator for the default locale.
 */
package com.selsalor.galterel.control.dto;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

public class DsVdcAction implements Serializable, Comparable<DsVdcAction> {
	private static final long serialVersionUID = 1L;

	private String id;
	private String vdcDeviceDsuid;
	private String title;

	public DsVdcAction(String id, String vdcDeviceDsuid, String title) {
		this.id = id;
		this.vdcDeviceDsuid = vdcDeviceDsuid;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVdcDeviceDsuid() {
		return vdcDeviceDsuid;
	}

	public void setVdcDeviceDsuid(String vdcDeviceDsuid) {
		this.vdcDeviceDsuid = vdcDeviceDsuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int compareTo(DsVdcAction another) {
		// Returns 0 if the other action is null or either title is null, so such actions rank as
		// equal to anything in a sort.
		if (another == null || another.getTitle() == null || getTitle() == null) {
			return 0;
		}

		// A new collator is created on every call. SECONDARY strength ignores case but not
		// accents: "lamp" and "Lamp" compare as 0, but "e" and "é" do not.
		Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.SECONDARY);
		return collator.compare(getTitle(), another.getTitle());
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof DsVdcAction) {
			DsVdcAction another = (DsVdcAction) o;
			// Returns false whenever either id is null, even when o is this same instance.
			if (this.id != null && another.getId() != null) {
				return this.id.equals(another.getId());
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// An id of null hashes to 217, and any other id hashes to its own hash plus 217. This
		// stays consistent with equals, which compares ids only.
		return (this.id == null ? 0 : this.id.hashCode()) + 217;
	}
}
