/*
 * A serializable value holding one saved connection: address, cloud address, user, tokens and
 * type. ConnectionConfigService stores it in serialized form.
 */
package com.selsalor.galterel.control.data.config.connection;

import java.io.Serializable;

/**
 * A saved connection: a server on the local network, or a cloud account (types 1 and 3) that
 * reaches the server through a relay link.
 */
public class ConnectionData implements Serializable {

	/**
	 * A fixed version lets stored entries still deserialize after compatible field changes; if it
	 * changes, read logs each old entry and returns null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Zero or less means the connection is not saved yet; saveConnectionData then assigns one.
	 */
	private long id;
	private String name = "";
	private String url;
	private String cloudUrl;
	private String user;
	private int type;
	private String applicationToken;
	private boolean hasValidAppToken;
	private String serverId;
	private String vdcToken;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The name is never null: null is stored as an empty string.
		this.name = name == null ? "" : name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCloudUrl() {
		return cloudUrl;
	}

	public void setCloudUrl(String cloudUrl) {
		this.cloudUrl = cloudUrl;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCloudLogin() {
		// Types 1 and 3 are cloud logins; every other value counts as a direct server connection.
		return type == 1 || type == 3;
	}

	public String getApplicationToken() {
		return applicationToken;
	}

	public void setApplicationToken(String applicationToken) {
		this.applicationToken = applicationToken;
	}

	public boolean hasValidAppToken() {
		return hasValidAppToken;
	}

	public void setHasValidAppToken(boolean hasValidAppToken) {
		this.hasValidAppToken = hasValidAppToken;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getVdcToken() {
		return vdcToken;
	}

	public void setVdcToken(String vdcToken) {
		this.vdcToken = vdcToken;
	}
}
