/*
 * Holds the parameters of one payment request as a serializable bean: account keys, amount, order,
 * currency, payer details, the Base64 public key, the product sku and an optional developer
 * payload. Callers fill it through the long constructor or the setters, which do no checking, and
 * then call isComplete to decide whether the request can go ahead.
 */
package com.meldelia.googlePay;

import java.io.Serializable;

public class PayBean implements Serializable{

    private String mAPIKey;
    private String mSecretKey;
    /**
     * Amount is a double and isComplete never checks it, so 0.0 or a negative value still counts
     * as complete.
     */
    private double mamount;
    private String morder;
    private String mcurrency;
    private String mEmail;
    private String mName;
    private String mDescription;

    private String base64EncodedPublicKey;
    private String sku;
    /**
     * Optional: isComplete ignores it, so it may stay null.
     */
    private String developerPayload;

    /**
     * Leaves every string null and the amount at 0.0, so isComplete returns false until the
     * setters fill the required fields.
     */
    public PayBean() {
    }

    /**
     * Nearly every argument is a String, so swapping two of them still compiles and only shows up
     * as wrong data.
     */
    public PayBean(String mAPIKey, String mSecretKey, double mamount, String morder, String mcurrency, String mEmail, String mName, String mDescription, String base64EncodedPublicKey, String sku, String developerPayload) {
        this.mAPIKey = mAPIKey;
        this.mSecretKey = mSecretKey;
        this.mamount = mamount;
        this.morder = morder;
        this.mcurrency = mcurrency;
        this.mEmail = mEmail;
        this.mName = mName;
        this.mDescription = mDescription;
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }


    /**
     * Returns true only when the nine required strings are all non-null and non-empty; for
     * example, a sku of "" makes the result false even if every other field is set.
     */
    public boolean isComplete(){
        boolean iscomplete = false;
        // The null checks come before the isEmpty checks, and && stops at the first false term, so
        // isEmpty is never called on a null field.
        if( mAPIKey != null
                && mSecretKey != null
                && morder != null
                && mcurrency != null
                && mEmail != null
                && mName != null
                && mDescription != null
                && base64EncodedPublicKey != null
                && sku != null

                && !mAPIKey.isEmpty()
                && !mSecretKey.isEmpty()
                && !morder.isEmpty()
                && !mcurrency.isEmpty()
                && !mEmail.isEmpty()
                && !mName.isEmpty()
                && !mDescription.isEmpty()
                && !base64EncodedPublicKey.isEmpty()
                && !sku.isEmpty()
                ){
            iscomplete = true;
        }

        return iscomplete;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getmAPIKey() {
        return mAPIKey;
    }

    public void setmAPIKey(String mAPIKey) {
        this.mAPIKey = mAPIKey;
    }

    public String getmSecretKey() {
        return mSecretKey;
    }

    public void setmSecretKey(String mSecretKey) {
        this.mSecretKey = mSecretKey;
    }

    public double getMamount() {
        return mamount;
    }

    public void setMamount(double mamount) {
        this.mamount = mamount;
    }

    public String getMorder() {
        return morder;
    }

    public void setMorder(String morder) {
        this.morder = morder;
    }

    public String getMcurrency() {
        return mcurrency;
    }

    public void setMcurrency(String mcurrency) {
        this.mcurrency = mcurrency;
    }

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getBase64EncodedPublicKey() {
        return base64EncodedPublicKey;
    }

    public void setBase64EncodedPublicKey(String base64EncodedPublicKey) {
        this.base64EncodedPublicKey = base64EncodedPublicKey;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Like every setter here, it accepts null or "", so call isComplete again after changing
     * fields.
     */
    public void setSku(String sku) {
        this.sku = sku;
    }
}
