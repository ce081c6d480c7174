/*
 * Holds an error body decoded with Gson that can take two shapes: a list of coded errors, or a
 * single error string with a description.
 */
package com.ixlevan.android.model.errorResponce;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
    /**
     * Null when the body uses the single-error form instead.
     */
    @SerializedName("errors")
    public ErrorDescription[] errors;

    @SerializedName("error")
    public String error;

    /**
     * The snake_case key maps to a field of the same name, so renaming the field alone does not
     * change the key it reads.
     */
    @SerializedName("error_description")
    public String error_description;
}
