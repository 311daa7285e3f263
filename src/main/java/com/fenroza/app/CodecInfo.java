/*
 * Holds a codec's name after passing it through CodecNames.resolve; the constructor leaves the
 * MIME type and capabilities null and all three support flags false, so codecName is the only
 * field carrying data.
 */
package com.fenroza.app;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.os.Build;

@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
public final class CodecInfo {

	/**
	 * The name of the codec.
	 */
	public final String codecName;
	private final String mimeType;
	private final MediaCodecInfo.CodecCapabilities capabilities;
	public final boolean supportsSecure;
	public final boolean supportsTunneled;
	public final boolean supportsAdaptive;

	public CodecInfo( String codecName ) {
		this.codecName = CodecNames.resolve( codecName );
		this.mimeType = null;
		this.capabilities = null;
		this.supportsSecure = false;
		this.supportsTunneled = false;
		this.supportsAdaptive = false;
	}
}
