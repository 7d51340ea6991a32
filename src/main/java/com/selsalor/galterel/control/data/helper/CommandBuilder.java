package com.selsalor.galterel.control.data.helper;

import com.google.common.base.Strings;

/**
 * Builds a command path with its query, e.g. "/json/zone/callScene?id=1&groupID=1". Parameters
 * keep the order in which they were added, so equal commands build equal strings; the result is
 * used as a key by RoomUpdatePendingRequestAdministrator and must not hold changing parts.
 */
public class CommandBuilder {

    private final String path;
    private final StringBuilder query = new StringBuilder();

    public CommandBuilder(String path) {
        this.path = path;
    }

    /**
     * Adds the parameter as given: neither key nor value is encoded, callers encode values that
     * need it (see EncodingHelper.getEncodedString).
     */
    public CommandBuilder addParameter(String key, Object value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(key).append('=').append(value);
        return this;
    }

    /**
     * Adds the parameter with its value URL-encoded; null is sent as an empty value.
     */
    public CommandBuilder addParameterEncoded(String key, String value) {
        return addParameter(key, EncodingHelper.getEncodedString(Strings.nullToEmpty(value)));
    }

    public String build() {
        if (query.length() == 0) {
            return path;
        }
        return path + '?' + query;
    }
}
