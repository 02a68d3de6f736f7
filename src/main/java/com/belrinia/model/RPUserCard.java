/*
 * Holds a user's name, company and job for a card, splitting full names on spaces.
 */
package com.belrinia.model;

public class RPUserCard {
	private String firstName = null;
	private String lastName = null;
	private String company = null ;
	private String job = null;
	private String[] fullName;
	
	public String getFirstName() {
		return firstName;
	}
	
	/**
	 * Keeps the text before the first space, so "Ann Lee Ross" gives "Ann". fName must not be
	 * null.
	 */
	public void setFirstName(String fName) {
		if(fName.contains(" ")){
			fullName = fName.split(" ");
			firstName = fullName[0];
		}
		else
			firstName = fName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	/**
	 * Takes the second space-separated word as the last name, so "Ann Lee Ross" gives "Lee". A
	 * name without a space sets null. setLastName stores its text unchanged instead.
	 */
	public void setLName(String lName) {
		if(lName.contains(" ")){
			fullName = lName.split(" ", -1);
		    lastName = fullName[1];
		}
		else 
			lastName = null;
	}
	
	public void setLastName(String lName){
		lastName = lName;
	}
	
	public String getCompany() {
		return company;
	}
	
	public void setCompany(String company) {
		this.company = company;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
}
