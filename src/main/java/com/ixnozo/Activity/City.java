/*
 * Plain holder for a city's name, id, pinyin fields, site name, register URL and hot flag, filled
 * directly or through either constructor.
 */
package com.ixnozo.Activity;

public class City {

	public String siteName = "";
	public String isHot;
	public String registerUrl;
	public String name;
	public String id;
	public String pinyi;
	public String pinyiFirstLetter;

	public City() {
	}

	/**
	 * The siteUrl argument is stored as registerUrl, and pinyi is left null.
	 */
	public City(String cityId, String name, String  pinyiFirstLetter,String siteName, String siteUrl, String isHot) {

		this.name = name;
		this.id = cityId;
		this.pinyiFirstLetter = pinyiFirstLetter;
		this.siteName = siteName;

		this.registerUrl = siteUrl;
		this.isHot = isHot;
	}

	/**
	 * Sets only name and pinyi; the other fields stay null except siteName, which keeps its
	 * empty-string default.
	 */
	public City(String cityName, String pinyin) {

		this.name = cityName;
		this.pinyi = pinyin;
	}


	public String getPinyiFirstLetter() {
		return pinyiFirstLetter;
	}

	public void setPinyiFirstLetter(String pinyiFirstLetter) {
		this.pinyiFirstLetter = pinyiFirstLetter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyi() {
		return pinyi;
	}

	public void setPinyi(String pinyi) {
		this.pinyi = pinyi;
	}

}
