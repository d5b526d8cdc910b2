/*
 * Lists the names of accounts of one fixed account type from AccountManager, in the order it
 * returns them; with no such accounts the list is empty.
 */
package jp.co.dalvozo.newsstand.util;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class AccountUtils {
    public static List<String> getGoogleAccountNames(AccountManager accountManager) {
        Account[] accountList = accountManager.getAccountsByType("com.google");
        List<String> emails = new ArrayList<>(accountList.length);

        for (Account account : accountList) {
            emails.add(account.name);
        }

        return emails;
    }
}
