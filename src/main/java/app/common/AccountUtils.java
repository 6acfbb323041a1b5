/*
 * Collects the name of every account the given AccountManager reports for one fixed account type,
 * in the order the manager returns them.
 */
package app.common;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class AccountUtils {

    public static List<String> getAccountNames(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        List<String> names = new ArrayList<>(accounts.length);
        for (Account account : accounts) {
            names.add(account.name);
        }
        return names;
    }

}
