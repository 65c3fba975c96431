/*
 * Holds one payment record for the payment list: a status value, the account text, the time, and
 * the source and target sums as display strings. It also holds resultCode, trn and prv, which are
 * reached only through their accessors. The constructor fills the five display fields, and the
 * other three stay null until their setters are called.
 */
package zaldania.app.terminal.Reports.SPayment;

public class PaymentItem {
    /**
     * Read by PaymentAdapter as an image resource id for the status icon.
     */
    private int status;
    /**
     * May contain ';'-separated parts; the adapter displays only the part before the first ';'.
     */
    private String account;
    private String time;
    private String fromSum;
    private String toSum;

    private String resultCode;
    private String trn;
    private String prv;


    public PaymentItem(int st, String txtAcc, String txtDate, String txtSFrom, String txtSTo){
        status = st;
        account = txtAcc;
        time = txtDate;
        fromSum = txtSFrom;
        toSum = txtSTo;
    }

    public void setStatus(int txt){
        status = txt;
    }
    public void setAccount(String txt){
        account = txt;
    }
    public void setTime(String txt){
        time = txt;
    }
    public void setFromSum(String  txt){
        fromSum = txt;
    }
    public void setToSum(String txt){
        toSum = txt;
    }
    public void setResultCode(String resultCode){
        this.resultCode = resultCode;
    }
    public void setTrn(String trn){
        this.trn = trn;
    }
    public void setPrv(String prv){
        this.prv = prv;
    }

    public int getStatus(){
        return this.status;
    }
    public String getAccount(){
        return this.account;
    }
    public String getTime(){
        return this.time;
    }
    public String getFromSum(){
        return this.fromSum;
    }
    public String getToSum(){
        return this.toSum;
    }
    public String getResultCode() { return this.resultCode;}
    public String getTrn(){return this.trn;}
    public String getPrv(){return this.prv;}

}
