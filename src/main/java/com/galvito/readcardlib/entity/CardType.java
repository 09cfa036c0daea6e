/*
 * Integer codes for the kind of card a read returned.
 */
package com.galvito.readcardlib.entity;

public interface CardType {
    //二代身份证
    int TYPE_IDENTITY_CARD = 0;

    //外国人永久居留身份证
    int TYPE_FOREIGN_IDENTITY_CARD = 1;

    //M1卡
    int TYPE_M1_CARD = 2;

    //CPU卡
    int TYPE_CPU_CARD = 3;
}
