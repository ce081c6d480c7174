/*
 * Has no fields; only the inherited AbstractResponse members apply.
 */
package com.ixlevan.android.service.response;

public class UpdateExtensionResponse extends AbstractResponse {
}
