package com.solrevan.driverapp.model;

/**
 * One client comment from the COMMENTLIST reply; score runs 0-10 (the adapter halves it to stars).
 */
public class Comment {

	String content, createTime, clientTel;
	/**
	 * Score runs 0-10, so a score of 7 shows as 3.5 stars.
	 */
	int score;

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getClientTel() {
		return clientTel;
	}

	public int getScore() {
		return score;
	}
}
