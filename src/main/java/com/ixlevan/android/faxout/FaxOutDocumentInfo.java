/*
 * Plain holder of a document's path, name, kind, source, size, modification time and MIME type.
 */
package com.ixlevan.android.faxout;

public class FaxOutDocumentInfo {
	public String filePath;
	public String fileName;
	public int fileKind;
	public int source;
	public long fileSize;
	public long modifiedTime;
	public String mimeType;
}
