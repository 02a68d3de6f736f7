package com.belrinia.abbyyOCR;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Options of a business-card recognition request: recognition language and export format.
 */
public class BusCardSettings {

	public enum OutputFormat {
		xml
	}

	private String language = "English";
	private OutputFormat outputFormat = OutputFormat.xml;

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * Query string for processBusinessCard.
	 */
	String asUrlParams() throws UnsupportedEncodingException {
		return "language=" + URLEncoder.encode(language, "UTF-8") + "&exportFormat="
				+ outputFormat.name();
	}
}
