/*
 * A single-method interface for an upload's outcome, so it can be a lambda.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.FileInfo;

/**
 * Gets the uploaded file's info, or the failure with a null info.
 */
public interface JiverFileUploadEventHandler {
    void onUpload(FileInfo info, Exception e);
}
