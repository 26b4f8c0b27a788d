package com.solrevan.driverapp.model;

/**
 * Reply about a customer's account; the string fields are passed through as received.
 */
public class UserOtherInfo {
	int result;
	String vacancies, code;

	/**
	 * @return the result 1 会员 2 非会员 3 超 4 失败
	 */
	public int getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * @return the vacancies
	 */
	public String getVacancies() {
		return vacancies;
	}

	/**
	 * @param vacancies
	 *            the vacancies to set
	 */
	public void setVacancies(String vacancies) {
		this.vacancies = vacancies;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Only result 4 counts as failure; any other value, including 0, counts as success.
	 */
	public boolean isSuccess() {
		if (result == 4) {
			return false;
		}
		return true;
	}

	public boolean isVip() {
		// Both 1 and 3 count as member.
		if (result == 1 || result == 3) {
			return true;
		}
		return false;
	}

}
