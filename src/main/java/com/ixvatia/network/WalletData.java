package com.ixvatia.network;

import com.google.gson.annotations.SerializedName;

/**
 * Java, like Transaction, because callers read it both as data.balance and as data.getBalance().
 * The balance is a string that may hold commas, such as "1,250.50".
 */
public final class WalletData {
    private String balance;
    @SerializedName("passbook_balance")
    private String passbookBalance;

    public String getBalance() {
        return balance;
    }

    public String getPassbookBalance() {
        return passbookBalance;
    }
}
