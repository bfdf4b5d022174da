/*
 * Mutable holder for what is known about a caller: the number given to the constructor, display
 * texts, logo, letters, a type and two ids. Setter names differ from the getters: setLineUp fills
 * contactName, setLineBottom fills companyName, and setLineBottom2 fills companyNameBelow.
 */
package com.veldatia.forcemanager.callerid.services;

import android.text.TextUtils;

public class ContactInfo {

    /**
     * Text fields start empty; letters, type and id start null, and sqlId starts at 0.
     */
    private String logo = "";
    private String companyName = "";
    private String companyNameBelow = "";
    private String contactName = "";
    private String number = "";
    private String letters;
    private PresenterFloatingView.Type type;
    private String id;
    private long sqlId;

    public ContactInfo(String number) {
        this.number = number;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo){
        this.logo = logo;
    }

    public void setLineBottom(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setLineBottom2(String companyNameBelow) {
        this.companyNameBelow = companyNameBelow;
    }

    public String getCompanyNameBelow() {
        return companyNameBelow;
    }

    public void setLineUp(String contactName) {
        this.contactName = contactName;
    }

    public String getContactName() {
        return contactName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number){
        this.number = number;
    }
    public void setLetters(String letters) {
        this.letters = letters;
    }

    public String getLetters() {
        return letters;
    }

    /**
     * True when both contact name and company name are null or empty. For example, setting only
     * setLineBottom2("x") still counts as unknown.
     */
    public boolean isUnknown(){
        return TextUtils.isEmpty(contactName) && TextUtils.isEmpty(companyName);
    }

    public PresenterFloatingView.Type getType() {
        return type;
    }

    public void setType(PresenterFloatingView.Type type) {
        this.type = type;
    }


    public String getId() {
        return id;
    }

    public long getSqlId() {
        return sqlId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSqlId(long sqlId) {
        this.sqlId = sqlId;
    }

}
