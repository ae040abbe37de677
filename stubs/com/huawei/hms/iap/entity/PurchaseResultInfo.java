// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap.entity;

/** returnCode: 0 paid, 60000 cancelled by the user. */
public class PurchaseResultInfo {
    private int returnCode;
    private String errMsg;
    private String data;
    private String signature;

    public int getReturnCode() { return returnCode; }
    public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
    public String getInAppPurchaseData() { return data; }
    public void setInAppPurchaseData(String data) { this.data = data; }
    public String getInAppDataSignature() { return signature; }
    public void setInAppDataSignature(String signature) { this.signature = signature; }
}
