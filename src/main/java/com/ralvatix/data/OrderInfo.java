/*
 * Carries an order number and its state between Android components as a Parcelable. The state is
 * one of the ORDER_* codes. writeToParcel writes the bill and then the state, and CREATOR reads
 * them back in that order through the constructor.
 */
package com.ralvatix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderInfo implements Parcelable {
    /**
     * Values meant for billState; nothing here checks that a stored state is one of them.
     */
    public static final int ORDER_CALL = 1;
    public static final int ORDER_INIT = 2;
    public static final int ORDER_START = 3;
    // 订单号
    private String bill;
    private int billState;

    /**
     * Reads the bill string and then the state int, matching the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {

        @Override
        public OrderInfo createFromParcel(Parcel arg0) {

            return new OrderInfo(arg0.readString(), arg0.readInt());
        }

        @Override
        public OrderInfo[] newArray(int size) {

            return new OrderInfo[size];
        }
    };

    /**
     * The status argument becomes billState as given, with no range check.
     */
    public OrderInfo(String bill, int status) {
        this.bill = bill;
        this.billState = status;
    }

    /**
     * @return the bill
     */
    public String getBill() {
        return bill;
    }

    /**
     * @param bill the bill to set
     */
    public void setBill(String bill) {
        this.bill = bill;
    }

    /**
     * @return the billState
     */
    public int getBillState() {
        return billState;
    }

    /**
     * @param billState the billState to set
     */
    public void setBillState(int billState) {
        this.billState = billState;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * Changing the order of these writes requires the same change in CREATOR.createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bill);
        dest.writeInt(billState);
    }

}
