/*
 * Holds one statement transaction as plain strings, as filled by the OFX reader: dtPosted in
 * yyyyMMdd form, trNamt as a decimal using a point, and fitId non-empty whenever the object came
 * from a parsed file.
 */
package financeiro.conciliacao.model;

public class Stmttrn {

	private String trnType;
	private String dtPosted;
	private String trNamt;
	private String fitId;
	private String checkNum;
	private String refNum;
	private String payeeid;
	/**
	 * Holds MEMO, or NAME when the file had no MEMO.
	 */
	private String memo;

	public String getTrnType() {
		return trnType;
	}

	public void setTrnType(String trnType) {
		this.trnType = trnType;
	}

	public String getDtPosted() {
		return dtPosted;
	}

	public void setDtPosted(String dtPosted) {
		this.dtPosted = dtPosted;
	}

	public String getTrNamt() {
		return trNamt;
	}

	public void setTrNamt(String trNamt) {
		this.trNamt = trNamt;
	}

	public String getFitId() {
		return fitId;
	}

	public void setFitId(String fitId) {
		this.fitId = fitId;
	}

	public String getCheckNum() {
		return checkNum;
	}

	public void setCheckNum(String checkNum) {
		this.checkNum = checkNum;
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public String getPayeeid() {
		return payeeid;
	}

	public void setPayeeid(String payeeid) {
		this.payeeid = payeeid;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	@Override
	public String toString() {
		// Lists every field except payeeid.
		return "Stmttrn{" +
				"trnType=" + trnType +
				", dtPosted=" + dtPosted +
				", trNamt=" + trNamt +
				", fitId=" + fitId +
				", checkNum=" + checkNum +
				", refNum=" + refNum +
				", memo=" + memo +
				"}";
	}
}
