package com.belrinia.model;

/**
 * One slide of the home onboarding carousel. slideId tells the click handler which action the
 * slide starts; imageResourceId is a drawable id.
 */
public class RPOnboardingSlide {

	private int slideId;
	private String heading;
	private String description;
	private int imageResourceId;

	public RPOnboardingSlide() {
	}

	public int getSlideId() {
		return slideId;
	}

	public void setSlideId(int slideId) {
		this.slideId = slideId;
	}

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}

	public void setImageResourceId(int imageResourceId) {
		this.imageResourceId = imageResourceId;
	}
}
