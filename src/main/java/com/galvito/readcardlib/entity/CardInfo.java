/*
 * Holds one card's fields as ReadCardUtil passes them to OnReadCardListener.onReadCardSucceed,
 * filled from the extras of a read broadcast, with the Base64 photo decoded to a Bitmap. It is a
 * plain mutable holder with no checks. A field never set stays null, and cardType stays 0.
 */
package com.galvito.readcardlib.entity;

import android.graphics.Bitmap;

public class CardInfo {
    private int cardType;
    /**
     * Filled from the "cardID" extra. In the tests, an ID read returns it as "42".
     */
    private String cardID;
    /**
     * Filled from the "cardno" extra, not one named after the field. The field test finds
     * "cardno!" here.
     */
    private String cardNum;
    private String address;
    private String name;
    /**
     * Filled from the "sex" extra.
     */
    private String gender;
    private String nation;
    private String birthday;
    private String registInstitution;
    private String validStartDate;
    /**
     * ReadCardUtil.isValidity parses this as yyyyMMdd. The tests accept a date five months past
     * and reject one seven months past. They also treat "长期" as valid, and other text such as
     * "none" as invalid.
     */
    private String validEndDate;
    private String newAddress;
    private String foreignerName;
    /**
     * Filled from the "fingerInfo1" byte-array extra. The field test gets the same byte value
     * back.
     */
    private byte[] fingerInfo1;
    private byte[] fingerInfo2;
    /**
     * Decoded from the Base64 PNG text in the "photo" extra. Text that does not decode gives null,
     * so this may be null.
     */
    private Bitmap photo;

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getRegistInstitution() {
        return registInstitution;
    }

    public void setRegistInstitution(String registInstitution) {
        this.registInstitution = registInstitution;
    }

    public String getValidStartDate() {
        return validStartDate;
    }

    public void setValidStartDate(String validStartDate) {
        this.validStartDate = validStartDate;
    }

    public String getValidEndDate() {
        return validEndDate;
    }

    public void setValidEndDate(String validEndDate) {
        this.validEndDate = validEndDate;
    }

    public String getNewAddress() {
        return newAddress;
    }

    public void setNewAddress(String newAddress) {
        this.newAddress = newAddress;
    }

    public String getForeignerName() {
        return foreignerName;
    }

    public void setForeignerName(String foreignerName) {
        this.foreignerName = foreignerName;
    }

    public byte[] getFingerInfo1() {
        return fingerInfo1;
    }

    /**
     * Stores the caller's array itself, not a copy, so later writes to it show through
     * getFingerInfo1. The same holds for fingerInfo2 and photo.
     */
    public void setFingerInfo1(byte[] fingerInfo1) {
        this.fingerInfo1 = fingerInfo1;
    }

    public byte[] getFingerInfo2() {
        return fingerInfo2;
    }

    public void setFingerInfo2(byte[] fingerInfo2) {
        this.fingerInfo2 = fingerInfo2;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
