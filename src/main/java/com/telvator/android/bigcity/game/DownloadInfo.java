/*
 * A serializable download-progress record that DownloadManager loads at startup; a new one starts
 * with every counter at zero.
 */
package com.telvator.android.bigcity.game;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

	private static final long serialVersionUID = 7256317662549932204L;
	
	int downloadResNumber;
	long downloadCurrentSize;
	long downloadTotalSize;
	
	public DownloadInfo() {
		downloadResNumber = 0;
		downloadCurrentSize = downloadTotalSize = 0;
	}

}
