/*
 * Carries one goods line, either parsed from a JSON cart row or filled field by field through
 * setters. Several setters are aliases that write the same field under the server's key names.
 * Quantity and price are kept as numbers: text given to the setters, and the price from JSON, goes
 * through toInt or toFloat, which turn unreadable text into 0. The checked flag is set only from
 * code, not from JSON, and travels with the line through the Parcel.
 */
package com.ralbetor.edu.android.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One goods line: a row of the server cart (App.Shop.ShoppingCart data.items[]) or an item
 * bought directly, built with the setters. Parcelable because the order screen receives the
 * lines as the "items" extra. An empty cart id marks an item that is not in the server cart.
 */
public class CartBean implements Parcelable {
    private String cartId, goodsId, type, title, image, remark, goodsAttr;
    private int num;
    private float price;
    /**
     * Selection state of the line; it starts false both after the JSON constructor and after the
     * no-argument one.
     */
    private boolean checked;

    public CartBean() {
    }

    public CartBean(JSONObject object) {
        cartId = object.optString("userCartId");
        goodsId = object.optString("goodsId");
        type = object.optString("type");
        // optInt gives 0 when productNum is missing or can't be read as a number. The price, by
        // contrast, is read as text and parsed by toFloat.
        num = object.optInt("productNum");
        price = toFloat(object.optString("herePrice"));
        title = object.optString("goodsTitle");
        image = object.optString("goodsPic");
        goodsAttr = object.optString("goodsAttr");
        remark = object.optString("remark");
    }

    /**
     * Reads back in the writeToParcel order: seven strings, the count, the price, then checked as
     * one byte, where any non-zero value means true.
     */
    protected CartBean(Parcel in) {
        cartId = in.readString();
        goodsId = in.readString();
        type = in.readString();
        title = in.readString();
        image = in.readString();
        remark = in.readString();
        goodsAttr = in.readString();
        num = in.readInt();
        price = in.readFloat();
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cartId);
        dest.writeString(goodsId);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(remark);
        dest.writeString(goodsAttr);
        dest.writeInt(num);
        dest.writeFloat(price);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CartBean> CREATOR = new Creator<CartBean>() {
        @Override
        public CartBean createFromParcel(Parcel in) {
            return new CartBean(in);
        }

        @Override
        public CartBean[] newArray(int size) {
            return new CartBean[size];
        }
    };

    /**
     * Prices arrive as text; a missing or unreadable one counts as 0.
     */
    private static float toFloat(String value) {
        // For example, "12.5" gives 12.5f. A null value throws NullPointerException and "abc"
        // throws NumberFormatException, and both are caught here as 0.
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same rule as toFloat, for whole numbers: "3" gives 3, while "2.5", "" or null give 0,
     * because parseInt accepts no decimal point.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * getId and getCartId return the same field, which both setCartId and setUserCartId write.
     */
    public String getId() {
        return cartId;
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public void setUserCartId(String userCartId) {
        this.cartId = userCartId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    /**
     * "1" book or material, "2" course.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getNum() {
        return num;
    }

    public int getCount() {
        return num;
    }

    /**
     * setNum and setProductNum both store into num, so whichever is called last wins.
     */
    public void setNum(String num) {
        this.num = toInt(num);
    }

    public void setProductNum(String productNum) {
        this.num = toInt(productNum);
    }

    public float getPrice() {
        return price;
    }

    /**
     * setPrice and setHerePrice both write the same price field through toFloat.
     */
    public void setPrice(String price) {
        this.price = toFloat(price);
    }

    public void setHerePrice(String herePrice) {
        this.price = toFloat(herePrice);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGoodsTitle(String goodsTitle) {
        this.title = goodsTitle;
    }

    public void setBookName(String bookName) {
        this.title = bookName;
    }

    public String getImage() {
        return image;
    }

    public String getPic() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPic(String pic) {
        this.image = pic;
    }

    public void setGoodsPic(String goodsPic) {
        this.image = goodsPic;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setGoodsAttr(String goodsAttr) {
        this.goodsAttr = goodsAttr;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
