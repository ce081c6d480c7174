/*
 * Holds the server's API version list, server version and revision as public fields.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.apiversion.ApiVersions;

public class GetApiVersionResponse extends AbstractResponse {

	public ApiVersions[] apiVersions;
	public String serverVersion;
	public String serverRevision;
}
