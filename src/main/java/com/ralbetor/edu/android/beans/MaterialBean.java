/*
 * Holds one book material record, the DataBean subclass made for type code "1". Every value,
 * including prices, counts and times, is copied as a string from snake-case keys, and only the id,
 * name, image and two prices have getters.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class MaterialBean extends DataBean {
    /**
     * All fields are strings, so callers must parse prices and counts before doing arithmetic; an
     * empty string means the key was missing.
     */
    private String bookId, bookMid, bookName, bookNumber, bookImg, bookAuthor,
            bookPrinter, pagerCount, pagerSize, marketPrice, herePrice, canLower,
            bookAmount, bookIntro, addUid, addTime,
            upUid, upTime, saleNumber, clickCount, suit, fitArea,
            bookPrintTime, authorGroup, isDelete, bookCode, isRec;

    /**
     * optString never returns null, so every field is non-null after construction. "fitarea" is
     * the one multi-word key here without an underscore.
     */
    public MaterialBean(JSONObject object) {
        bookId = object.optString("book_id");
        bookMid = object.optString("book_mid");
        bookName = object.optString("book_name");
        bookNumber = object.optString("book_number");
        bookImg = object.optString("book_img");
        bookAuthor = object.optString("book_author");
        bookPrinter = object.optString("book_printer");
        pagerCount = object.optString("pager_count");
        pagerSize = object.optString("pager_size");
        marketPrice = object.optString("market_price");
        herePrice = object.optString("here_price");
        canLower = object.optString("can_lower");
        bookAmount = object.optString("book_amount");
        bookIntro = object.optString("book_intro");
        addUid = object.optString("add_uid");
        addTime = object.optString("add_time");
        upUid = object.optString("up_uid");
        upTime = object.optString("up_time");
        saleNumber = object.optString("sale_number");
        clickCount = object.optString("click_count");
        suit = object.optString("suit");
        fitArea = object.optString("fitarea");
        bookPrintTime = object.optString("book_print_time");
        authorGroup = object.optString("author_group");
        isDelete = object.optString("is_delete");
        bookCode = object.optString("book_code");
        isRec = object.optString("is_rec");
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookImg() {
        return bookImg;
    }

    /**
     * Both the market price and the here price are returned as raw text; no comparison or discount
     * is computed here.
     */
    public String getMarketPrice() {
        return marketPrice;
    }

    public String getHerePrice() {
        return herePrice;
    }
}
